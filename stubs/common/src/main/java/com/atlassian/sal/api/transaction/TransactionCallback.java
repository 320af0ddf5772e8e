/* Stand-in for the host's SAL API (com.atlassian.sal.api): the work run inside a transaction. */
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
