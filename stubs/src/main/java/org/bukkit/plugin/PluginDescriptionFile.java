package org.bukkit.plugin;

import java.util.Map;
import java.util.Set;

/** Stand-in for the game server's reading of plugin.yml. */
public class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        return (String) yaml.get("name");
    }

    public String getMain() {
        return (String) yaml.get("main");
    }

    /**
     * A missing version gives "null" here; Bukkit refuses a plugin.yml without one.
     */
    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    @SuppressWarnings("unchecked")
    public Set<String> getCommands() {
        return ((Map<String, Object>) yaml.getOrDefault("commands", Map.of())).keySet();
    }
}
