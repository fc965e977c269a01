/*
 * Spigot listener, created only when AACAdditionPro is present, that turns each AACAdditionPro
 * violation event into a ViolationRecord and sends its JSON to the proxy through PluginMessenger.
 * The constructor registers the instance with Bukkit, so creating it is enough to start receiving
 * events.
 */
import de.photon.AACAdditionPro.AdditionHackType;
import de.photon.AACAdditionPro.api.AACAdditionProApi;
import de.photon.AACAdditionPro.events.PlayerAdditionViolationEvent;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.UUID;

import me.konsolas.aac.api.AACAPIProvider;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

//if addition pro exists

public class ViolationListener implements Listener {

    private AACBungeeConnectPlugin plugin;

    public ViolationListener(AACBungeeConnectPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    private DecimalFormat decimalFormat = new DecimalFormat("#0.00");

    @EventHandler
    public void onAdditionViolation(PlayerAdditionViolationEvent event) {
        Player player = event.getPlayer();
        AdditionHackType hackType = event.getAdditionHackType();
        // The VL passed on is the value the AACAdditionPro API returns for this player and hack
        // type at the time of the event.
        sendViolation(player, AACAdditionProApi.getVL(player, hackType), player.getName(), hackType.name());
    }

    private void sendViolation(Player player, Integer vl, String playerName, String hackType) {

        // Each record gets a fresh random id and the lower-cased hack type; ping and TPS come from
        // the AAC API, and the time is stored both as Date text and as epoch milliseconds.
        ViolationRecord record = new ViolationRecord(
                UUID.randomUUID(),
                player.getUniqueId(),
                plugin.getServer().getServerName(),
                hackType.toLowerCase(),
                vl,
                AACAPIProvider.getAPI().getPing(player),
                AACAPIProvider.getAPI().getTPS(),
                new Date().toString(),
                System.currentTimeMillis()
        );

        // The violating player's own connection carries the message, so the record is sent only
        // while that player is connected.
        plugin.getMessageListener().sendPluginMessage(player, record.toJson().toString());

    }

}
