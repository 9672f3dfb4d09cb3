// Stand-in for Google Play In-App Review.
package com.google.android.play.core.review;

/**
 * Permission to show the review flow once.
 */
public final class ReviewInfo {
}
