// Stand-in for Google Play In-App Review.
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static b_2 create(Context context) {
        return new b_2();
    }
}
