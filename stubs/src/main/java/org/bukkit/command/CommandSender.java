package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game server's command sender: keeps the messages it gets. */
public class CommandSender {

    private final String name;
    public final List<String> messages = new ArrayList<>();

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        messages.add(message);
    }
}
