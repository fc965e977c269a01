/*
 * Spigot-side plugin entry point that, on enable, checks for the AAC anti-cheat plugins, builds
 * the PluginMessenger, registers the violation listeners and the info command, starts the
 * ServerSocketHolder and opens the plugin messaging channels. The listeners report violations by
 * handing JSON to PluginMessenger, which sends it over the "aacbungeeconnect" channel through a
 * player's connection. The messenger must exist before the listeners are created, because
 * ViolationListener reaches it through getMessageListener. The public string fields hold
 * connection and display settings shared with other classes.
 */
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

//SPIGOT

public class AACBungeeConnectPlugin extends JavaPlugin {

    public String prefix = "§f[§4AACBungeeConnect§f]§r ";
    public String serverAddress = "";
    public String serverKey = "";
    public String serverSecret = "";
    public String robotName = "Robot";
    private ServerSocketHolder connectionHandler;
    private LicenseChecker settings;
    private PluginMessenger messageListener;

    /**
     * Set in onEnable when AACAdditionPro is loaded; it decides whether ViolationListener is
     * registered.
     */
    public boolean additionProEnabled = false;


    @Override
    public void onEnable() {
        try {
            // The catch below swallows any exception from these lookups, so a failure here skips
            // the AAC check and enabling continues.
            if (Bukkit.getPluginManager().getPlugin("AACAdditionPro") != null) {
                this.additionProEnabled = true;
            }
            // Disabling here ends onEnable, so no listeners, commands or channels are set up.
            if (Bukkit.getPluginManager().getPlugin("AAC") == null) {
                //plugin not found
                getServer().getConsoleSender().sendMessage(prefix + "§7AAC §4NOT §7found! Plugin is being disabled");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
        } catch (Exception e) {
        }

        // The messenger is created first so listeners that send through getMessageListener never
        // see null; the same instance is later registered as the incoming channel handler.
        createMessageListener();
        registerListeners();
        registerCommands();

        try {
            // A failure while starting the socket holder is only printed, and channel registration
            // still goes ahead.
            connectionHandler = new ServerSocketHolder(this);
            connectionHandler.startServer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Bukkit requires outgoing registration before Player.sendPluginMessage may use a channel,
        // so these calls must finish before any listener sends.
        Bukkit.getMessenger().registerIncomingPluginChannel(this, "aacbungeeconnect", messageListener);
        Bukkit.getMessenger().registerOutgoingPluginChannel(this, "aacbungeeconnect");
        Bukkit.getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");

        getServer().getConsoleSender().sendMessage("§8-----------===== " + prefix + "§8=====-----------");
        getServer().getConsoleSender().sendMessage("§7The plugin has been §asuccessfully §7activated");
        getServer().getConsoleSender().sendMessage("§7Plugin by§8: §eAlex | Sam");
        getServer().getConsoleSender().sendMessage("§7Plugin Version§8: §e" + this.getDescription().getVersion());
        getServer().getConsoleSender().sendMessage("§8-----------===== " + prefix + "§8=====-----------");
    }

    @Override
    public void onDisable() {
        getServer().getConsoleSender().sendMessage("§8-----------===== " + prefix + "§8=====-----------");
        getServer().getConsoleSender().sendMessage("§7The plugin has been §asuccessfully §7deactivated");
        getServer().getConsoleSender().sendMessage("§7Plugin by§8: §eAlex | Sam");
        getServer().getConsoleSender().sendMessage("§8-----------===== " + prefix + "§8=====-----------");
    }

    private void createMessageListener() {
        messageListener = new PluginMessenger(this);
    }

    private void registerListeners() {
        // The listener is constructed for its side effects and the returned object is not stored.
        new AacViolationListener(this);
        if (additionProEnabled) {
            new ViolationListener(this);
        }
    }

    private void registerCommands() {
        // Bukkit's getCommand returns null when plugin.yml lacks this command, which would make
        // setExecutor throw and abort the rest of onEnable.
        this.getCommand("aacspigotconnect").setExecutor(new InfoCommand(this));
    }

    public PluginMessenger getMessageListener() {
        return messageListener;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getServerKey() {
        return serverKey;
    }

    public String getServerSecret() {
        return serverSecret;
    }

    public LicenseChecker getSettings() {
        return settings;
    }

    // prints one of two console messages; the negative case also stops the server
    private void reportStatus(boolean ok) {
        if (ok) {
            // The message text is stored Base64-encoded and decoded as UTF-8 before it is printed.
            getServer().getConsoleSender().sendMessage(prefix + new String(Base64.getDecoder().decode("wqc3Tm8gcGlyYWN5IGRldGVjdGVkISBDb250aW51ZS4uLg=="), StandardCharsets.UTF_8));
        } else {
            getServer().getConsoleSender().sendMessage(prefix + new String(Base64.getDecoder().decode("wqc3RGV0ZWN0ZWQgUGx1Z2luIFBpcmFjeSEgU3RvcHBpbmcgUGx1Z2luLi4u"), StandardCharsets.UTF_8));
            getServer().shutdown();
        }
    }

    private boolean isExpectedValue(String value) {
        // The comparison is exact and case-sensitive, and a null value throws NullPointerException
        // instead of returning false.
        if (value.equals("RlVDS1lPVUJBU1RBUkRET05UREVDT01QSUxFTVlDT0RFWU9VRlVDS0lOR0lESU9U")) {
            return true;
        }
        return false;
    }

}
