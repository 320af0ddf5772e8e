/* Stand-in for the host's Bitbucket API (com.atlassian.bitbucket): an operation that throws no checked exception. */
package com.atlassian.bitbucket.util;

public interface UncheckedOperation<T> {
    T perform();
}
