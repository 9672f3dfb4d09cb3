// Stand-in for the Facebook SDK CallbackManagerImpl.Callback (name as the app calls it).
package com.facebook.internal;

import android.content.Intent;

/**
 * Handles one activity result.
 */
public interface g_2 {
    void a(int resultCode, Intent data);
}
