/*
 * Thrown for an inactive directory; the message shows its id in angle brackets, then its name.
 */
package de.priritor.atlasuser.api.exception;

import com.atlassian.crowd.embedded.api.Directory;

public class DirectoryInactiveException extends Exception {

    public DirectoryInactiveException(Directory directory) {
        super("Directory <" + directory.getId() + "> " + directory.getName() + " is inactive");
    }
}
