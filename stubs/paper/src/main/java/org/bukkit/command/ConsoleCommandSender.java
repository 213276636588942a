// Stand-in for Bukkit's console sender: named CONSOLE, prints what it is sent.
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {
    @Override
    public void sendMessage(String message) {
        System.out.println("[CONSOLE] " + message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
