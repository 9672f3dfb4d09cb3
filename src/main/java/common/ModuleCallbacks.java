package common;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.welmevel.sup.android.ConsentEventListener;
import com.welmevel.sup.android.ConsentManager;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.functionalinterfaces.DidomiCallable;

import modules.AgeManager;

/**
 * kind 5 receives the age signals result for the AgeManager. kind 7 is Didomi's ready callback for
 * the ConsentManager: from then on consent can be read, changes are listened to, and the waiters
 * get the consent given so far.
 */
public final class ModuleCallbacks implements OnSuccessListener, DidomiCallable {
    public final Object target;
    public final int kind;

    public ModuleCallbacks(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object result) {
        Log.d("d3.i", "Age Manager | result: " + result);
        ((AgeManager) this.target).result = result;
    }

    @Override
    public void call() {
        ConsentManager consentManager = (ConsentManager) this.target;
        Log.d("com.welmevel.sup.android.n", "Didomi | onReady");
        consentManager.isReady = true;
        Didomi.getInstance().addEventListener(new ConsentEventListener(consentManager));
        consentManager.notifyConsentWaiters();
    }
}
