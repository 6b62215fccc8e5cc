/*
 * Converts between coordinate text and decimal degrees in both directions. parseCoordinate
 * rewrites degree, degree-minute or degree-minute-second text into the colon form that
 * Location.convert reads. formatCoordinate writes a double in one of three styles.
 */
package net.zalderia.tint;

import android.location.Location;

import java.util.Locale;

public class CoordinateFormat {
    public static double parseCoordinate(String input) {
        String coordinate = input;
        // Spaces are dropped first, so "58° 22.5'" and "58°22.5'" parse alike. A null input throws
        // NullPointerException here.
        coordinate = coordinate.replaceAll(" ", "");
        // A trailing degree sign means plain decimal degrees, which pass through once the sign is
        // removed.
        if (coordinate.endsWith("°")) {
            coordinate = coordinate.replace("°", "");
        } else {
            // A trailing minute mark means degrees and decimal minutes, so "58°22.5'" becomes
            // "58:22.5", which converts to 58.375. Otherwise seconds follow, so 58°22'30" becomes
            // "58:22:30".
            boolean isSeconds =
                coordinate.endsWith("'");
            coordinate = coordinate.replace("°", ":");
            if (isSeconds) {
                coordinate = coordinate.replace("'", "");
            } else {
                coordinate = coordinate.replace("'", ":");
                coordinate = coordinate.replace("\"", "");
            }
        }
        // Location.convert throws IllegalArgumentException for text it cannot read, such as a
        // leftover letter.
        return Location.convert(coordinate);
    }

    /**
     * Style 0 gives decimal degrees, 1 gives degrees and decimal minutes, and any other value
     * gives degrees, minutes and seconds. In a locale with a point decimal, 58.375 in style 2
     * gives 58°22'30.00": minutes 22.5, hundredths round(22.5 × 6000) = 135000, minutes 22,
     * seconds 30.00.
     */
    public static String formatCoordinate(double coordinate, int style) {
        String result;

        if (style == 0) {
            result = String.format(
                    Locale.getDefault(),
                    "%.6f°",
                    coordinate);
        } else {
            // The sign goes before the degrees alone, so -58.375 gives -58°22.5000'.
            String sign = coordinate < 0 ? "-" : "";
            // The cast truncates the absolute value toward zero, so degreeRemainder is a fraction
            // in [0, 1).
            int degrees = (int)Math.abs(coordinate);
            double degreeRemainder = Math.abs(coordinate) - degrees;
            double minutes = degreeRemainder * 60;

            if (style == 1) {
                result = String.format(
                        Locale.getDefault(),
                        "%s%d°%.4f'",
                        sign, degrees, minutes);
            } else {
                // Rounded to the hundredth of a second that is shown, so that 59.4 gives 24'0.00"
                // and not 23'60.00", which parseCoordinate can't read back.
                long hundredths = Math.round(minutes * 6000);
                int minutesInt = (int) (hundredths / 6000);
                double seconds = (hundredths % 6000) / 100.0;

                result = String.format(
                        Locale.getDefault(),
                        "%s%02d°%02d'%.2f\"",
                        sign, degrees, minutesInt, seconds);
            }
        }

        return result;
    }
}
