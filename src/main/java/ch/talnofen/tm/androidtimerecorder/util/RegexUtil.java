package ch.talnofen.tm.androidtimerecorder.util;

/**
 * Regular expression utilities.
 */
public class RegexUtil {

    /**
     * Each of these gets a backslash. '?' and '*' are never escaped, since they are always turned
     * into wildcards.
     */
    private static final String SPECIAL_CHARACTERS = "[]().{}+|^$\\";

    private RegexUtil() {}

    /**
     * Converts a wildcard string pattern ('?' and '*') into a regex pattern.
     * @param wildcard the wildcard pattern
     * @return the created regex pattern
     */
    public static String convertWildcardToRegex(String wildcard) {
        final int digitCount = wildcard.length();
        // The extra 5 is only initial capacity.
        StringBuilder regex = new StringBuilder(wildcard.length() + 5);
        for (int i = 0; i < digitCount; i++) {
            char c = wildcard.charAt(i);
            switch (c) {
            // Each wildcard becomes a capturing group, so "a*.txt" gives "a(.*)\.txt".
            case '?':
                regex.append("(.)");
                break;

            case '*':
                regex.append("(.*)");
                break;

            default:
                if (SPECIAL_CHARACTERS.indexOf(c) >= 0) {
                    regex.append('\\');
                }
                regex.append(c);
                break;
            }
        }

        return regex.toString();
    }
}
