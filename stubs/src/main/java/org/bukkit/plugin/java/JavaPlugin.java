package org.bukkit.plugin.java;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/** Stand-in for the game server's base class of a plug-in loaded from a jar. */
public class JavaPlugin extends Plugin {

    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** The command that plugin.yml declares under this name, or null. */
    public PluginCommand getCommand(String name) {
        return getDescription().getCommands().contains(name) ? commands.computeIfAbsent(name, PluginCommand::new) : null;
    }
}
