// Stand-in for Bukkit's PlayerPreLoginEvent: a login that a listener may refuse with a message.
package org.bukkit.event.player;

public class PlayerPreLoginEvent {
    public enum Result { ALLOWED, KICK_BANNED }

    private final String name;
    private Result result = Result.ALLOWED;
    private String kickMessage;

    public PlayerPreLoginEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }

    public Result getResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }
}
