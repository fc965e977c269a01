package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the game server, which can't be had here: it loads a plug-in jar as the game server
 * does (plugin.yml's main class, through the plug-in's own class loader), with a stand-in
 * anti-cheat plug-in named AAC (and AACAdditionPro when asked), and hands console lines to the
 * commands they name. It does the host's part and no more.
 */
public class Server {

    private final String serverName;
    public double tps = 20.0;
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final PluginManager pluginManager = new PluginManager();
    private final Messenger messenger = new Messenger();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public Server(String serverName, String... antiCheats) {
        this.serverName = serverName;
        // Each new Server replaces the one Bukkit answers for, where Bukkit's own setServer throws
        // once a server is set.
        Bukkit.setServer(this);
        for (String name : antiCheats) {
            Plugin antiCheat = new Plugin();
            antiCheat.init(this, new PluginDescriptionFile(Map.of("name", name)));
            pluginManager.enablePlugin(antiCheat);
        }
    }

    public String getServerName() {
        return serverName;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public void shutdown() {
        pluginManager.getPlugins().forEach(pluginManager::disablePlugin);
    }

    public JavaPlugin loadPlugin(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            PluginDescriptionFile description = new PluginDescriptionFile(new Yaml().load(in));
            // Server and description come through init after the constructor returns, so a plug-in
            // that asks for them in its constructor gets null; Bukkit's JavaPlugin has them during
            // construction.
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(this, description);
            pluginManager.enablePlugin(plugin);
            return plugin;
        }
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] split = commandLine.trim().split(" +");
        for (Plugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin instanceof JavaPlugin ? ((JavaPlugin) plugin).getCommand(split[0]) : null;
            if (command != null) {
                return command.execute(sender, split[0], Arrays.copyOfRange(split, 1, split.length));
            }
        }
        sender.sendMessage("Unknown command: " + split[0]);
        return false;
    }

    /** Usage: Server PLUGIN_JAR [AACAdditionPro]; console commands come from standard input. */
    public static void main(String[] args) throws Exception {
        List<String> antiCheats = new ArrayList<>(List.of("AAC"));
        antiCheats.addAll(Arrays.asList(args).subList(1, args.length));
        Server server = new Server("server", antiCheats.toArray(new String[0]));
        server.loadPlugin(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                server.dispatchCommand(server.getConsoleSender(), line);
            }
        }
        server.shutdown();
    }
}
