/*
 * Static comparison helper for sorting text case-insensitively, optionally treating the first run
 * of digits as a number.
 */
package ch.talnofen.tm.androidtimerecorder;

import ch.talnofen.tm.androidtimerecorder.util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    private static final String TAG = "StringUtils";

    /**
     * Matches one run of decimal digits; only the first match in each operand is used per call.
     */
    private static Pattern pattern = Pattern.compile("\\d+");

    /**
     * Compares case-insensitively. With firstNumberCheck it compares the first digit run
     * numerically, so "item 9" sorts before "item 10". reverse swaps the operands for descending
     * order. A null or empty operand sorts first, and two null or empty operands are equal.
     */
    public static int compare(String text1, String text2, boolean firstNumberCheck, boolean reverse) {

        // Swapping the operands once here gives descending order in every branch below.
        String s1 = reverse ? text2 : text1;
        String s2 = reverse ? text1 : text2;

        if (s1 == null || s1.isEmpty()) {
            return (s2 == null || s2.isEmpty()) ? 0 : -1;
        }

        if (s2 == null || s2.isEmpty()) {
            return 1;
        }

        if (firstNumberCheck) {

            try {
                Matcher matcher1 = pattern.matcher(s1);
                String number1 = null;
                if (matcher1.find()) {
                    number1 = matcher1.group();
                }

                Matcher matcher2 = pattern.matcher(s2);
                String number2 = null;
                if (matcher2.find()) {
                    number2 = matcher2.group();
                }

                // indexOf finds the same position the matcher found, since the digit run cannot
                // occur before the first digit of the string.
                int index1 = number1 == null ? -1 : s1.indexOf(number1);
                int index2 = number2 == null ? -1 : s2.indexOf(number2);

                // Both operands need a digit run; if only one has it, the plain case-insensitive
                // comparison decides, so 'abc' against 'abc1' compares as strings.
                if (index1 != -1 && index2 != -1) {
                    String prefix1 = s1.substring(0, index1);
                    String prefix2 = s2.substring(0, index2);

                    String postfix1 = s1.substring(index1 + number1.length());
                    String postfix2 = s2.substring(index2 + number2.length());

                    // The text before the numbers decides first; for 'file9a' and 'file10a' the
                    // prefixes are equal and 9 below 10 gives -1, where a plain string compare
                    // would put file10a first.
                    int compare = prefix1.compareToIgnoreCase(prefix2);

                    if (compare == 0) {
                        long longValue1 = Long.parseLong(number1);
                        long longValue2 = Long.parseLong(number2);
                        compare = Long.compare(longValue1, longValue2);
                    }

                    // An equal prefix and number recurse on the rest, so 'v2.10' against 'v2.9'
                    // goes on to compare '.10' with '.9' numerically and returns 1.
                    if (compare == 0) {
                        // the recursive call swaps again when reverse is set, so pass the postfixes in original order
                        return compare(reverse ? postfix2 : postfix1, reverse ? postfix1 : postfix2, true, reverse);
                    } else {
                        return compare;
                    }
                } else {
                    return s1.compareToIgnoreCase(s2);
                }
            } catch (Exception e) {
                Logger.error(TAG, "Fehler beim Vergleichen von text1: " + text1 + "  und text2: " + text2);
                return s1.compareToIgnoreCase(s2);
            }
        } else {
            return s1.compareToIgnoreCase(s2);
        }

    }
}
