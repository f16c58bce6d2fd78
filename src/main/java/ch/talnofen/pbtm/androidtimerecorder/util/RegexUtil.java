/*
 * Turns a wildcard pattern into a regular expression.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

import org.jetbrains.annotations.NotNull;

public class RegexUtil {

    private static final String SPECIAL_CHARACTERS = "[]().{}+|^$\\";

    private RegexUtil() {
    }

    /**
     * Each * becomes (.*) and each ? becomes (.), both capturing groups. Characters in
     * SPECIAL_CHARACTERS get a leading backslash, so "a.b*" gives "a\.b(.*)"; all other characters
     * pass through unchanged.
     */
    @NotNull
    public static String convertWildcardToRegex(@NotNull String wildcardString) {
        final int len = wildcardString.length();
        final StringBuilder sb = new StringBuilder(wildcardString.length() + 5);

        char c;

        for (int i = 0; i < len; i++) {
            c = wildcardString.charAt(i);
            switch (c) {
                case '*':
                    sb.append("(.*)");
                    break;
                case '?':
                    sb.append("(.)");
                    break;

                default:
                    if (SPECIAL_CHARACTERS.indexOf(c) >= 0) {
                        sb.append('\\');
                    }
                    sb.append(c);
                    break;
            }
        }

        return sb.toString();
    }
}
