package regex;

import app.ranges.IntRange;
import app.ranges.Ranges;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

public final class RegexKt {
    /**
     * Same as findGroupsFrom. A null result means no match was found at or after startIndex.
     */
    public static final MatchGroups findGroups(Matcher matcher, int startIndex, CharSequence input) {
        return findGroupsFrom(matcher, startIndex, input);
    }

    public static final IntRange rangeOfGroup(MatchResult matcher, int groupIndex) {
        return groupRange(matcher, groupIndex);
    }

    // Returns null when no further match exists from startIndex.
    public static final MatchGroups findGroupsFrom(Matcher matcher, int startIndex, CharSequence input) {
        // Matcher.find(int) resets the matcher first. It throws IndexOutOfBoundsException when
        // startIndex is negative or past the input length.
        if (!matcher.find(startIndex)) {
            return null;
        } else {
            return new MatchResultGroups(matcher, input);
        }
    }

    // Range from the group's start up to, but not including, its end.
    public static final IntRange groupRange(MatchResult matcher, int groupIndex) {
        // A group that took no part in the match reports -1 for both start and end. Example: a
        // group matching "bc" in "abcd" gives start 1 and end 3, so the range covers 1 and 2.
        int start = matcher.start(groupIndex);
        int end = matcher.end(groupIndex);
        return Ranges.until(start, end);
    }
}
