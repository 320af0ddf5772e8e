/*
 * Identifies a user by one attribute name and value within one directory without holding the user
 * itself; Jackson builds it from the three named properties, and all three are fixed once set.
 */
package de.priritor.atlasuser.impl.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUserReference;

import javax.annotation.Nonnull;

public class ImmutableAtlasUserReference implements AtlasUserReference {

    private final String findByAttributeName;
    private final String findByAttributeValue;
    private final long directoryId;

    @JsonCreator
    public ImmutableAtlasUserReference(@JsonProperty("findByAttributeName") @Nonnull String findByAttributeName,
            @JsonProperty("findByAttributeValue") @Nonnull String findByAttributeValue,
            @JsonProperty("directoryId") long directoryId) {
        this.findByAttributeName = findByAttributeName;
        this.findByAttributeValue = findByAttributeValue;
        this.directoryId = directoryId;
    }

    @Override
    public String getFindByAttributeName() {
        return findByAttributeName;
    }

    @Override
    public String getFindByAttributeValue() {
        return findByAttributeValue;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public String toString() {
        // Readable form for logs and messages: name "ATTR_NAME", value "admin" and directory 5
        // give "ATTR_NAME=admin in directory 5".
        return findByAttributeName + "=" + findByAttributeValue + " in directory " + directoryId;
    }
}
