// Stand-in for the JDA that DiscordSRV bundles: its user cache holds the members of DiscordSRV's guild, which the
// DiscordSRV stand-in reads from plugins/DiscordSRV/members.txt (one user id a line). Other ids aren't cached.
package github.scarsz.discordsrv.dependencies.jda.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import github.scarsz.discordsrv.dependencies.jda.api.entities.User;

public class JDA {
    private final Set<String> members = ConcurrentHashMap.newKeySet();

    public void cacheMember(String id) {
        members.add(id);
    }

    public User getUserById(String id) {
        return members.contains(id) ? new User(id) : null;
    }
}
