/*
 * Serves application access for products with a single application key. Subclasses supply the
 * holders of one global permission and two functions that read a group name or a user name from a
 * holder. Group and user queries both go through getPermitted, which answers only for that key or
 * the wildcard ANY_APPLICATION.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * {@link ApplicationAccessAdapter} for a product whose one application is used by the holders of a global permission:
 * groups and users.
 */
public abstract class GlobalPermissionAccessAdapter<H> implements ApplicationAccessAdapter {

    private static final String ANY_APPLICATION = "ANY_APPLICATION";

    private final String applicationKey;
    private final Function<H, String> groupOfHolder;
    private final Function<H, String> userOfHolder;

    protected GlobalPermissionAccessAdapter(String applicationKey, Function<H, String> groupOfHolder, Function<H, String> userOfHolder) {

        this.applicationKey = applicationKey;
        this.groupOfHolder = groupOfHolder;
        this.userOfHolder = userOfHolder;
    }

    /**
     * The holders of the global permission that gives use of the product
     */
    protected abstract Collection<H> getPermissionHolders();

    @Override
    public Set<String> getAvailableApplicationKeys() {

        // Exactly one key, the one given to the constructor.
        return Collections.singleton(applicationKey);
    }

    @Override
    public Set<String> getGroupsGivingAccess(String applicationKey) {

        return getPermitted(applicationKey, groupOfHolder);
    }

    @Override
    public Set<String> getUsersWithDirectAccess(String applicationKey) {

        return getPermitted(applicationKey, userOfHolder);
    }

    private Set<String> getPermitted(String applicationKey, Function<H, String> name) {

        // Any other key, such as another product's, gives an empty set without calling
        // getPermissionHolders.
        if (!this.applicationKey.equals(applicationKey) && !ANY_APPLICATION.equals(applicationKey)) {
            return Collections.emptySet();
        }

        // Holders whose name function gives null are dropped, so the group query lists only
        // holders with a group and the user query only those with a user name; LinkedHashSet drops
        // duplicates and keeps the holders' order.
        return getPermissionHolders().stream().map(name).filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
