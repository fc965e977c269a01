package org.bukkit.command;

/** Stand-in for the game server's console: prints what it gets, and keeps it. */
public class ConsoleCommandSender extends CommandSender {

    public ConsoleCommandSender() {
        super("CONSOLE");
    }

    @Override
    public void sendMessage(String message) {
        super.sendMessage(message);
        System.out.println(message);
    }
}
