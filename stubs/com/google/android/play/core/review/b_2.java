// Stand-in for Google Play In-App Review ReviewManager (names as the app calls them).
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * The review manager: b() requests the review flow, a() launches it with the ReviewInfo it gave.
 */
public final class b_2 implements oa.a_2 {
    public final List<ReviewInfo> launched = new ArrayList<>();

    public Task<ReviewInfo> b() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> a(Activity activity, ReviewInfo reviewInfo) {
        launched.add(reviewInfo);
        return Tasks.forResult(null);
    }
}
