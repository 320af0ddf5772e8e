/*
 * Describes one known place where settings have been stored: its format version, its storage key
 * and a human-readable label, with an annotated constructor that also lets Jackson build it from
 * JSON. The stored flag is the only mutable part; callers set it after checking the settings
 * store, and its getter puts it into the serialized JSON.
 */
package com.priritor.samlsso.toolbox.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;

@JsonAutoDetect
public class Configuration {
    @Nonnull
    private final String key;
    @Nonnull
    private final String description;
    private final int version;
    private boolean stored;

    @JsonCreator
    public Configuration(@JsonProperty("version") final int version,
                         @JsonProperty("key") @Nonnull final String key,
                         @JsonProperty("description") @Nonnull final String description) {
        this.version = version;
        this.key = key;
        this.description = description;
    }

    @Nonnull
    public String getKey() {
        return key;
    }

    @Nonnull
    public String getDescription() {
        return description;
    }

    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    public int getVersion() {
        return version;
    }
}
