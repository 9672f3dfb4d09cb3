// Stand-in for Google Play In-App Review ReviewManager (name as the app calls it).
package oa;

/**
 * The review manager type.
 */
public interface a_2 {
}
