/*
 * Single-method interface that returns group values as a List of String.
 */
package regex;

import java.util.List;

public interface MatchGroups {
    List<String> getValues();
}
