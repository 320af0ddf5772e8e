package de.priritor.atlasuser.api.user;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.priritor.atlasuser.impl.user.ImmutableAtlasUserReference;

import javax.annotation.Nonnull;

/**
 * How to find a user: by the value of one attribute, in one directory or (directory id -1) in any.
 */
public interface AtlasUserReference {

    /**
     * The checks below recognise ATTR_ID, ATTR_NAME and ATTR_EMAIL, but any other attribute name
     * is also accepted here.
     */
    static AtlasUserReference create(@Nonnull String findByAttributeName, @Nonnull String findByAttributeValue, long directoryId) {
        return new ImmutableAtlasUserReference(findByAttributeName, findByAttributeValue, directoryId);
    }

    String getFindByAttributeName();

    String getFindByAttributeValue();

    long getDirectoryId();

    /**
     * JsonIgnore keeps these derived checks out of the serialized reference.
     */
    @JsonIgnore
    default boolean isFindById() {
        return "ATTR_ID".equals(getFindByAttributeName());
    }

    @JsonIgnore
    default boolean isFindByName() {
        return "ATTR_NAME".equals(getFindByAttributeName());
    }

    @JsonIgnore
    default boolean isFindByEmail() {
        return "ATTR_EMAIL".equals(getFindByAttributeName());
    }
}
