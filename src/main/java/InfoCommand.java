/*
 * Bukkit command that replies with two lines, the plugin version and then an ID line joining
 * server key, secret, address and robot name with slashes, and always reports success.
 */
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class InfoCommand implements CommandExecutor {

    private AACBungeeConnectPlugin plugin;

    public InfoCommand(AACBungeeConnectPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        sender.sendMessage(
                plugin.prefix + "§7AACBungeeConnect§8: §e" + plugin.getDescription().getVersion() + " by§8: §eVesk | Arlo");

        sender.sendMessage(plugin.prefix + "§7ID§8: §e" + plugin.getServerKey() + "/" + plugin.getServerSecret() + "/"
                + plugin.getServerAddress() + "/" + plugin.robotName);

        return true;
    }
}
