/*
 * Carries violation data between backend servers and the proxy over the aacbungeeconnect
 * plugin-message channel. Outgoing JSON is written with writeUTF and sent to a given server.
 * Incoming messages on that tag from a server connection are read back with readUTF and parsed as
 * a JSON object. The result becomes a ViolationRecord, which goes to the violation handler
 * together with the sending server.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ProxyPluginMessenger implements Listener {

    private BungeeConnectPlugin plugin;

    public ProxyPluginMessenger(BungeeConnectPlugin plugin) {
        this.plugin = plugin;
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }


    public void sendPluginMessage(String json, ServerInfo server) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);

        try {
            // writeUTF prefixes a two-byte length, so the encoded text must fit in 65535 bytes;
            // readUTF in onPluginMessage expects this same framing.
            out.writeUTF(json);
        }catch (Exception e) {
        }
        server.sendData("aacbungeeconnect", stream.toByteArray());
    }

    @EventHandler
    public void onPluginMessage(PluginMessageEvent event) {
        if (event.getTag().equals("aacbungeeconnect")) {
            // Messages that a player's client sends on the same channel are dropped here; only
            // backend server connections are accepted.
            if (!(event.getSender() instanceof Server)) {
                return;
            }
            try {
                Server server = (Server) event.getSender();
                ByteArrayInputStream stream = new ByteArrayInputStream(event.getData());
                DataInputStream in = new DataInputStream(stream);
                final String jsonData = in.readUTF();
                if (plugin.debugMode) {
                    ProxyServer.getInstance().getConsole().sendMessage(plugin.prefix + "§7Received plugin message from§8: §a" + server.getInfo().getName() + " §7Content§8: §a" + jsonData);
                }

                JsonParser parser = new JsonParser();
                // A payload that is valid JSON but not an object fails this cast and lands in the
                // catch below, as do read and parse errors.
                JsonObject jsonObject = (JsonObject) parser.parse(jsonData);

                plugin.getViolationHandler().handleViolation(server, new ViolationRecord(jsonObject));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
