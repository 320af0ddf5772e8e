/*
 * Holds a user as a reference plus a map from attribute key to a set of string values, copying the
 * sets on the way in and out so callers cannot change its state through maps or sets they pass or
 * receive. Jackson builds it from the reference and attributes properties, and isEqualSuperset
 * checks whether another user's attributes are already present here with the same values.
 */
package de.priritor.atlasuser.impl.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.impl.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class ImmutableAtlasUser implements AtlasUser {

    private final Map<String, Set<String>> attributes;
    private final AtlasUserReference atlasUserReference;

    ImmutableAtlasUser(@Nonnull final AtlasUserReference atlasUserReference, @Nonnull Map<String, Set<String>> attributes) {
        this.atlasUserReference = atlasUserReference;
        this.attributes = new HashMap<>();

        // Each value set is copied into a new HashSet, so later changes to the caller's map or
        // sets do not leak in; a null value set makes the copy throw NullPointerException.
        attributes.forEach((key, val) -> this.attributes.put(key, new HashSet<>(val)));
    }

    @JsonCreator
    ImmutableAtlasUser(@JsonProperty("reference") final ImmutableAtlasUserReference atlasUserReference, @JsonProperty("attributes") Map<String, Set<String>> attributes) {
        // The cast selects the other constructor; without it the call would resolve to this one.
        this((AtlasUserReference)atlasUserReference, attributes);
    }

    @Nonnull
    @Override
    public AtlasUserReference getReference() {
        return atlasUserReference;
    }

    @Override
    @Nonnull
    public Map<String, Set<String>> getAttributes() {
       Map<String, Set<String>> ret = new HashMap<>();
       attributes.forEach((key, value) -> ret.put(key, new HashSet<>(value)));
       return ret;
    }

    @Nonnull
    @Override
    public Set<String> getAttributeValues(@Nonnull String key) {
        Collection<String> value = attributes.get(key);
        // Missing and empty keys both give an empty set; use containsKey to tell them apart.
        if (value == null || value.isEmpty()) {
            return Collections.emptySet();
        }
        return new HashSet<>(value);
    }

    @Override
    public boolean containsKey(@Nonnull String key) {
        return attributes.containsKey(key);
    }

    @Nonnull
    @Override
    public Set<String> getAttributeKeys() {
        return new HashSet<>(attributes.keySet());
    }


    @Override
    public boolean isEqualSuperset(final AtlasUser other, final Collection<String> ignoreTheseAttributes) {
        // contains all attributes (except for ignored ones) in 'other' with the same values

        return other.getAttributes().keySet().stream().allMatch(key -> {
            if (ignoreTheseAttributes.contains(key)) {
                return true;
            }
            Set<String> mySet = this.attributes.get(key);
            return Utils.containsSame(mySet, other.getAttributes().get(key));
        });
    }

    @Override
    @JsonIgnore
    public String getName() {
        // JsonIgnore keeps the name from being written as a separate property beside the
        // attributes map.
        return get("ATTR_NAME").orElse(null);
    }

}
