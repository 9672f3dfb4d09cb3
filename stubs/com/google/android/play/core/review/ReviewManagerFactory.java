// Stand-in for Google Play In-App Review.
package com.google.android.play.core.review;

import android.content.Context;

/**
 * One review manager serves the app.
 */
public final class ReviewManagerFactory {
    private static final ReviewManager MANAGER = new ReviewManager();

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return MANAGER;
    }
}
