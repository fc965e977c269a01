/*
 * Keeps the account table and the plugin's notifiedStaff collection in line with proxy logins and
 * disconnects. On login the account is created if it is missing, with notifications on for players
 * who hold the notify permission, and then the stored name is refreshed. The player is listed as
 * notified staff only if they still hold the permission and their stored flag is true. A
 * disconnect removes them from the collection.
 */
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerListener implements Listener {

    private BungeeConnectPlugin plugin;

    public PlayerListener(BungeeConnectPlugin plugin) {
        this.plugin = plugin;
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        if (event.getPlayer().hasPermission("aacbungeeconnect.notify")) {
            plugin.getViolationManager().registerPlayer(event.getPlayer(), true);
        } else {
            plugin.getViolationManager().registerPlayer(event.getPlayer(), false);
        }
        plugin.getViolationManager().updatePlayerName(event.getPlayer());
        if (event.getPlayer().hasPermission("aacbungeeconnect.notify")) {
            if (plugin.getViolationManager().getNotifications(event.getPlayer().getUniqueId())) {
                plugin.notifiedStaff.add(event.getPlayer().getUniqueId());
            }
        }
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        if (plugin.notifiedStaff.contains(event.getPlayer().getUniqueId())) {
            plugin.notifiedStaff.remove(event.getPlayer().getUniqueId());
        }
    }
}
