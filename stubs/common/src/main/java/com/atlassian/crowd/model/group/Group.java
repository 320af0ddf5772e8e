/* Stand-in for the host's Crowd API (com.atlassian.crowd): a group of one directory. */
package com.atlassian.crowd.model.group;

import com.atlassian.crowd.model.DirectoryEntity;

public interface Group extends DirectoryEntity {
}
