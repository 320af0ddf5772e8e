/* Stand-in for the host's Crowd API (com.atlassian.crowd): gives the implementation of a configured directory. */
package com.atlassian.crowd.directory.loader;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.Directory;

public interface DirectoryInstanceLoader {
    RemoteDirectory getDirectory(Directory directory);
}
