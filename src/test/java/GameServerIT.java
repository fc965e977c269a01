/*
 * Runs the built jar as a game-server plug-in and checks its jobs: starting with and without the
 * anti-cheat, sending each violation as a JSON record through the flagged player on the channel,
 * the info command, and taking messages from the proxy. Each test calls load first, which builds a
 * new Server with the named anti-cheats and its TPS set, then loads the plug-in. The after-each
 * hook reads that plug-in's connection holder to close its socket. The last test feeds a sent
 * record into a proxy loaded with the same jar, so the whole path from flag to staff alert is
 * checked.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.photon.AACAdditionPro.AdditionHackType;
import de.photon.AACAdditionPro.api.AACAdditionProApi;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;

import me.konsolas.aac.api.AACAPIProvider;
import me.konsolas.aac.api.HackType;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Peer;
import standin.ProxyHost;

/** The game-server jobs, on the jar loaded by the game-server stand-in. */
class GameServerIT {

    static final String CHANNEL = "aacbungeeconnect";
    static final String PREFIX = "§f[§4AACBungeeConnect§f]§r ";
    Server server;
    JavaPlugin plugin;

    /**
     * The TPS is set before the plug-in loads, and 19.5 is what each record's tps must carry. The
     * names given decide which anti-cheats the server reports as present; with none, the plug-in
     * is expected to disable itself.
     */
    JavaPlugin load(String... antiCheats) throws Exception {
        server = new Server("game", antiCheats);
        server.tps = 19.5;
        return plugin = server.loadPlugin(Hosts.JAR);
    }

    /** Frees the connection holder's port for the next server. */
    @AfterEach
    void closeConnectionHolder() throws Exception {
        Object holder = Hosts.get(plugin, "connectionHandler");
        // A plug-in without a connection holder, as when it disabled itself at start, leaves
        // nothing to close.
        ServerSocket socket = holder == null ? null : (ServerSocket) Hosts.call(holder, "getServerSocket");
        if (socket != null) {
            socket.close();
        }
    }

    static JsonObject sentRecord(Player player, int index) throws Exception {
        Player.PluginMessage message = player.sentPluginMessages.get(index);
        assertEquals(CHANNEL, message.channel());
        // Each payload is a two-byte length followed by modified UTF-8, so readUTF gives back the
        // JSON text, which is then parsed and cast to an object.
        return (JsonObject) JsonParser.parseString(new DataInputStream(new ByteArrayInputStream(message.data())).readUTF());
    }

    @Test
    void enablingWithAacSetsEverythingUp() throws Exception {
        load("AAC", "AACAdditionPro");
        assertTrue(server.getConsoleSender().messages.contains("§7The plugin has been §asuccessfully §7activated"));
        assertTrue(server.getMessenger().incoming.containsKey(CHANNEL));
        // The plug-in must register exactly these two outgoing channels and no others.
        assertEquals(java.util.Set.of(CHANNEL, "BungeeCord"), server.getMessenger().outgoing);
        assertTrue(((ServerSocket) Hosts.call(Hosts.get(plugin, "connectionHandler"), "getServerSocket")).isBound());
        assertTrue((Boolean) Hosts.get(plugin, "additionProEnabled"));

        server.shutdown();
        assertTrue(server.getConsoleSender().messages.contains("§7The plugin has been §asuccessfully §7deactivated"));
    }

    @Test
    void enablingWithoutAacDisablesThePluginAndSetsNothingUp() throws Exception {
        load();
        List<String> console = server.getConsoleSender().messages;
        // The not-found line must be the very first console message, ahead of the deactivation
        // line.
        assertEquals(PREFIX + "§7AAC §4NOT §7found! Plugin is being disabled", console.get(0));
        assertTrue(console.contains("§7The plugin has been §asuccessfully §7deactivated"));
        assertFalse(plugin.isEnabled());
        assertFalse((Boolean) Hosts.get(plugin, "additionProEnabled"));
        assertFalse(server.getMessenger().incoming.containsKey(CHANNEL));
        assertFalse(console.contains("§7The plugin has been §asuccessfully §7activated"));
    }

    @Test
    void aacViolationIsSentToTheProxyThroughThePlayer() throws Exception {
        load("AAC");
        Player player = new Player("Suspect", UUID.randomUUID(), 42);
        AACAPIProvider.getAPI().flag(player, HackType.SPEED, 12);
        // Levels add up in the anti-cheat, 12 then 5, so the second record, at index 1, must carry
        // 17: the plug-in reports the player's whole level, not the amount of the last flag.
        AACAPIProvider.getAPI().flag(player, HackType.SPEED, 5);

        JsonObject record = sentRecord(player, 1);
        assertEquals(player.getUniqueId().toString(), record.get("uuid").getAsString());
        assertEquals("game", record.get("server").getAsString());
        // The hack type goes out as the lower-case enum name.
        assertEquals("speed", record.get("hacktype").getAsString());
        assertEquals(17, record.get("vl").getAsInt());
        assertEquals(42, record.get("ping").getAsInt());
        assertEquals(19.5, record.get("tps").getAsDouble());
    }

    @Test
    void additionProViolationIsSentWithItsLevel() throws Exception {
        load("AAC", "AACAdditionPro");
        Player player = new Player("Builder", UUID.randomUUID(), 30);
        AACAdditionProApi.flag(player, AdditionHackType.SCAFFOLD, 7);

        JsonObject record = sentRecord(player, 0);
        assertEquals("scaffold", record.get("hacktype").getAsString());
        assertEquals(7, record.get("vl").getAsInt());
        assertEquals(30, record.get("ping").getAsInt());
    }

    @Test
    void infoCommandAnswersWithTheVersionAndIdLines() throws Exception {
        load("AAC");
        Player player = new Player("Player", UUID.randomUUID(), 30);
        server.dispatchCommand(player, "aacspigotconnect");
        assertEquals(List.of(PREFIX + "§7AACBungeeConnect§8: §e1.0 by§8: §eVesk | Arlo", PREFIX + "§7ID§8: §e///Robot"), player.messages);
    }

    @Test
    void messagesFromTheProxyAreTakenWithoutError() throws Exception {
        load("AAC");
        Player player = new Player("Player", UUID.randomUUID(), 30);
        // An empty JSON object and a one-byte payload, too short for readUTF's two-byte length,
        // must both be taken without the plug-in sending anything back.
        server.getMessenger().dispatchIncomingMessage(player, CHANNEL, Hosts.writeUtf("{}"));
        server.getMessenger().dispatchIncomingMessage(player, CHANNEL, new byte[] {1});
        assertEquals(List.of(), player.sentPluginMessages);
    }

    @Test
    void violationTravelsFromTheGameServerToTheProxysStaff() throws Exception {
        ProxyHost proxy = Hosts.proxy();
        Peer game = proxy.addServer("game");
        // The proxy side is readied first, so the staff member who joins with the notify
        // permission is in its alert list before the game plug-in sends anything.
        Hosts.setUpBehindLicenceCheck(proxy);
        Peer staff = proxy.join("Staff", UUID.randomUUID(), 20, "game", "aacbungeeconnect.notify");
        Peer suspect = proxy.join("Suspect", UUID.randomUUID(), 42, "game");

        load("AAC");
        Player player = new Player("Suspect", suspect.uniqueId, 42);
        AACAPIProvider.getAPI().flag(player, HackType.FLY, 12);
        // The bytes the game plug-in sent through the suspect are replayed on the proxy as a
        // message from the game server, so both halves of the jar meet in this one test.
        proxy.pluginMessage(game, suspect, CHANNEL, player.sentPluginMessages.get(0).data());

        assertEquals(List.of("fly 12"), Hosts.stored(suspect));
        // The proxy prints the record's TPS of 19.5 with two decimals, as 19.50.
        assertEquals(List.of("§f[§4AACBungeeConnect§f]§r §eSuspect §7on §egame §7failed §eFly §7(VL §e12§7, Ping §e42§7, TPS §e19.50§7)"), Hosts.texts(staff));
    }
}
