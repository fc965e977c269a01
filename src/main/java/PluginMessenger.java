/*
 * Carries text between the Spigot server and the proxy over the "aacbungeeconnect" plugin channel.
 * Outgoing text is packed with DataOutputStream.writeUTF and sent through a given player's
 * connection. Incoming messages on that channel are read and then discarded.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class PluginMessenger implements PluginMessageListener {

    private AACBungeeConnectPlugin plugin;

    public PluginMessenger(AACBungeeConnectPlugin plugin) {
        this.plugin = plugin;
    }

    public void sendPluginMessage(Player player, String message) {
        //build and send plugin message
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            try {
                // writeUTF writes a two-byte length prefix, so text whose modified UTF-8 form is
                // longer than 65535 bytes throws here; the error is printed and the empty payload
                // is still sent.
                out.writeUTF(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
            player.sendPluginMessage(plugin, "aacbungeeconnect", stream.toByteArray());
        });
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        //read the incoming message; its content is not used
        if (!channel.equalsIgnoreCase("aacbungeeconnect")) return;
        ByteArrayInputStream stream = new ByteArrayInputStream(message);
        DataInputStream in = new DataInputStream(stream);
        try {
            in.readUTF();
        } catch (Exception e) {
        }
    }
}
