/* Stand-in for the host's Crowd API (com.atlassian.crowd): builds entity and membership queries step by step. */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class QueryBuilder {
    private QueryBuilder() {
    }

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        // Ignores the entity argument, unlike Crowd, where an entity query keeps its entity
        // descriptor.
        return new PartialEntityQuery<>(returnType);
    }

    public static final class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private SearchRestriction restriction;
        private int startIndex;

        private PartialEntityQuery(Class<T> returnType) {
            this.returnType = returnType;
        }

        public PartialEntityQuery<T> with(SearchRestriction restriction) {
            this.restriction = restriction;
            return this;
        }

        public PartialEntityQuery<T> startingAt(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<>(returnType, restriction, startIndex, maxResults);
        }

        /** members of the entities named next */
        public PartialMembershipQuery<T> childrenOf(EntityDescriptor parent) {
            // Ignores the parent descriptor and keeps only the direction, unlike Crowd's
            // membership query.
            return new PartialMembershipQuery<>(returnType, true);
        }

        /** groups of the entities named next */
        public PartialMembershipQuery<T> parentsOf(EntityDescriptor child) {
            // Ignores the child descriptor as well.
            return new PartialMembershipQuery<>(returnType, false);
        }
    }

    public static final class PartialMembershipQuery<T> {
        private final Class<T> returnType;
        private final boolean findChildren;
        private final Set<String> names = new LinkedHashSet<>();

        private PartialMembershipQuery(Class<T> returnType, boolean findChildren) {
            this.returnType = returnType;
            this.findChildren = findChildren;
        }

        public PartialMembershipQuery<T> withName(String name) {
            names.add(name);
            return this;
        }

        public PartialMembershipQuery<T> withNames(String... names) {
            this.names.addAll(Arrays.asList(names));
            return this;
        }

        public MembershipQuery<T> returningAtMost(int maxResults) {
            return new MembershipQuery<>(returnType, findChildren, names, maxResults);
        }
    }
}
