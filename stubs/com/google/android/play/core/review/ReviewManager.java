// Stand-in for Google Play In-App Review ReviewManager.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * The review manager: requestReviewFlow() gives a ReviewInfo, launchReviewFlow() shows the review
 * flow with it.
 */
public final class ReviewManager {
    public final List<ReviewInfo> launched = new ArrayList<>();

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        launched.add(reviewInfo);
        return Tasks.forResult(null);
    }
}
