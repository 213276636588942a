// Stand-in for the JDA that DiscordSRV bundles: any user id names a user.
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.User;

public class JDA {
    public User getUserById(String id) {
        return new User(id);
    }
}
