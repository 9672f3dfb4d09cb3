/*
 * Declares the getters through which the main activity is supplied with its views, feature
 * switches, service keys, URLs, cache and asset patterns and build settings. The interface holds
 * no state of its own and fixes no order of calls.
 */
package com.welmevel.sup.android;

import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * @brief construct SupMainActivity with resources like splash screen, web content wrapper and more
 */
public interface SupResourceProvider {

    SupRemoteConfig getRemoteConfig();

    View getSplashScreen();

    FrameLayout getWrapperLayout();

    String getSource();

    String getTitleID();

    String getSSOClientID();

    boolean hasNativeSoundSupport();

    boolean hasNativeKeyboardHandling();

    boolean isAllowRotation();

    boolean hasInAppReviewSupport();

    String getIronSrcAppKey();

    String getAppsflyerDevKey();

    String getAppsflyerOnelinkCustomDomain();

    String getWebURL();

    String getFixedReferrer();

    String getDomainName();

    String getSSORedirectDomainName();

    String getForcedSupportLanguageShort();

    String getPublisherID();

    String getPushNotificationIDField();

    /**
     * Patterns are returned as a plain array, so an implementation may return an empty one when
     * nothing should match.
     */
    String[] getCacheablePatterns();

    String[] getAssetPatterns();

    HashMap<String, Object> getBuildConfig();

    /**
     * Returns an Android resource id rather than the defaults themselves.
     */
    int getRemoteConfigDefaultsResourceId();

    boolean shouldAssetProviderExtractFileHash();
}
