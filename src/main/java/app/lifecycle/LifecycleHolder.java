/*
 * Holds one database wrapper reference, which stays null until it is assigned.
 */
package app.lifecycle;

public final class LifecycleHolder {

    public DatabaseWrapper sqLiteDatabase = null;
}
