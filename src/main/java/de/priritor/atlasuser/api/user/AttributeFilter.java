package de.priritor.atlasuser.api.user;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AttributeFilter {

    /**
     * Names the attributes whose values test expects to find in its map.
     */
    List<String> getAttributeNames();

    /**
     * Whether the user with these attribute values (by attribute name) passes the filter.
     */
    boolean test(Map<String, Set<String>> valueMap);
}
