/*
 * Reports a directory id for which no directory was found.
 */
package de.priritor.atlasuser.api.exception;

public class DirectoryNotFoundException extends Exception {

    public DirectoryNotFoundException(long directoryId) {
        super("Directory <" + directoryId + "> was not found");
    }
}
