/*
 * Runs the plug-in's full start on a new proxy from missing tables. It then checks what is left
 * once the licence is refused: the config copied out, both tables made, the proxy stopped and the
 * shutdown run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import net.md_5.bungee.api.plugin.Plugin;
import org.junit.jupiter.api.Test;
import standin.ProxyHost;

class ProxyStartIT {

    @Test
    void startCopiesTheConfigCreatesTheTablesAndTheRefusedLicenceStopsTheProxy() throws Exception {
        try (Connection db = Hosts.database()) {
            // Dropping both tables first means only the plug-in's start can have made them.
            db.createStatement().executeUpdate("DROP TABLE IF EXISTS aacbungeeconnect_accounts, aacbungeeconnect_violations");
        }
        ProxyHost proxy = Hosts.proxy();
        proxy.getPluginManager().enablePlugins();
        Plugin plugin = proxy.getPluginManager().getPlugin("AACBungeeConnect");

        assertTrue(new File(plugin.getDataFolder(), "config.yml").isFile());
        try (Connection db = Hosts.database()) {
            ResultSet tables = db.createStatement().executeQuery("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'aacbungeeconnect'"
                    + " AND table_name IN ('aacbungeeconnect_accounts', 'aacbungeeconnect_violations')");
            tables.next();
            assertEquals(2, tables.getInt(1));
        }
        // The licence is refused: the proxy stopped, the plug-in's onDisable ran.
        assertTrue(proxy.stopped);
        assertTrue(Hosts.texts(proxy.console).contains("§7The plugin has been §asuccessfully §7deactivated"));
        assertTrue(((Connection) Hosts.get(plugin.getClass().getMethod("getViolationManager").invoke(plugin), "connection")).isClosed());
        // cancel returning 0 means no task of the plug-in was still scheduled. The non-null
        // violationTask shows the cache task had been started before that.
        assertEquals(0, proxy.getScheduler().cancel(plugin), "the cache task was scheduled and is cancelled");
        assertTrue(Hosts.get(plugin, "violationTask") != null);
    }
}
