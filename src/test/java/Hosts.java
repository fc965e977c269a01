/*
 * Helpers shared by the tests. proxy copies the built jar into a new temporary plugins folder and
 * loads it, and setUpBehindLicenceCheck then runs part of the plug-in's start by reflection. call,
 * get and set reach private members of the loaded classes. database opens the local MySQL database
 * the plug-in writes to, and stored and texts read back what a test checks: stored rows and
 * received chat text.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.md_5.bungee.api.plugin.Plugin;
import standin.Peer;
import standin.ProxyHost;

/** Loads the built jar into the stand-in hosts and reaches into the loaded plug-in. */
final class Hosts {

    /**
     * Without the plugin.jar system property, new File gets null and throws, so every test that
     * uses this class fails.
     */
    static final File JAR = new File(System.getProperty("plugin.jar"));

    /** A proxy with the jar loaded, as the proxy loads it, from a fresh plugins folder. */
    static ProxyHost proxy() throws IOException {
        // A new folder for each call means no proxy sees another's copy of the jar or files left
        // in that folder.
        File plugins = Files.createTempDirectory("plugins").toFile();
        Files.copy(JAR.toPath(), new File(plugins, JAR.getName()).toPath());
        ProxyHost proxy = new ProxyHost(plugins);
        proxy.loadPlugins();
        return proxy;
    }

    /** onEnable's own steps, in its order, up to the licence check. */
    static Plugin setUpBehindLicenceCheck(ProxyHost proxy) throws Exception {
        Plugin plugin = proxy.getPluginManager().getPlugin("AACBungeeConnect");
        for (String step : List.of("initManagers", "initListeners", "registerCommands", "loadConfig")) {
            call(plugin, step);
        }
        // ViolationManager is loaded by name through the plug-in's own class loader, so it is the
        // same class the plug-in uses. Its constructor takes the plug-in.
        Class<?> violationManager = plugin.getClass().getClassLoader().loadClass("ViolationManager");
        set(plugin, "violationManager", violationManager.getConstructor(plugin.getClass()).newInstance(plugin));
        return plugin;
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Only methods declared on the target's own class are searched, and the first with the
        // right name and argument count wins. getDeclaredMethods has no fixed order, so overloads
        // with the same count are not told apart.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(Object target, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only the fields of the target's own class, not inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static Connection database() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/aacbungeeconnect", "aacbungeeconnect", "aacbungeeconnect");
    }

    /** The stored violations of a player, as "hacktype vl". */
    static List<String> stored(Peer player) throws Exception {
        try (Connection db = database()) {
            PreparedStatement query = db.prepareStatement("SELECT hacktype, vl FROM aacbungeeconnect_violations WHERE uuid = ?");
            query.setString(1, player.uniqueId.toString());
            ResultSet rows = query.executeQuery();
            List<String> violations = new ArrayList<>();
            while (rows.next()) {
                // There is no ORDER BY, so the list keeps whatever order the database returns.
                violations.add(rows.getString(1) + " " + rows.getInt(2));
            }
            return violations;
        }
    }

    static byte[] writeUtf(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Uses the same framing readUTF expects on the other side: a two-byte length, then
        // modified UTF-8.
        new DataOutputStream(bytes).writeUTF(text);
        return bytes.toByteArray();
    }

    static List<String> texts(Peer peer) {
        // Legacy colour codes in the text stay in place, which is why the expected strings contain
        // them.
        return peer.messages.stream().map(component -> component.toPlainText()).collect(Collectors.toList());
    }
}
