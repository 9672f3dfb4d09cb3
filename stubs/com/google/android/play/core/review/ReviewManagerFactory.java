// Stand-in for Google Play In-App Review.
package com.google.android.play.core.review;

import android.content.Context;

/**
 * One review manager serves the app.
 */
public final class ReviewManagerFactory {
    private static final b_2 MANAGER = new b_2();

    private ReviewManagerFactory() {
    }

    public static b_2 create(Context context) {
        return MANAGER;
    }
}
