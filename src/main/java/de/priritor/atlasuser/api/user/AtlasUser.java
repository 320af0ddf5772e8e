package de.priritor.atlasuser.api.user;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.priritor.atlasuser.impl.user.AtlasUserBuilder;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A user: the reference to find it by and its attributes (each with a set of values).
 */
public interface AtlasUser {

    static AtlasUserBuilder builder() {
        return new AtlasUserBuilder();
    }

    @Nonnull
    AtlasUserReference getReference();

    @Nonnull
    Map<String, Set<String>> getAttributes();

    @Nonnull
    Set<String> getAttributeValues(@Nonnull String key);

    boolean containsKey(@Nonnull String key);

    @Nonnull
    @JsonIgnore
    Set<String> getAttributeKeys();

    /**
     * Whether this user has every attribute of the other one with the same values, the ignored attributes aside.
     */
    boolean isEqualSuperset(AtlasUser other, Collection<String> ignoreTheseAttributes);

    @JsonIgnore
    String getName();

    /**
     * The first value of the attribute, if any.
     */
    @Nonnull
    default Optional<String> get(@Nonnull String key) {
        // Which value counts as first depends on the set's order. An absent attribute gives empty.
        return getAttributeValues(key).stream().findFirst();
    }

    @JsonIgnore
    default boolean isActive() {
        // A missing ATTR_ACTIVE counts as active. Any value other than "true" (in any case) counts
        // as inactive.
        return Boolean.parseBoolean(get("ATTR_ACTIVE").orElse("true"));
    }

    @JsonIgnore
    default boolean isAdminOrSysAdmin() {
        // True if either flag parses as true. A missing flag counts as false.
        return Boolean.parseBoolean(get("ATTR_IS_ADMIN").orElse("false"))
                || Boolean.parseBoolean(get("ATTR_IS_SYSADMIN").orElse("false"));
    }
}
