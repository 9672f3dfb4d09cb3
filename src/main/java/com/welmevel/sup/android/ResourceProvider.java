/*
 * Supplies app configuration to the rest of the program through the SupResourceProvider contract,
 * reading each value on demand from the host Activity. Most getters read the activity's Android
 * resources (strings, string arrays, booleans), getBuildConfig copies the compile-time BuildConfig
 * constants, the three view getters look up views in the activity's current content view, and
 * getUDID reads a system setting. Nothing is cached, so every call reads again and follows the
 * current resource configuration, such as locale or orientation qualifiers.
 */
package com.welmevel.sup.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.HashMap;

public class ResourceProvider implements SupResourceProvider {
    /**
     * Every lookup goes through this activity, and the provider holds a reference to it for as
     * long as the provider lives.
     */
    private final Activity activity;

    public ResourceProvider(Activity activity) {
        this.activity = activity;
    }

    @Override
    public HashMap<String, Object> getBuildConfig() {
        // Builds a new map on each call, so a caller that changes the map does not affect any
        // other caller. The boolean and int constants are autoboxed to Boolean and Integer, and
        // the keys match the constant names.
        HashMap<String, Object> buildConfig = new HashMap<String, Object>();
        buildConfig.put("DEBUG", BuildConfig.DEBUG);
        buildConfig.put("APPLICATION_ID", BuildConfig.APPLICATION_ID);
        buildConfig.put("BUILD_TYPE", BuildConfig.BUILD_TYPE);
        buildConfig.put("FLAVOR", BuildConfig.FLAVOR);
        buildConfig.put("VERSION_CODE", BuildConfig.VERSION_CODE);
        buildConfig.put("VERSION_NAME", BuildConfig.VERSION_NAME);
        buildConfig.put("welmevelAppLevel", BuildConfig.welmevelAppLevel);

        return buildConfig;
    }

    @Override
    public String getSource() {
        return activity.getString(R.string.source);
    }

    @Override
    public String getWebURL() {
        return activity.getString(R.string.webview_url);
    }

    @Override
    public String[] getCacheablePatterns() {
        // Throws Resources.NotFoundException if the array resource is absent; the same holds for
        // the other resource getters in this class.
        return activity.getResources().getStringArray(R.array.cacheable_patterns);
    }

    @Override
    public String[] getAssetPatterns() {
        return activity.getResources().getStringArray(R.array.asset_patterns);
    }

    @Override
    public boolean shouldAssetProviderExtractFileHash() {
        return activity.getResources().getBoolean(R.bool.asset_extract_file_hash);
    }

    @Override
    public View getSplashScreen() {
        // findViewById returns null when the current content view has no view with this id, so
        // these getters give useful results only after the activity's layout has been set.
        return activity.findViewById(R.id.splash_screen);
    }

    @Override
    public FrameLayout getWrapperLayout() {
        // The generic findViewById casts to FrameLayout here, so if the wrapperLayout id belongs
        // to a view of another type this throws ClassCastException; the same applies to the
        // LinearLayout getter below.
        return activity.findViewById(R.id.wrapperLayout);
    }   
    
    @Override
    public LinearLayout getSplashImageLayout() {
        return activity.findViewById(R.id.splash_screen_image);
    }

    @Override
    public String getTitleID() {
        return this.activity.getString(R.string.title_id);
    }

    @Override
    public String getSSOClientID() {
        return this.activity.getString(R.string.google_sso_client_id);
    }

    @Override
    public boolean isAllowRotation() {
        return this.activity.getResources().getBoolean(R.bool.allow_rotation);
    }

    @Override
    public boolean hasNativeSoundSupport() {
        return this.activity.getResources().getBoolean(R.bool.has_native_sound_support);
    }

    @Override
    public boolean hasNativeKeyboardHandling() {
        return this.activity.getResources().getBoolean(R.bool.has_native_keyboard_handling);
    }

    @Override
    public boolean hasInAppReviewSupport() {
        return this.activity.getResources().getBoolean(R.bool.supports_in_app_review);
    }

    @Override
    public String getIronSrcAppKey() {
        return this.activity.getString(R.string.ironsrc_app_key);
    }

    @Override
    public String getDomainName() {
        return this.activity.getResources().getString(R.string.domain_name);
    }

    @Override
    public String getSSORedirectDomainName() {
        return this.activity.getResources().getString(R.string.sso_redirect_domain_name);
    }

    @Override
    public String getFixedReferrer() {
        return this.activity.getResources().getString(R.string.fixed_referrer);
    }

    @Override
    public String getAppsflyerOnelinkCustomDomain() {
        return this.activity.getResources().getString(R.string.appsflyer_onelink_custom_domain);
    }

    @Override
    public String getPublisherID() {
        return this.activity.getResources().getString(R.string.publisher_id);
    }

    @Override
    public String getForcedSupportLanguageShort() {
        return this.activity.getResources().getString(R.string.forced_support_language_short);
    }

    @Override
    public String getAppsflyerDevKey() {
        return this.activity.getResources().getString(R.string.appsflyer_dev_key);
    }

    @Override
    public boolean hasGoogleInAppPromo() {
        return this.activity.getResources().getBoolean(R.bool.has_google_in_app_promo);
    }

    @Override
    public boolean hasRestApiEnabled() {
        // The value comes from the has_log_rest_api_enabled flag.
        return this.activity.getResources().getBoolean(R.bool.has_log_rest_api_enabled);
    }

    @Override
    public String getHelpshiftDomain() {
        return this.activity.getResources().getString(R.string.helpshift_domain);
    }

    @Override
    public String getHelpshiftAppKey() {
        return this.activity.getResources().getString(R.string.helpshift_app_id);
    }

    @Override
    public boolean showLoading() {
        return this.activity.getResources().getBoolean(R.bool.show_loading);
    }

    @Override
    public boolean isDidomiEnabled() {
        return this.activity.getResources().getBoolean(R.bool.is_didomi_enabled);
    }

    @Override
    public String getDidomiNoticeId() {
        return this.activity.getResources().getString(R.string.didomi_notice_id);
    }

    @Override
    public String getDidomiApiKey() {
        return this.activity.getResources().getString(R.string.didomi_api_key);
    }
    /**
     * Suppresses the lint warning about reading a hardware identifier.
     */
    @SuppressLint("HardwareIds")
    @Override
    public String getUDID() {
        // Looks up the setting named by Settings.Secure.ANDROID_ID through Settings.System, using
        // the activity's content resolver.
        return Settings.System.getString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getPushNotificationIDField() {
        // A fixed key, not a resource, so every build flavor uses the same push-message id field.
        return "google.message_id";
    }
     
}
