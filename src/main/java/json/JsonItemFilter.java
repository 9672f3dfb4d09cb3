/*
 * Declares a filter that can be switched off and narrows a list of items.
 */
package json;

import java.util.List;

public interface JsonItemFilter {
    boolean isEnabled();
    List filter(List items, com.appsflyer.d_2 filterData);
}
