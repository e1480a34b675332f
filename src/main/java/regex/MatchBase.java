/*
 * Empty subclass that adds nothing to the inherited StringsKt members.
 */
package regex;

public class MatchBase extends StringsKt {}
