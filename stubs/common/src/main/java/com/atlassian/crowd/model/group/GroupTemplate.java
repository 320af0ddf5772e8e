/* Stand-in for the host's Crowd API (com.atlassian.crowd): a group to create, and the groups the stand-in hands out. */
package com.atlassian.crowd.model.group;

public class GroupTemplate implements Group {
    private final String name;

    /**
     * The directory id is dropped here; the real GroupTemplate keeps it.
     */
    public GroupTemplate(String name, long directoryId) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
