/*
 * Static helpers for comparing two string collections by size and membership, for rendering any
 * object as pretty-printed JSON through one shared Jackson mapper, and for testing a string
 * against a list of regular expressions while skipping patterns that fail to compile.
 */
package com.priritor.samlsso.toolbox;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utils {
    private static final Logger logger = LoggerFactory.getLogger(de.priritor.atlasuser.impl.Utils.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private Utils() {
    }

    /**
     * Two nulls count as equal and exactly one null as unequal. After the size check, every
     * element of the first must appear in the second, so with duplicates ["a","a","b"] and
     * ["a","b","b"] still compare equal.
     */
    public static boolean containsSame(@Nullable Collection<String> collection1, @Nullable Collection<String> collection2) {
        if (collection1 == null && collection2 == null) {
            return true;
        }
        if (collection1 == null || collection2 == null) {
            return false;
        }
        if (collection1.size() != collection2.size()) {
            return false;
        }
        for (String element : collection1) {
            if (!collection2.contains(element)) {
                return false;
            }
        }
        return true;
    }

    public static String asJson(@Nonnull Object object) {

        // A serialization failure comes back as a readable message string rather than an
        // exception, so callers get text either way.
        try {
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
        } catch (IOException e) {
            return "Creating JSON failed: " + e.getMessage();
        }
    }

    public static boolean matchesAny(String stringToMatch, Collection<String> patternCollection) {

        for (String pattern : patternCollection) {
            try {
                // String.matches needs the whole string to match, so "abc" against "b" is false. A
                // pattern that fails to compile is logged, and the loop goes on to the next one.
                if (stringToMatch.matches(pattern)) {
                    return true;
                }
            } catch (PatternSyntaxException e) {
                logger.warn("Could not parse Regex {}", pattern);
            }
        }
        return false;
    }
}
