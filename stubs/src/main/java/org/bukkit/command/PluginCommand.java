package org.bukkit.command;

/** Stand-in for a command that a plug-in declares in plugin.yml: runs its executor. */
public class PluginCommand extends Command {

    private CommandExecutor executor;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // No permission check and no usage message here, unlike Bukkit.
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
