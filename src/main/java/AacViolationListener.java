/*
 * Runs on a Bukkit game server and turns each AAC violation event into a ViolationRecord, which is
 * sent as JSON through the plugin's message listener with the offending player as the carrier. The
 * record holds the player's current VL for that hack type, their ping, the server TPS, the server
 * name, and both a readable date and epoch milliseconds.
 */
import java.text.DecimalFormat;
import java.util.Date;
import java.util.UUID;

import me.konsolas.aac.api.AACAPIProvider;
import me.konsolas.aac.api.HackType;
import me.konsolas.aac.api.PlayerViolationEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class AacViolationListener implements Listener {

    private AACBungeeConnectPlugin plugin;

    public AacViolationListener(AACBungeeConnectPlugin plugin) {
        this.plugin = plugin;
        // Registering in the constructor means creating the object is enough to start receiving
        // events.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    private DecimalFormat format = new DecimalFormat("#0.00");

    @EventHandler
    public void onViolation(PlayerViolationEvent event) {
        Player player = event.getPlayer();
        HackType hackType = event.getHackType();

        recordViolation(player, AACAPIProvider.getAPI().getViolationLevel(player, hackType), player.getName(), hackType.getName());
    }

    private void recordViolation(Player player, Integer vl, String name, String hackType) {
        // A fresh random UUID becomes the record's own id, separate from the player's UUID, and
        // the hack type name is lowercased.
        ViolationRecord violationRecord = new ViolationRecord(UUID.randomUUID(), player.getUniqueId(), plugin.getServer().getServerName(), hackType.toLowerCase(), vl, AACAPIProvider.getAPI().getPing(player), AACAPIProvider.getAPI().getTPS(), new Date().toString(), System.currentTimeMillis());
        plugin.getMessageListener().sendPluginMessage(player, violationRecord.toJson().toString());
    }
}
