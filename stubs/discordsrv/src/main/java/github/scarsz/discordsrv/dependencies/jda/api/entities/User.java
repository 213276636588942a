// Stand-in for the JDA User that DiscordSRV bundles.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public class User {
    private final String id;

    public User(String id) {
        this.id = id;
    }

    public String getAsMention() {
        return "<@" + id + ">";
    }
}
