package com.welmevel.sup.android;

import java.util.function.Function;

/**
 * Each input must be a JsonElement; anything else throws ClassCastException.
 */
public final class JsonValueMapper implements Function {
	public JsonValueMapper() {
	}

	@Override
	public final Object apply(final Object value) {
		return ((com.google.gson.JsonElement) value).getAsString();
	}
}
