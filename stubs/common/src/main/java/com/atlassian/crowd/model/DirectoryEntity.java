/* Stand-in for the host's Crowd API (com.atlassian.crowd): a named entity of one directory. */
package com.atlassian.crowd.model;

public interface DirectoryEntity {
    String getName();
}
