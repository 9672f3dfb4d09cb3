package com.welmevel.sup.android;

import java.util.Set;

/**
 * Gets the enabled consent sets together: the vendors, then the purposes.
 */
public interface SetChangeListener {
	void onSetsChanged(Set<String> enabledVendorIds, Set<String> enabledPurposeIds);
}
