package de.priritor.atlasuser.impl;

import java.util.Map;
import java.util.Set;

/**
 * The users of one directory by the value of a custom attribute: value -> external id of the user.
 */
public class AttributeIndex {

    private final String attributeName;
    private final Map<String, String> indexMap;
    /**
     * Values that more than one user holds, mapped to all their external ids; indexMap can keep
     * only one id per value.
     */
    private final Map<String, Set<String>> duplicateMap;

    public AttributeIndex(String attributeName, Map<String, String> indexMap, Map<String, Set<String>> duplicateMap) {
        this.attributeName = attributeName;
        this.indexMap = indexMap;
        this.duplicateMap = duplicateMap;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Map<String, String> getIndexMap() {
        return indexMap;
    }

    public Map<String, Set<String>> getDuplicateMap() {
        return duplicateMap;
    }
}
