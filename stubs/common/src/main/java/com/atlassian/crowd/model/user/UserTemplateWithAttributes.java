/* Stand-in for the host's Crowd API (com.atlassian.crowd): a user to create or update, and the users the stand-in hands out. */
package com.atlassian.crowd.model.user;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class UserTemplateWithAttributes implements UserWithAttributes {
    private String name;
    private long directoryId;
    private boolean active = true;
    private String emailAddress;
    private String displayName;
    private String firstName;
    private String lastName;
    private String externalId;
    private final Map<String, Set<String>> attributes = new LinkedHashMap<>();

    public UserTemplateWithAttributes(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    public UserTemplateWithAttributes(UserWithAttributes user) {
        this(user.getName(), user.getDirectoryId());
        active = user.isActive();
        emailAddress = user.getEmailAddress();
        displayName = user.getDisplayName();
        firstName = user.getFirstName();
        lastName = user.getLastName();
        externalId = user.getExternalId();
        for (String key : user.getKeys()) {
            setAttribute(key, user.getValues(key));
        }
    }

    public void setAttribute(String key, String value) {
        setAttribute(key, Collections.singleton(value));
    }

    public void setAttribute(String key, Set<String> values) {
        attributes.put(key, new LinkedHashSet<>(values));
    }

    public void removeAttribute(String key) {
        attributes.remove(key);
    }

    @Override
    public Set<String> getValues(String key) {
        Set<String> values = attributes.get(key);
        return values == null ? null : Collections.unmodifiableSet(values);
    }

    @Override
    public String getValue(String key) {
        Set<String> values = attributes.get(key);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    @Override
    public Set<String> getKeys() {
        return Collections.unmodifiableSet(attributes.keySet());
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }
}
