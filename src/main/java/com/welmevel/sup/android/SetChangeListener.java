package com.welmevel.sup.android;

import java.util.Set;

/**
 * Gets the old and new sets together so an implementor can compare them.
 */
public interface SetChangeListener {
	void onSetsChanged(Set prevEnabledPurposes, Set newEnabledPurposes);
}
