/* Stand-in for the host's SAL API (com.atlassian.sal.api): runs work inside a transaction. */
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> callback);
}
