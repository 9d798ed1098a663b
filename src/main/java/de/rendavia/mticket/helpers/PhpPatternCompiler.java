/*
 * Compiles a PHP-style delimited regex such as "/abc/im" into a java.util.regex Pattern, turning
 * the trailing i, s and m modifiers into Java flags. A null input throws PatternSyntaxException.
 */
package de.rendavia.mticket.helpers;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class PhpPatternCompiler {

    public static Pattern compilePhpPattern(String phpPattern) {
        if (phpPattern == null) {
            throw new PatternSyntaxException("phpPattern can not be null", "null", 0);
        }

        String pattern = phpPattern;
        String modifiers = "";

        int start = pattern.indexOf("/");
        int end = pattern.lastIndexOf("/");
        // With fewer than two slashes, start equals end, so the whole string is compiled as it is
        // with no flags. Example: "/a.c/is" gives the pattern "a.c" and the modifiers "is".
        if (end > 0 && start != end) {
            pattern = phpPattern.substring(start + 1, end);
            if (phpPattern.length() > end) {
                modifiers = phpPattern.substring(end + 1);
            }
        }

        int option = 0;

        if (modifiers.contains("i")) {
            option = Pattern.CASE_INSENSITIVE;
        }
        if (modifiers.contains("s")) {
            option |= Pattern.DOTALL;
        }
        // The u modifier is accepted but adds no flag.
        if (modifiers.contains("u")) {
            // php pattern flag "u" is not supported
        }
        if (modifiers.contains("m")) {
            option |= Pattern.MULTILINE;
        }

        return Pattern.compile(pattern, option);
    }
}
