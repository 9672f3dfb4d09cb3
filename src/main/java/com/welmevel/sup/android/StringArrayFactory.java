/*
 * Allocates a String array of the requested length; a negative size throws
 * NegativeArraySizeException.
 */
package com.welmevel.sup.android;

import java.util.function.IntFunction;

public final class StringArrayFactory implements IntFunction {
	public StringArrayFactory() {
	}

	@Override
	public final Object apply(final int size) {
		return new String[size];
	}
}
