/*
 * Declares a single method that returns a list of items.
 */
package pool;

import java.util.List;

public interface ItemSource {
    List getItems();
}
