/*
 * Turns a duration text made of number-and-unit parts into milliseconds.
 */
package org.talmero.discordbansn.Managers;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class parseDuration {
    private static final Pattern PART = Pattern.compile("(\\d+)([smhd])");

    // Reads durations such as 30m, 2h, 7d or 1d12h; returns milliseconds, or -1 when it can't be read
    public static long ParseDuration(String duration) {
        // The whole text must be such parts with nothing between them, and the units must be lower
        // case, so "1h 30m" or "2w" give -1.
        if (duration == null || !duration.matches("(\\d+[smhd])+")) {
            return -1;
        }
        long millis = 0;
        Matcher matcher = PART.matcher(duration);
        try {
            // Parts add up, so "1d12h" gives 86400000 + 43200000 = 129600000 ms. A number too big
            // for a long makes parseLong throw, which also ends in -1.
            while (matcher.find()) {
                long amount = Long.parseLong(matcher.group(1));
                switch (matcher.group(2)) {
                    case "s" -> millis += TimeUnit.SECONDS.toMillis(amount);
                    case "m" -> millis += TimeUnit.MINUTES.toMillis(amount);
                    case "h" -> millis += TimeUnit.HOURS.toMillis(amount);
                    default -> millis += TimeUnit.DAYS.toMillis(amount);
                }
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return millis;
    }
}
