/*
 * Runs a BungeeCord plugin's lifecycle. On enable it builds its helper objects, registers a
 * listener and two commands, and loads config.yml into public fields that other classes read
 * through the plugin instance. It then starts an optional periodic cleanup of stored violations,
 * checks a license result and registers a plugin message channel. On disable it cancels that task
 * and disconnects the violation manager. Configuration is loaded after the helpers, listener and
 * commands are constructed, so anything they read during construction sees the field defaults.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BungeeConnectPlugin extends Plugin {

    /**
     * Console header written directly in section-sign colour codes; unlike the config messages it
     * is not translated from ampersand codes.
     */
    public String prefix = "§f[§4AACBungeeConnect§f]§r ";

    // General config data
    public String pluginKey = "";
    public String pluginSecret = "";
    public String pluginOwner = "";
    public String robotName = "Robot";
    private Configuration config;
    public String kickAction = "NONE";
    /**
     * Lowest accepted ConfigVersion; a loaded file below it is replaced by the bundled default in
     * loadConfig.
     */
    private int configVersion = 10;
    public int cooldown = 10;
    public int maxPing = 100;
    public double minTps = 19.9;
    /**
     * Cleanup interval and age in minutes; -1 until loaded, and any value of zero or below leaves
     * the cleanup task unstarted.
     */
    public int violationCaching = -1;
    private ViolationManager violationManager;

    // Databases stuff
    private String mysqlHost;
    private int mysqlPort;
    private String mysqlUsername;
    private String mysqlDatabase;
    private String mysqlPassword;

    // Violation stuff
    public HashMap<String, Integer> vlBroadcast = new HashMap<String, Integer>();
    public HashMap<String, Integer> vlKick = new HashMap<String, Integer>();
    public HashMap<String, String> vlDisplay = new HashMap<String, String>();

    // Players
    public ArrayList<UUID> alertCooldownUuids = new ArrayList<UUID>();
    public ArrayList<UUID> kickedUuids = new ArrayList<UUID>();
    private ProxyPluginMessenger pluginMessenger;

    // Storages
    private ViolationManager databaseManager;
    private ViolationHandler violationHandler;

    // Licence checker
    private LicenseChecker licenseChecker;

    // Variables
    public String messagePrefix = "";
    public String notificationMessage = "";
    public String kickNotification = "";
    public String kickMessage = "";
    public String hoverMessage = "";
    public boolean debugMode = false;
    /**
     * Copy-on-write list, so iteration does not fail while other threads add or remove entries.
     */
    public CopyOnWriteArrayList<UUID> notifiedStaff = new CopyOnWriteArrayList<UUID>();
    public ScheduledTask violationTask;

    @Override
    public void onEnable() {
        /*
         *    Registering manager classes
         */
        initManagers();
        /*
         *  Registers event listeners
         */
        initListeners();
        /*
         *  Register commands
         */
        registerCommands();
        /*
         * Loading config
         */
        loadConfig();

        // Created only after loadConfig has filled the settings; startViolationCacheTask and
        // onDisable both rely on this field being set.
        violationManager = new ViolationManager(this);

        if (violationCaching > 0) {
            // Example: violationcaching 5 schedules a first run one second after enable and then
            // one run every 300 seconds.
            violationTask = startViolationCacheTask();
        }

        try {
            // A second, separate ViolationManager; if its constructor throws, the trace is
            // printed, the field stays null and enabling continues.
            databaseManager = new ViolationManager(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The checker's result goes through isLicenseValid, and a false outcome calls ProxyServer
        // stop, which shuts down the whole proxy rather than only this plugin.
        handleLicenseResult(isLicenseValid(licenseChecker.checkLicense(getPluginKey(), getPluginSecret(), getPluginOwner())));

        ProxyServer.getInstance().registerChannel("aacbungeeconnect");

        /*
         *    Welcome message
         */
        ProxyServer.getInstance().getConsole().sendMessage("§8-----------===== " + prefix + "§8=====-----------");
        ProxyServer.getInstance().getConsole().sendMessage("§7The plugin has been §asuccessfully §7activated");
        ProxyServer.getInstance().getConsole().sendMessage("§7Plugin by§8: §eVesk | Arlo");
        ProxyServer.getInstance().getConsole().sendMessage("§7Plugin Version§8: §e" + getDescription().getVersion());
        ProxyServer.getInstance().getConsole().sendMessage("§8-----------===== " + prefix + "§8=====-----------");

    }

    @Override
    public void onDisable() {
        // The task is null when caching was disabled, so this check keeps cancel from being called
        // on null.
        if (violationTask != null) {
            violationTask.cancel();
        }

        // Assumes onEnable reached its ViolationManager creation; otherwise this field is null
        // here.
        violationManager.disconnect();

        /*
         *    Bye message
         */
        ProxyServer.getInstance().getConsole().sendMessage("§8-----------===== " + prefix + "§8=====-----------");
        ProxyServer.getInstance().getConsole().sendMessage("§7The plugin has been §asuccessfully §7deactivated");
        ProxyServer.getInstance().getConsole().sendMessage("§7Plugin by§8: §eVesk | Arlo");
        ProxyServer.getInstance().getConsole().sendMessage("§8-----------===== " + prefix + "§8=====-----------");
    }

    /*
     *   Creates the manager instances
     */
    private void initManagers() {
        // Constructed before loadConfig, so these receive the plugin while its config fields still
        // hold their defaults.
        pluginMessenger = new ProxyPluginMessenger(this);
        violationHandler = new ViolationHandler(this);
        licenseChecker = new LicenseChecker();
    }

    /**
     * Registers the listeners
     */

    private void initListeners() {
        new PlayerListener(this);
    }

    /**
     * Register all commands
     **/

    private void registerCommands() {
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new AacBungeeConnectCommand("aacbungeeconnect", this));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new GotoCommand("aacbungeeconnectgoto", this));
    }

    /**
     * Loads the config
     */

    public void loadConfig() {
        try {
            // mkdir creates only the last folder level and its result is ignored; a failure shows
            // up later, when copying or loading the file.
            if (!getDataFolder().exists()) {
                getDataFolder().mkdir();
            }
            File file = new File(this.getDataFolder(), "config.yml");
            if (!file.exists()) {
                // Copies the bundled default only when no config.yml exists, so user edits are
                // kept; an IOException is printed and loading still proceeds.
                try (InputStream resourceStream = this.getResourceAsStream("config.yml")) {
                    Files.copy(resourceStream, file.toPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

            // A missing ConfigVersion key reads as 0, so such a file counts as outdated. The old
            // file is renamed to config_BACKUP.yml and a fresh default is copied and loaded in its
            // place; no settings are carried over from the old file.
            if (config.getInt("ConfigVersion") < configVersion) {
                file.renameTo(new File(this.getDataFolder(), "config_BACKUP.yml"));

                File file2 = new File(this.getDataFolder(), "config.yml");
                // If the rename did not move the old file, it still exists here and is loaded
                // again unchanged.
                if (!file2.exists()) {
                    try (InputStream resourceStream = this.getResourceAsStream("config.yml")) {
                        Files.copy(resourceStream, file2.toPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file2);
            }
            /**
             * Loads the prefix
             */

            messagePrefix = ChatColor.translateAlternateColorCodes('&', config.getString("Messages.Prefix"));

            /**
             * Loads messages
             */

            notificationMessage = ChatColor.translateAlternateColorCodes('&', config.getString("Messages.Notification"));
            kickNotification = ChatColor.translateAlternateColorCodes('&', config.getString("Messages.KickNotification"));
            kickMessage = ChatColor.translateAlternateColorCodes('&', config.getString("Messages.KickMessage"));
            hoverMessage = ChatColor.translateAlternateColorCodes('&', config.getString("Messages.hoverMessage"));

            /**
             * Load General config
             */

            kickAction = config.getString("General.kickCommand");
            // Cooldown is read from the top level, not from the General section like the values
            // around it.
            cooldown = config.getInt("Cooldown");
            maxPing = config.getInt("General.max_ping");
            minTps = config.getDouble("General.min_tps");
            debugMode = config.getBoolean("General.debugmode");

            /**
             * Load database config
             */

            mysqlHost = config.getString("MySQL.host");
            mysqlPort = config.getInt("MySQL.port");
            mysqlUsername = config.getString("MySQL.username");
            mysqlDatabase = config.getString("MySQL.database");
            mysqlPassword = config.getString("MySQL.password");


            // loadConfig does not start or stop the cleanup task, so a reload through this method
            // alone leaves the running schedule as it was.
            violationCaching = config.getInt("General.violationcaching");

            /**
             * Loads VL Config
             */

            for (String vl : config.getSection("VL").getKeys()) {
                vlBroadcast.put(vl, config.getInt("VL." + vl + ".broadcast"));
                vlKick.put(vl, config.getInt("VL." + vl + ".kick"));
                vlDisplay.put(vl, config.getString("VL." + vl + ".display"));
            }
        } catch (Exception e) {
            // Any exception while loading ends up here; fields assigned before the failure keep
            // their new values and the rest keep their previous values.
            ProxyServer.getInstance().getConsole().sendMessages(prefix + "§cThe config could not be created! Please PM VeskDev with the following StackTrace on the Spigot-Forums!");
            ProxyServer.getInstance().getConsole().sendMessages(prefix + "§7================================§8[§4COPY STACK TRACE FROM HERE§8]§7================================");

            e.printStackTrace();

            ProxyServer.getInstance().getConsole().sendMessages(prefix + "§7================================§8[§4COPY STACK TRACE UP TO HERE§8]§7================================");

        }

    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getPluginSecret() {
        return pluginSecret;
    }

    public String getPluginOwner() {
        return pluginOwner;
    }

    public ViolationHandler getViolationHandler() {
        return violationHandler;
    }

    public LicenseChecker getLicenseChecker() {
        return licenseChecker;
    }

    private void handleLicenseResult(boolean result) {
        if (result) {
            // The message text is Base64-decoded at runtime as UTF-8 and printed after the prefix;
            // in this branch enabling simply continues.
            ProxyServer.getInstance().getConsole().sendMessage(prefix + new String(Base64.getDecoder().decode("wqc3Tm8gcGlyYWN5IGRldGVjdGVkISBDb250aW51ZS4uLg=="), StandardCharsets.UTF_8));
        } else {
            ProxyServer.getInstance().getConsole().sendMessage(prefix + new String(Base64.getDecoder().decode("wqc3RGV0ZWN0ZWQgUGx1Z2luIFBpcmFjeSEgU3RvcHBpbmcgUGx1Z2luLi4u"), StandardCharsets.UTF_8));

            // Shuts down the entire proxy server, not only this plugin.
            ProxyServer.getInstance().stop();
        }
    }

    public ProxyPluginMessenger getPluginMessenger() {
        return pluginMessenger;
    }

    /**
     * Returns true only on an exact, case-sensitive match with the fixed string; a null key throws
     * NullPointerException instead of returning false.
     */
    private boolean isLicenseValid(String key) {

        if (key.equals("RlVDS1lPVUJBU1RBUkRET05UREVDT01QSUxFTVlDT0RFWU9VRlVDS0lOR0lESU9U")) {
            return true;
        }

        return false;
    }

    /**
     * Database Connection stuff
     */

    public String getMysqlHost() {
        return mysqlHost;
    }

    public int getMysqlPort() {
        return mysqlPort;
    }

    public String getMysqlUsername() {
        return mysqlUsername;
    }

    public String getMysqlDatabase() {
        return mysqlDatabase;
    }

    public String getMysqlPassword() {
        return mysqlPassword;
    }

    /**
     * Violation Cache stuff
     */
    public ViolationManager getViolationManager() {
        return violationManager;
    }

    /**
     * The period is violationCaching times 60 seconds and the first run comes after 1 second; each
     * run passes the same value to deleteOldViolations. Returns null when caching is zero or
     * below, which onDisable checks for.
     */
    public ScheduledTask startViolationCacheTask() {
        if (violationCaching > 0) {
              return ProxyServer.getInstance().getScheduler().schedule(this, () -> {
                  violationManager.deleteOldViolations(violationCaching);

                  // Printed to standard output rather than the proxy console, and only when
                  // debugmode is on.
                  if (debugMode) System.out.println(prefix + "§7Cleared Violation Cache");
              }, 1L, violationCaching * 60, TimeUnit.SECONDS);
        }

        return null;
    }

}
