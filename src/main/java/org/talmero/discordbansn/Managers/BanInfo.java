/*
 * Holds the reason, admin and time-left text of a ban as an immutable value, with all three
 * strings given once to the constructor.
 */
package org.talmero.discordbansn.Managers;

public class BanInfo {
    private final String reason;
    private final String admin;
    private final String timeLeft;

    public BanInfo(String reason, String admin, String timeLeft) {
        this.reason = reason;
        this.admin = admin;
        this.timeLeft = timeLeft;
    }

    public String getReason() {
        return reason;
    }

    public String getAdmin() {
        return admin;
    }

    public String getTimeLeft() {
        return timeLeft;
    }
}
