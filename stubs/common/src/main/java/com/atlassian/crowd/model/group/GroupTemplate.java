/* Stand-in for the host's Crowd API (com.atlassian.crowd): a group to create, and the groups the stand-in hands out. */
package com.atlassian.crowd.model.group;

public class GroupTemplate implements Group {
    private final String name;
    private final long directoryId;

    public GroupTemplate(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public String toString() {
        return name;
    }
}
