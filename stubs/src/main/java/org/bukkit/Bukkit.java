package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;

/** Stand-in for the game server's API: answers for the one running Server. */
public final class Bukkit {

    private static Server server;

    public static Server getServer() {
        return server;
    }

    /**
     * This overwrites any earlier server; Bukkit throws on a second one.
     */
    static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static Messenger getMessenger() {
        return server.getMessenger();
    }
}
