/*
 * Assembles an ImmutableAtlasUser from a reference (lookup attribute name, lookup value, directory
 * id) and a map of multi-valued string attributes. A builder starts empty or is seeded from an
 * existing user via from, is adjusted with the with and without overloads, and then build checks
 * the reference and hands the attribute map to the ImmutableAtlasUser constructor.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AtlasUserBuilder {

    private final Map<String, Set<String>> attributes = new HashMap<>();
    private String findByAttributeName;
    private String findByAttributeValue;
    /**
     * -2 marks a directory that was never set, and build rejects it, so in, from or the reference
     * form of findBy must supply another value first; findBy with name and value alone leaves it
     * unchanged.
     */
    private long directoryId = -2L;

    public AtlasUserBuilder() {
        // Every new builder starts with ATTR_ACTIVE set to "true"; from() with a user lacking that
        // key keeps it, while without("ATTR_ACTIVE") drops it.
        active(true);
    }

    /**
     * A copy of the attribute values
     */
    @Nonnull
    public Optional<Set<String>> get(@Nonnull String key) {
        Set<String> values = attributes.get(key);
        if (values == null) {
            return Optional.empty();
        } else {
            // Returns a copy, so callers can change the set without touching the builder's state.
            return Optional.of(new HashSet<>(values));
        }
    }

    @Nullable
    public String getFirstIfPresent(@Nonnull String key) {
        Set<String> values = attributes.get(key);
        if (values != null) {
            if (values.isEmpty()) {
                return null;
            }
            // With several values, the one returned follows HashSet iteration order, not insertion
            // order.
            return values.iterator().next();
        }
        return null;
    }


    public AtlasUserBuilder from(final AtlasUser atlasUser) {
        this.findByAttributeName = atlasUser.getReference().getFindByAttributeName();
        this.findByAttributeValue = atlasUser.getReference().getFindByAttributeValue();
        this.directoryId = atlasUser.getReference().getDirectoryId();

        final Map<String, Set<String>> otherAttributes = atlasUser.getAttributes();
        // Values are copied into fresh sets and merged into the existing map, so keys already set
        // on this builder but absent from atlasUser are kept.
        otherAttributes.keySet().forEach(key -> attributes.put(key, new HashSet<>(otherAttributes.get(key))));

        return this;
    }

    public AtlasUserBuilder findBy(final String findByAttributeName, final String findByAttributeValue) {
        this.findByAttributeName = findByAttributeName;
        this.findByAttributeValue = findByAttributeValue;
        return this;
    }

    public AtlasUserBuilder findBy(@Nonnull AtlasUserReference atlasUserId) {
        this.directoryId = atlasUserId.getDirectoryId();
        this.findByAttributeName = atlasUserId.getFindByAttributeName();
        this.findByAttributeValue = atlasUserId.getFindByAttributeValue();
        return this;
    }

    public AtlasUserBuilder in(final long directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    public AtlasUserBuilder with(@Nonnull final String key, @Nonnull final String... values) {
        if (values.length == 0) {
            // with(key) and no values stores an empty set, which keeps the key present, unlike
            // without, which removes it.
            attributes.put(key, Collections.emptySet());
        } else {
            // Null values are dropped and duplicates collapse; for example, with("k", "a", null,
            // "a") stores {"a"}.
            attributes.put(key, new HashSet<>(Arrays.stream(values).filter(Objects::nonNull).collect(Collectors.toSet())));
        }
        return this;
    }
    public AtlasUserBuilder with(@Nonnull final String key, @Nonnull final Collection<String> values) {
        attributes.put(key, new HashSet<>(values.stream().filter(Objects::nonNull).collect(Collectors.toSet())));
        return this;
    }
    public AtlasUserBuilder with(@Nonnull final String key, boolean value) {
        attributes.put(key, Collections.singleton(String.valueOf(value)));
        return this;
    }

    public AtlasUserBuilder active(boolean active) {
        return with("ATTR_ACTIVE", String.valueOf(active));
    }

    public AtlasUserBuilder without(@Nonnull String key) {
        attributes.remove(key);
        return this;
    }

    public AtlasUser build() {
        // All three reference parts are checked before building. The ImmutableAtlasUser
        // constructor copies each value set, so later changes to this builder do not affect a user
        // already built.
        if (findByAttributeName == null || findByAttributeName.isEmpty()) {
            throw new InvalidAtlasUserStateException("findByAttributeName must not be null or empty");
        }
        if (findByAttributeValue == null || findByAttributeValue.isEmpty()) {
            throw new InvalidAtlasUserStateException("findByAttributeValue for " + findByAttributeName + " must not be null or empty");
        }
        if (directoryId == -2L) {
            throw new InvalidAtlasUserStateException("Directory reference must not be -2");
        }
        return new ImmutableAtlasUser(AtlasUserReference.create(findByAttributeName, findByAttributeValue, directoryId), attributes);
    }


}
