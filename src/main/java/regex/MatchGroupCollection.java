/*
 * A collection of MatchGroup elements that is also a collections.ClosedRange.
 */
package regex;

import java.util.Collection;

public interface MatchGroupCollection extends Collection<MatchGroup>, collections.ClosedRange {
}
