/*
 * Handles the plugin's proxy command and runs each invocation on the proxy scheduler's async pool,
 * so the MySQL calls made through the violation manager happen off the calling thread. Players get
 * three subcommands, each behind its own permission. Reload re-reads the configuration. Notify
 * flips the player's stored notification flag and keeps the plugin's notifiedStaff collection in
 * step. Lookup prints a named player's recent violations. Any other argument count, an unknown
 * subcommand or a missing permission falls back to sendHelp; non-player senders such as the
 * console may only reload, without a permission check, and otherwise see the same version and ID
 * lines.
 */
import java.util.ArrayList;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class AacBungeeConnectCommand extends Command {

    private BungeeConnectPlugin plugin;

    public AacBungeeConnectCommand(String name, BungeeConnectPlugin plugin) {
        super(name);
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The whole body runs inside the async task, so replies may reach the sender after execute
        // has already returned.
        ProxyServer.getInstance().getScheduler().runAsync(plugin, () -> {
            if (sender instanceof ProxiedPlayer) {
                ProxiedPlayer player = (ProxiedPlayer) sender;
                if (args.length == 1) { //Commands with only one argument are: reload, notify
                    if (args[0].equalsIgnoreCase("reload")) {
                        if (player.hasPermission("aacbungeeconnect.reload")) {
                            player.sendMessage(plugin.prefix + "§7Reloading Configuration§8...");
                            // The three VL collections are emptied before loadConfig runs, so
                            // nothing from the previous configuration stays in them unless
                            // loadConfig adds it again.
                            plugin.vlBroadcast.clear();
                            plugin.vlKick.clear();
                            plugin.vlDisplay.clear();
                            plugin.loadConfig();
                            player.sendMessage(plugin.prefix + "§7Configuration successfully reloaded");
                        } else {
                            sendHelp(player);
                        }
                    } else if (args[0].equalsIgnoreCase("notify")) {
                        if (player.hasPermission("aacbungeeconnect.notify")) {
                            player.sendMessage(plugin.prefix + "§7Changing your notification status§8...");
                            // Toggles the stored flag. notifiedStaff is kept in step so that it
                            // contains exactly the online players whose flag is now true.
                            if (plugin.getViolationManager().getNotifications(player.getUniqueId())) {
                                plugin.getViolationManager().setNotifications(player.getUniqueId(), false);
                                if (plugin.notifiedStaff.contains(player.getUniqueId())) {
                                    plugin.notifiedStaff.remove(player.getUniqueId());
                                }
                                player.sendMessage(plugin.prefix + "§cDisabled §7notifications for you§8. §7You won't receive notifications");
                            } else {
                                plugin.getViolationManager().setNotifications(player.getUniqueId(), true);
                                // Checking contains first keeps a player who is already listed
                                // from being added a second time.
                                if (!plugin.notifiedStaff.contains(player.getUniqueId())) {
                                    plugin.notifiedStaff.add(player.getUniqueId());
                                }
                                player.sendMessage(plugin.prefix + "§aEnabled §7notifications for you§8. §7You will receive notifications");
                            }
                        } else {
                            sendHelp(player);
                        }
                    } else {
                        sendHelp(player);
                    }
                } else if (args.length == 2) { //Commands with two arguments are: lookup
                    if (args[0].equalsIgnoreCase("lookup")) {
                        if (player.hasPermission("aacbungeeconnect.lookup")) {
                            String playerName = args[1];
                            // hasAccount matches the name as stored in the accounts table, which
                            // updatePlayerName refreshes at each login, so a renamed player is
                            // found under the newest name they joined with.
                            if (plugin.getViolationManager().hasAccount(playerName)) {
                                // getUuidByName only runs once hasAccount has found the name, so
                                // its random-UUID fallback is not expected here; getViolations
                                // then returns only rows newer than violationCaching minutes.
                                ArrayList<ViolationRecord> violations = plugin.getViolationManager().getViolations(plugin.getViolationManager().getUuidByName(playerName));
                                player.sendMessage(plugin.prefix + "§7Loading...");
                                // The header is sent even when the list is empty, so a player with
                                // no recent violations produces only these two lines.
                                player.sendMessage(plugin.prefix + "§e" + playerName + "'s §7violations from the last §e" + plugin.violationCaching + " §7minutes");
                                for (ViolationRecord record : violations) {
                                    player.sendMessage("§f[§e" + record.getTime() + "§f] §7Server§8: §e" + record.getServer() + " §7Hack§8: §e" + record.getHackType() + " §7VL§8: §e" + record.getVl() + " §7Ping§8: §e" + record.getPing() + " §7TPS§8: §e" + record.getTps());
                                }
                            } else {
                                player.sendMessage(plugin.prefix + "§cThis player does not exist");
                            }
                        } else {
                            sendHelp(player);
                        }
                    } else {
                        sendHelp(player);
                    }
                } else {
                    sendHelp(player);
                }
            } else {
                // Console and other non-player senders get no permission check; reload is the only
                // action they can run, and any other input prints the version and ID lines.
                if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                    sender.sendMessage(plugin.prefix + "§7Reloading Configuration§8...");
                    plugin.vlBroadcast.clear();
                    plugin.vlKick.clear();
                    plugin.vlDisplay.clear();
                    plugin.loadConfig();
                    sender.sendMessage(plugin.prefix + "§7Configuration successfully reloaded");
                } else {
                    sender.sendMessage(plugin.prefix + "§7AACBungeeConnect§8: §e" + plugin.getDescription().getVersion() + " by§8: §eExampleDev");
                    sender.sendMessage(plugin.prefix + "§7ID§8: §e" + plugin.getPluginSecret() + "/" + plugin.getPluginOwner() + "/" + plugin.getPluginKey() + "/" + plugin.robotName);
                }
            }
        });
    }

    /**
     * Shows no usage text: it sends the plugin version and an ID line built from the plugin's
     * secret, owner, key and robotName, the same pair of lines that the non-player branch prints.
     */
    private void sendHelp(ProxiedPlayer player) {
        player.sendMessage(plugin.prefix + "§7AACBungeeConnect§8: §e" + plugin.getDescription().getVersion() + " by§8: §eExampleDev");
        player.sendMessage(plugin.prefix + "§7ID§8: §e" + plugin.getPluginSecret() + "/" + plugin.getPluginOwner() + "/" + plugin.getPluginKey() + "/" + plugin.robotName);
    }
}
