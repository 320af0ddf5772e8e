/* Stand-in host: the host's CrowdService (com.atlassian.crowd.embedded.api) over the in-memory directories. */
package standin.crowd;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.model.group.Group;

final class StoreCrowdService implements CrowdService {
    private final CrowdStore store;

    StoreCrowdService(CrowdStore store) {
        this.store = store;
    }

    @Override
    public User getUser(String name) {
        return store.findUser(name);
    }

    @Override
    public UserWithAttributes getUserWithAttributes(String name) {
        return store.findUser(name);
    }

    @Override
    public Group getGroup(String name) {
        return store.findGroup(name);
    }
}
