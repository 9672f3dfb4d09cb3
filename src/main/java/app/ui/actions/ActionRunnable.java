/*
 * Runs one of several deferred steps against a shared target holder, chosen by an integer code.
 * Code 0 starts the content loader. Codes 1 to 3 act on a help center fragment that is held
 * weakly. Any other code pushes stored data into that fragment's page. Each fragment case returns
 * quietly once the fragment has been collected.
 */
package app.ui.actions;

import loading.ContentLoader;

import holder.TargetHolder;

import com.helpshift.activities.HSMainActivity;

import java.lang.ref.WeakReference;

import core.SdkContext;

import storage.StorageHolder;

import util.StringUtils;

public final class ActionRunnable implements Runnable {

    public final int action;
    public final TargetHolder target;

    public ActionRunnable(TargetHolder target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        // The code is fixed at construction, so one instance performs the same step every time it
        // runs.
        switch (action) {
            case 0:
                ((ContentLoader) target.loader).load();
                return;
            case 1:
                // A null result from the weak reference means the fragment is gone, so the step is
                // dropped.
                HelpCenterFragment helpCenterFragment = (HelpCenterFragment) ((WeakReference) target.fragmentRef).get();
                if (helpCenterFragment == null) {
                    return;
                }
                HSMainActivity hSMainActivity = helpCenterFragment.activity;
                // A fragment with no activity attached does nothing.
                if (hSMainActivity != null) {
                    hSMainActivity.onBackPressed();
                    return;
                }
                return;
            case 2:
                HelpCenterFragment helpCenterFragment2 = (HelpCenterFragment) ((WeakReference) target.fragmentRef).get();
                if (helpCenterFragment2 == null) {
                    return;
                }
                HSMainActivity hSMainActivity2 = helpCenterFragment2.activity;
                if (hSMainActivity2 != null) {
                    SdkContext session = SdkContext.instance;
                    session.fromHelpcenter = true;
                    hSMainActivity2.I("helpcenter", true);
                    return;
                }
                return;
            case 3:
                HelpCenterFragment helpCenterFragment3 = (HelpCenterFragment) ((WeakReference) target.fragmentRef).get();
                if (helpCenterFragment3 == null) {
                    return;
                }
                helpCenterFragment3.refresh();
                return;
            default:
                HelpCenterFragment helpCenterFragment4 = (HelpCenterFragment) ((WeakReference) target.fragmentRef).get();
                if (helpCenterFragment4 == null) {
                    return;
                }
                // Pushes the stored webchat data into the help center page, or an empty object if none is stored.
                String dataJson = ((com.facebook.a_2) ((StorageHolder) SdkContext.instance.storage.storageHolder).store).a("local_storage_data");
                if (StringUtils.isEmpty(dataJson)) {
                    // Empty stored data becomes {}, so the page receives an empty config object.
                    dataJson = "{}";
                }
                // The stored text replaces %data verbatim as a script literal. For example,
                // {"a":1} yields "config": {"a":1}.
                helpCenterFragment4.runScript("Helpcenter( JSON.stringify({ \"eventType\": \"setWebchatData\", \"config\": %data }));".replace("%data", dataJson));
                return;
        }
    }
}
