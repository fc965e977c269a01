package org.bukkit.plugin.messaging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Stand-in for the game server's messenger: keeps the registered plugin channels. */
public class Messenger {

    public final Map<String, PluginMessageListener> incoming = new HashMap<>();
    public final Set<String> outgoing = new HashSet<>();

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // A later listener replaces an earlier one here; Bukkit keeps several per channel.
        incoming.put(channel, listener);
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(channel);
    }

    /** Hands a message that came in through the player to the channel's listener. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        PluginMessageListener listener = incoming.get(channel);
        if (listener != null) {
            listener.onPluginMessageReceived(channel, source, message);
        }
    }
}
