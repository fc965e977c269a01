package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/**
 * Stand-in for the proxy program, which can't be had here: it loads the plug-in jars of a folder
 * with the API's own PluginManager, as the proxy does, hands console lines to the commands they
 * name, and lets players join and leave, backend servers send plugin messages, and stop() stop
 * it. It does the host's part and no more.
 */
public class ProxyHost extends ProxyServer {

    private final File pluginsFolder;
    private final Logger logger = Logger.getLogger("Proxy");
    private final PluginManager pluginManager;
    private final Scheduler scheduler = new Scheduler();
    public final Peer console = new Peer("CONSOLE", null, null, CommandSender.class);
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<UUID, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    public volatile boolean stopped;

    public ProxyHost(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
    }

    /** Detects and loads the plug-in jars of the plugins folder, as the proxy does before enabling them. */
    public void loadPlugins() {
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
    }

    public Peer addServer(String name) {
        Peer backend = new Peer(name, null, Set.of(), Server.class, ServerInfo.class);
        servers.put(name, backend.as(ServerInfo.class));
        return backend;
    }

    /** A player with these permissions logs in to the given backend server. */
    public Peer join(String name, UUID uniqueId, int ping, String server, String... permissions) {
        Peer player = new Peer(name, uniqueId, Set.of(permissions), ProxiedPlayer.class);
        player.ping = ping;
        player.server = servers.get(server);
        players.put(uniqueId, player.as(ProxiedPlayer.class));
        // Only PostLoginEvent fires, with the player already on the backend server and a
        // completion callback that does nothing; the proxy also fires login and server connect
        // events.
        pluginManager.callEvent(new PostLoginEvent(player.as(ProxiedPlayer.class), (ServerInfo) player.server, (event, error) -> { }));
        return player;
    }

    public void leave(Peer player) {
        // Listeners hear of the leave after the player is gone from getPlayer and getPlayers,
        // while the proxy fires the event first.
        players.remove(player.uniqueId);
        pluginManager.callEvent(new PlayerDisconnectEvent(player.as(ProxiedPlayer.class)));
    }

    /** A plugin message that comes in from sender, bound for receiver. */
    public void pluginMessage(Peer sender, Peer receiver, String tag, byte[] data) {
        // Nothing reaches receiver, cancelled or not; the proxy passes an uncancelled message on.
        pluginManager.callEvent(new PluginMessageEvent(sender.as(Connection.class), receiver.as(Connection.class), tag, data));
    }

    @Override
    public void stop() {
        stop("Proxy stopped");
    }

    /** Disables every plug-in, cancels its tasks and drops its listeners and commands. */
    @Override
    public synchronized void stop(String reason) {
        if (stopped) {
            return;
        }
        stopped = true;
        // The reason goes only to the log and players stay connected; the proxy disconnects every
        // player with it.
        logger.info(reason);
        for (Plugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Exception disabling plugin " + plugin.getDescription().getName(), t);
            }
            scheduler.cancel(plugin);
            pluginManager.unregisterListeners(plugin);
            pluginManager.unregisterCommands(plugin);
        }
    }

    @Override public String getName() { return "Proxy"; }
    @Override public String getVersion() { return "stand-in"; }
    /**
     * Gives the key back unformatted, where the proxy looks up its message and fills in args.
     */
    @Override public String getTranslation(String name, Object... args) { return name; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return players.get(uuid); }
    @Override public Map<String, ServerInfo> getServers() { return servers; }
    @Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { }
    @Override public void registerChannel(String channel) { channels.add(channel); }
    @Override public void unregisterChannel(String channel) { channels.remove(channel); }
    @Override public Collection<String> getChannels() { return channels; }
    @Override public String getGameVersion() { return ""; }
    @Override public int getProtocolVersion() { return 0; }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
    @Override public CommandSender getConsole() { return console.as(CommandSender.class); }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    @Override public Scheduler getScheduler() { return scheduler; }
    @Override public int getOnlineCount() { return players.size(); }
    /**
     * Broadcasts go nowhere, not even to the console.
     */
    @Override public void broadcast(String message) { }
    @Override public void broadcast(BaseComponent... message) { }
    @Override public void broadcast(BaseComponent message) { }
    @Override public Collection<String> getDisabledCommands() { return Set.of(); }
    /**
     * A fresh object each call, whose settings answer false, zero or null.
     */
    @Override public ProxyConfig getConfig() { return new Peer("config", null, null, ProxyConfig.class).as(ProxyConfig.class); }
    /**
     * These answer null, where the proxy hands back an object.
     */
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { return null; }
    @Override public Title createTitle() { return null; }
    @Override public Unsafe unsafe() { return null; }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Usage: ProxyHost [PLUGINS_FOLDER]; console commands come from standard input. */
    public static void main(String[] args) throws Exception {
        ProxyHost proxy = new ProxyHost(new File(args.length > 0 ? args[0] : "plugins"));
        proxy.loadPlugins();
        proxy.pluginManager.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !proxy.stopped && (line = in.readLine()) != null; ) {
            proxy.pluginManager.dispatchCommand(proxy.getConsole(), line);
        }
        proxy.stop();
    }
}
