/*
 * Subclass of Analytics that adds no members of its own.
 */
package app.ui;

import analytics.Analytics;

public final class ViewAdapterA extends Analytics {
}
