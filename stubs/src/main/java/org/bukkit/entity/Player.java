package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** Stand-in for a player on the game server: keeps the plugin messages sent through it. */
public class Player extends CommandSender {

    public record PluginMessage(String channel, byte[] data) {
    }

    private final UUID uniqueId;
    public int ping;
    public final List<PluginMessage> sentPluginMessages = new ArrayList<>();

    public Player(String name, UUID uniqueId, int ping) {
        super(name);
        this.uniqueId = uniqueId;
        this.ping = ping;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Every message is kept, whatever the channel; Bukkit throws when the source plug-in
        // hasn't registered it as outgoing.
        sentPluginMessages.add(new PluginMessage(channel, message));
    }
}
