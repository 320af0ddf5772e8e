/*
 * Parses a version string into a major and a minor number and keeps the trimmed text for toString.
 * Anything after the minor number, such as a patch number or a suffix, is accepted and ignored.
 */
package de.priritor.atlascompat.factory.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version of a host product or application, e.g. "8.5.3" or "7.13.0-m0001".
 */
public final class Version {

    /**
     * Group 1 is the leading number, group 2 the optional number after the first dot; the rest may
     * be anything.
     */
    private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?.*");

    private final String text;
    private final int majorVersion;
    private final int minorVersion;

    private Version(String text, int majorVersion, int minorVersion) {
        this.text = text;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    /**
     * @throws IllegalArgumentException if the text does not start with a number
     */
    public static Version of(String text) {
        // Null is matched as an empty string, so it fails with IllegalArgumentException rather
        // than NullPointerException.
        Matcher matcher = VERSION.matcher(text == null ? "" : text.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a version: " + text);
        }
        // No minor part means 0: "8" gives 8 and 0, "7.13.0-m0001" gives 7 and 13; digits too
        // large for an int make parseInt throw NumberFormatException.
        int minor = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
        return new Version(text.trim(), Integer.parseInt(matcher.group(1)), minor);
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    @Override
    public String toString() {
        return text;
    }
}
