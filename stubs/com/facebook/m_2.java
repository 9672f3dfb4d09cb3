// Stand-in for the Facebook SDK FacebookException (name as the app calls it).
package com.facebook;

public final class m_2 extends RuntimeException {
    public m_2(String message) {
        super(message);
    }
}
