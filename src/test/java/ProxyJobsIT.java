/*
 * Exercises the proxy half of the jar without its licence check. One proxy, with lobby and game
 * servers, is set up once for all tests, and only the two database tables are emptied before each
 * test. Tests drive the plug-in as a proxy would: players join, plugin messages pass between
 * peers, and commands run. The results are then read from the database, from what each peer
 * received, and from plug-in fields read by reflection. The plug-in and its in-memory state live
 * across tests, so each test joins new players with random UUIDs, and tests that change settings
 * set them back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Peer;
import standin.ProxyHost;

/** The proxy jobs, on the plug-in set up behind its licence check. */
class ProxyJobsIT {

    static final String CHANNEL = "aacbungeeconnect";
    static final String PREFIX = "§f[§4AACBungeeConnect§f]§r";
    /**
     * These are shared by every test and never rebuilt, so plug-in state such as the alert list
     * carries from one test to the next.
     */
    static ProxyHost proxy;
    static Plugin plugin;
    static Peer lobby;
    static Peer game;

    @BeforeAll
    static void setUp() throws Exception {
        proxy = Hosts.proxy();
        lobby = proxy.addServer("lobby");
        game = proxy.addServer("game");
        plugin = Hosts.setUpBehindLicenceCheck(proxy);
    }

    @BeforeEach
    void emptyTables() throws Exception {
        // Only the tables are cleared; players who joined in earlier tests stay online.
        try (Connection db = Hosts.database()) {
            db.createStatement().executeUpdate("DELETE FROM aacbungeeconnect_violations");
            db.createStatement().executeUpdate("DELETE FROM aacbungeeconnect_accounts");
        }
    }

    static Peer join(String name, int ping, String... permissions) {
        // Every player gets a random UUID and starts on game, so no two tests share a player's
        // rows.
        return proxy.join(name, UUID.randomUUID(), ping, "game", permissions);
    }

    /** A violation record as a game server sends it, from game through the suspect. */
    static void violation(Peer sender, Peer suspect, String hackType, int vl, double tps) throws Exception {
        JsonObject record = new JsonObject();
        record.addProperty("id", UUID.randomUUID().toString());
        record.addProperty("uuid", suspect.uniqueId.toString());
        record.addProperty("server", "game");
        record.addProperty("hacktype", hackType);
        record.addProperty("vl", vl);
        record.addProperty("ping", 40);
        record.addProperty("tps", tps);
        record.addProperty("time", "now");
        record.addProperty("millitime", System.currentTimeMillis());
        // Sent by game, the record travels to the suspect, as a backend's message would. Sent by
        // anyone else, it goes from that player to game, the direction the plug-in must ignore.
        proxy.pluginMessage(sender, sender == game ? suspect : game, CHANNEL, Hosts.writeUtf(record.toString()));
    }

    static void storeViolation(Peer player, long millis) throws Exception {
        try (Connection db = Hosts.database()) {
            // Values go by position, so they must follow the table's column order. Every row made
            // here reads fly 11, and the last parameter is the stored time in milliseconds, given
            // as a string.
            PreparedStatement insert = db.prepareStatement("INSERT INTO aacbungeeconnect_violations VALUES (?, ?, 'game', 'fly', 11, 40, 20.0, 'then', ?)");
            insert.setString(1, UUID.randomUUID().toString());
            insert.setString(2, player.uniqueId.toString());
            insert.setString(3, String.valueOf(millis));
            insert.executeUpdate();
        }
    }

    static Object account(Peer player, String column) throws Exception {
        try (Connection db = Hosts.database()) {
            // The column is pasted into the SQL, so callers can ask for an expression such as
            // COUNT(*) as well as a plain column. When no row matches, the result is null.
            PreparedStatement query = db.prepareStatement("SELECT " + column + " FROM aacbungeeconnect_accounts WHERE uuid = ?");
            query.setString(1, player.uniqueId.toString());
            ResultSet rows = query.executeQuery();
            return rows.next() ? rows.getObject(1) : null;
        }
    }

    @SuppressWarnings("unchecked")
    static List<UUID> alertList() throws Exception {
        // This is the plug-in's own list object, so adding to it changes who the plug-in alerts.
        return (List<UUID>) Hosts.get(plugin, "notifiedStaff");
    }

    static void run(Peer sender, String commandLine) {
        proxy.getPluginManager().dispatchCommand(sender.as(CommandSender.class), commandLine);
    }

    @Test
    void violationFromABackendIsStoredAndAlertedOncePerCooldown() throws Exception {
        Peer staff = join("Staff", 20, "aacbungeeconnect.notify");
        Peer suspect = join("Suspect", 50);

        violation(game, suspect, "speed", 12, 19.95);

        assertEquals(List.of("speed 12"), Hosts.stored(suspect));
        TextComponent alert = (TextComponent) staff.messages.get(0);
        // The alert shows the record's ping of 40, not the suspect's own 50.
        assertEquals(PREFIX + " §eSuspect §7on §egame §7failed §eSpeed §7(VL §e12§7, Ping §e40§7, TPS §e19.95§7)", alert.getText());
        assertEquals(ClickEvent.Action.RUN_COMMAND, alert.getClickEvent().getAction());
        assertEquals("/aacbungeeconnectgoto game", alert.getClickEvent().getValue());
        assertEquals("§7Click to join the server of §eSuspect", BaseComponent.toPlainText((BaseComponent[]) ((Text) alert.getHoverEvent().getContents().get(0)).getValue()));

        // A second violation right after is still stored, giving two rows, but it raises no second
        // alert.
        violation(game, suspect, "speed", 13, 19.95);
        assertEquals(2, Hosts.stored(suspect).size());
        assertEquals(1, staff.messages.size(), "a second alert within the cooldown is dropped");
    }

    @Test
    void violationsThatDoNotCountAreDropped() throws Exception {
        Peer staff = join("Staff", 20, "aacbungeeconnect.notify");
        Peer suspect = join("Suspect", 50);
        Peer lagging = join("Lagging", 300);

        // Four inputs must leave nothing stored: a record sent by the suspect toward game instead
        // of by game, one for a player whose proxy ping of 300 is too high, one at TPS 15.0, and a
        // payload that is not JSON. The lag case shows that the ping checked is the player's ping
        // on the proxy, since the record itself says 40.
        violation(suspect, suspect, "speed", 12, 19.95);
        violation(game, lagging, "speed", 12, 19.95);
        violation(game, suspect, "speed", 12, 15.0);
        proxy.pluginMessage(game, suspect, CHANNEL, Hosts.writeUtf("not json"));
        assertEquals(List.of(), Hosts.stored(suspect));
        assertEquals(List.of(), Hosts.stored(lagging));

        violation(game, suspect, "reach", 99, 19.95);
        assertEquals(List.of("reach 99"), Hosts.stored(suspect), "an unknown hack type is stored");
        assertEquals(List.of(), staff.messages, "but alerts nobody");
    }

    @Test
    void kickLevelRunsTheConfiguredKickAction() throws Exception {
        Peer staff = join("Staff", 20, "aacbungeeconnect.notify");
        Peer suspect = join("Kicked", 50);
        // Index 0 puts the offline entry first, so alerting must get past a listed UUID with no
        // online player before it reaches the staff member.
        alertList().add(0, UUID.randomUUID()); // a listed staff member who is offline
        violation(game, suspect, "fly", 60, 19.95);
        // VL 60 brings the kick. The next violation, at 61, must not bring a second kick notice,
        // which the count of exactly one checks.
        violation(game, suspect, "fly", 61, 19.95);
        assertEquals(PREFIX + " §cYou were kicked for Fly", suspect.kickReason);
        assertEquals(1, Hosts.texts(staff).stream().filter(text -> text.equals(PREFIX + " §eKicked §7was kicked from §egame §7for §eFly §7(VL §e60§7)")).count());

        // The kick action is read from this field on each violation, so setting it here takes
        // effect at once.
        Hosts.set(plugin, "kickAction", "NONE");
        Peer spared = join("Spared", 50);
        violation(game, spared, "fly", 60, 19.95);
        assertNull(spared.kickReason);

        List<String> ran = new ArrayList<>();
        proxy.getPluginManager().registerCommand(plugin, new Command("punish") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                ran.add(sender.getName() + " " + String.join(" ", args));
            }
        });
        // A custom action runs as a console command with the placeholders filled in, so VL 60 runs
        // "punish Punished Fly 60".
        Hosts.set(plugin, "kickAction", "punish %PLAYER% %HACKTYPE% %VL%");
        Peer punished = join("Punished", 50);
        violation(game, punished, "fly", 60, 19.95);
        violation(game, punished, "fly", 61, 19.95);
        // While the player's UUID stays in kickedUuids, a further violation runs nothing, so 61 is
        // skipped. The loop waits up to 50 times 100 ms, five seconds, for the entry to leave
        // before 62 is sent.
        List<?> kicked = (List<?>) Hosts.get(plugin, "kickedUuids");
        for (int waited = 0; kicked.contains(punished.uniqueId) && waited < 50; waited++) {
            Thread.sleep(100);
        }
        violation(game, punished, "fly", 62, 19.95);
        // This is set before the assertion, so later tests on the shared plug-in get AACBC back
        // even when the check below fails.
        Hosts.set(plugin, "kickAction", "AACBC");
        assertEquals(List.of("CONSOLE Punished Fly 60", "CONSOLE Punished Fly 62"), ran);
    }

    @Test
    void remoteViolationAlertsByTheSameRulesAndStoresNothing() throws Exception {
        Peer staff = join("Staff", 20, "aacbungeeconnect.notify");
        Peer suspect = join("Remote", 50);
        Object handler = plugin.getClass().getMethod("getViolationHandler").invoke(plugin);

        // After the leading aac come the player's name, hack type, VL and TPS, with the TPS
        // written with a comma. At 14,99 the TPS is too low, so no alert follows.
        Hosts.call(handler, "handleRemoteViolation", game.as(Server.class), new String[] {"aac", "Remote", "speed", "12", "14,99"});
        assertEquals(List.of(), staff.messages);
        Hosts.call(handler, "handleRemoteViolation", game.as(Server.class), new String[] {"aac", "Remote", "speed", "12", "19,95"});
        // The ping shown is the player's own 50 on the proxy, and the TPS text appears as given,
        // comma and all.
        assertEquals(List.of(PREFIX + " §eRemote §7on §egame §7failed §eSpeed §7(VL §e12§7, Ping §e50§7, TPS §e19,95§7)"), Hosts.texts(staff));
        assertEquals(List.of(), Hosts.stored(suspect));
    }

    @Test
    void loginRegistersOnceFollowsRenamesAndFillsTheAlertList() throws Exception {
        UUID uuid = UUID.randomUUID();
        Peer staff = proxy.join("Staff", uuid, 20, "lobby", "aacbungeeconnect.notify");
        // Joining with the notify permission makes an account row with notifications on and puts
        // the UUID in the alert list; leaving takes it out.
        assertEquals(true, account(staff, "notifications"));
        assertTrue(alertList().contains(uuid));
        proxy.leave(staff);
        assertFalse(alertList().contains(uuid));

        Peer renamed = proxy.join("Renamed", uuid, 20, "lobby", "aacbungeeconnect.notify");
        assertEquals("Renamed", account(renamed, "name"));
        // Rejoining under the same UUID with a new name updates the name and still leaves a single
        // row. The MySQL driver returns COUNT(*) as a Long, hence 1L.
        assertEquals(1L, account(renamed, "COUNT(*)"));
        assertTrue(alertList().contains(uuid));
        proxy.leave(renamed);

        Peer plain = join("Plain", 20);
        assertEquals(false, account(plain, "notifications"));
        assertFalse(alertList().contains(plain.uniqueId));
    }

    @Test
    void notifyTogglesTheStoredFlagAndTheAlertList() throws Exception {
        Peer staff = join("Staff", 20, "aacbungeeconnect.notify");
        // The staff member starts with notifications on from the login, so the first notify turns
        // them off.
        run(staff, "aacbungeeconnect notify");
        assertEquals(false, account(staff, "notifications"));
        assertFalse(alertList().contains(staff.uniqueId));
        // Each notify answer is two lines, so the state lines are at indexes 1 and 3.
        assertTrue(Hosts.texts(staff).get(1).contains("§cDisabled"));

        run(staff, "aacbungeeconnect notify");
        assertEquals(true, account(staff, "notifications"));
        assertTrue(alertList().contains(staff.uniqueId));
        assertTrue(Hosts.texts(staff).get(3).contains("§aEnabled"));
    }

    @Test
    void lookupListsTheViolationsOfTheWindow() throws Exception {
        Peer staff = join("Staff", 20, "aacbungeeconnect.lookup");
        Peer suspect = join("Looked", 50);
        violation(game, suspect, "speed", 12, 19.95);
        // One violation arrives now through the plug-in, and one is stored as 31 minutes old. Only
        // the first falls inside the 30-minute window.
        storeViolation(suspect, System.currentTimeMillis() - 31 * 60000);

        run(staff, "aacbungeeconnect lookup Looked");
        run(staff, "aacbungeeconnect lookup Nobody");
        List<String> lines = Hosts.texts(staff);
        // There are four lines: three for Looked, whose one row follows the header at index 1, and
        // one for the unknown name.
        assertEquals(4, lines.size());
        assertEquals(PREFIX + " §eLooked's §7violations from the last §e30 §7minutes", lines.get(1));
        // The row shows Ping 50, the player's ping on the proxy, not the 40 the record carried.
        assertTrue(lines.get(2).matches("§f\\[§e[\\d.]+ [\\d:]+§f] §7Server§8: §egame §7Hack§8: §espeed §7VL§8: §e12 §7Ping§8: §e50 §7TPS§8: §e19.95"), lines.get(2));
        assertEquals(PREFIX + " §cThis player does not exist", lines.get(3));
    }

    @Test
    @SuppressWarnings("unchecked")
    void reloadTakesAnEditedConfigIntoEffect() throws Exception {
        Path config = new File(plugin.getDataFolder(), "config.yml").toPath();
        String original = Files.readString(config);
        // The map is taken once, before any reload, so these checks pass only if reload refills
        // this same map instead of replacing it.
        Map<String, Integer> broadcast = (Map<String, Integer>) Hosts.get(plugin, "vlBroadcast");
        try {
            Files.writeString(config, original.replace("broadcast: 10", "broadcast: 20"));
            run(join("Admin", 20, "aacbungeeconnect.reload"), "aacbungeeconnect reload");
            assertEquals(20, broadcast.get("speed"));

            Files.writeString(config, original.replace("broadcast: 10", "broadcast: 30"));
            run(proxy.console, "aacbungeeconnect reload");
            assertEquals(30, broadcast.get("speed"));

            // A config whose version is behind is swapped for the current one, so its broadcast of
            // 40 never takes effect and speed reads 10 again.
            Files.writeString(config, original.replace("ConfigVersion: 10", "ConfigVersion: 9").replace("broadcast: 10", "broadcast: 40"));
            run(proxy.console, "aacbungeeconnect reload");
            assertEquals(10, broadcast.get("speed"), "an outdated config is replaced by the current one");
        } finally {
            // The file is restored and reloaded even on failure, because later tests share this
            // plug-in.
            Files.writeString(config, original);
            run(proxy.console, "aacbungeeconnect reload");
        }
    }

    @Test
    void anythingElseAnswersWithTheVersionAndIdLines() {
        List<String> info = List.of(PREFIX + " §7AACBungeeConnect§8: §e1.0 by§8: §eExampleDev", PREFIX + " §7ID§8: §e///Robot");
        Peer player = join("Player", 20);
        // Without the notify permission, the notify subcommand gets the info answer, and so does
        // an unknown subcommand even with every permission.
        run(player, "aacbungeeconnect notify");
        assertEquals(info, Hosts.texts(player));
        Peer staff = join("Staff", 20, "aacbungeeconnect.notify", "aacbungeeconnect.lookup", "aacbungeeconnect.reload");
        run(staff, "aacbungeeconnect unknown");
        assertEquals(info, Hosts.texts(staff));
    }

    @Test
    void gotoConnectsAPermittedPlayerToAKnownServer() {
        Peer staff = join("Staff", 20, "aacbungeeconnect.notify");
        // An unknown server name leaves the staff member on game.
        run(staff, "aacbungeeconnectgoto nowhere");
        assertSame(game.as(ServerInfo.class), staff.server);
        run(staff, "aacbungeeconnectgoto lobby");
        assertSame(lobby.as(ServerInfo.class), staff.server);

        Peer player = join("Player", 20);
        // Without the notify permission, goto does nothing, so the player stays on game.
        run(player, "aacbungeeconnectgoto lobby");
        assertSame(game.as(ServerInfo.class), player.server);
    }

    @Test
    void cacheTaskDeletesViolationsOlderThanTheWindow() throws Exception {
        Peer suspect = join("Cached", 50);
        // Two rows, 31 and 29 minutes old: the task must delete the first and keep the second.
        storeViolation(suspect, System.currentTimeMillis() - 31 * 60000);
        storeViolation(suspect, System.currentTimeMillis() - 29 * 60000);
        ScheduledTask task = (ScheduledTask) Hosts.call(plugin, "startViolationCacheTask");
        try {
            // Polls up to 50 times 100 ms for the task to run. The task is cancelled afterwards so
            // it does not keep running on the shared plug-in.
            for (int waited = 0; Hosts.stored(suspect).size() > 1 && waited < 50; waited++) {
                Thread.sleep(100);
            }
        } finally {
            task.cancel();
        }
        assertEquals(List.of("fly 11"), Hosts.stored(suspect));
    }

    @Test
    void loginViolationAndLookupCloseEveryStatementTheyOpen() throws Exception {
        Object manager = plugin.getClass().getMethod("getViolationManager").invoke(plugin);
        Connection connection = (Connection) Hosts.get(manager, "connection");
        List<Statement> opened = new ArrayList<>();
        // Every Statement returned by any Connection method is recorded, and each call is passed
        // on to the real connection. The real connection is put back in finally.
        Hosts.set(manager, "connection", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, (watched, method, args) -> {
            Object result = method.invoke(connection, args);
            if (result instanceof Statement) {
                opened.add((Statement) result);
            }
            return result;
        }));
        try {
            Peer staff = join("Staff", 20, "aacbungeeconnect.notify", "aacbungeeconnect.lookup");
            violation(game, staff, "speed", 1, 19.95);
            run(staff, "aacbungeeconnect lookup Staff");
        } finally {
            Hosts.set(manager, "connection", connection);
        }
        // Join, violation and lookup together open eight statements here, and each must be closed
        // by the time they return.
        assertEquals(8, opened.size());
        for (Statement statement : opened) {
            assertTrue(statement.isClosed());
        }
    }

    @Test
    void sendPluginMessageHandsTheJsonToTheBackend() throws Exception {
        Object pluginMessenger = plugin.getClass().getMethod("getPluginMessenger").invoke(plugin);
        Hosts.call(pluginMessenger, "sendPluginMessage", "{\"vl\":12}", lobby.as(ServerInfo.class));
        // The lobby peer keeps each payload as a pair of channel and bytes. The bytes hold the
        // JSON in readUTF framing.
        assertEquals(CHANNEL, lobby.data.get(0).getKey());
        assertEquals("{\"vl\":12}", new DataInputStream(new ByteArrayInputStream(lobby.data.get(0).getValue())).readUTF());
    }
}
