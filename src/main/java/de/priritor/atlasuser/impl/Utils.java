/*
 * Static helpers shared by the user code: null-tolerant collection checks, order-insensitive
 * comparison of string collections, regex matching against a list of patterns, and JSON rendering
 * and diffing of users through one shared Jackson ObjectMapper.
 */
package de.priritor.atlasuser.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonpatch.diff.JsonDiff;

import de.priritor.atlasuser.api.user.AtlasUser;

import java.util.Collection;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utils {

  private static final Logger logger = LoggerFactory.getLogger(Utils.class);
  private static final ObjectMapper objectMapper = new ObjectMapper();

  private Utils() {}


  public static boolean nullOrEmpty(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  /**
   * Compares sizes, then checks that each element of the first collection is in the second; both
   * null counts as equal, exactly one null as different. With duplicates, [a,a,b] and [a,b,b]
   * compare as equal, since both have size three and each element of the first appears in the
   * second.
   */
  public static boolean containsSame(@Nullable Collection<String> collection1, @Nullable Collection<String> collection2) {
    if (collection1 == null && collection2 == null) {
      return true;
    }
    else if (collection1 == null || collection2 == null) {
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
    try {
      return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
    } catch (Exception e) {
      return "Creating JSON failed: " + e.getMessage();
    }
  }

  public static boolean matchesAny(String stringToMatch, Collection<String> patternCollection) {
    for (String pattern : patternCollection){
      try {
        // String.matches requires the whole string to match the pattern, not just a substring. An
        // invalid pattern is logged and skipped, so the remaining patterns are still tried.
        if (stringToMatch.matches(pattern)) {
          return true;
        }
      } catch (PatternSyntaxException e) {
        logger.warn("Could not parse Regex {}", pattern);
      }
    }
    return false;
  }

  @Nullable
  public static JsonNode diff(@Nullable AtlasUser initialUser, @Nullable AtlasUser resultingUser) {
    // Returns null unless both users are present; otherwise converts both to Jackson trees and
    // returns the JSON Patch operations that turn the initial tree into the resulting one.
    if (initialUser == null || resultingUser == null) {
      return null;
    }

    JsonNode initialUserNode = objectMapper.valueToTree(initialUser);
    JsonNode resultingUserNode = objectMapper.valueToTree(resultingUser);

    return JsonDiff.asJson(initialUserNode, resultingUserNode);
  }
}
