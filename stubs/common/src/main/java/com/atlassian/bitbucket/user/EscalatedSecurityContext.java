/* Stand-in for the host's Bitbucket API (com.atlassian.bitbucket): runs an operation with a granted permission. */
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.UncheckedOperation;

public interface EscalatedSecurityContext {
    <T> T call(UncheckedOperation<T> operation);
}
