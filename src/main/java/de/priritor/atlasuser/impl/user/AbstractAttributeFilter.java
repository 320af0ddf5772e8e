/*
 * Base for attribute filters that keeps the given names, in their order, as a read-only list;
 * subclasses read it but cannot add or remove entries.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AttributeFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public abstract class AbstractAttributeFilter implements AttributeFilter {

    protected final List<String> attributeNames;

    protected AbstractAttributeFilter(@Nonnull String... attributeNames) {
        this.attributeNames = Collections.unmodifiableList(Arrays.asList(attributeNames));
    }
}
