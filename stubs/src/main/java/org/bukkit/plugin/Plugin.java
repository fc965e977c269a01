package org.bukkit.plugin;

import org.bukkit.Server;

/** Stand-in for a plug-in of the game server. */
public class Plugin {

    private Server server;
    private PluginDescriptionFile description;
    /**
     * PluginManager flips this directly; Bukkit goes through the plug-in's setEnabled.
     */
    boolean enabled;

    public void init(Server server, PluginDescriptionFile description) {
        this.server = server;
        this.description = description;
    }

    public Server getServer() {
        return server;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
