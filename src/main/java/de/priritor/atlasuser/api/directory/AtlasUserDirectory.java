/*
 * A user directory of the host: its id, name and active flag.
 */
package de.priritor.atlasuser.api.directory;

public interface AtlasUserDirectory {

    long getId();

    String getName();

    boolean isActive();
}
