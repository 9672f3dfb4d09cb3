/*
 * Interface adding nothing to SetChangeListener.
 */
package com.welmevel.sup.android;

public interface SupListener extends SetChangeListener {
}
