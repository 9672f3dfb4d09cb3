package com.welmevel.sup.android;

/**
 * Logging handle passed to the app's components; it carries no state.
 */
public final class AppLogger {}
