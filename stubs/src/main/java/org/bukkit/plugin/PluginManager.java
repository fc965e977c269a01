package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Stand-in for the game server's plug-in manager: plug-ins by name, and events to listeners. */
public class PluginManager {

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Collection<Plugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    public void enablePlugin(Plugin plugin) {
        plugins.put(plugin.getDescription().getName(), plugin);
        plugin.enabled = true;
        // onEnable runs again for a plug-in that is already enabled, which Bukkit skips.
        plugin.onEnable();
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin.enabled) {
            plugin.enabled = false;
            plugin.onDisable();
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    /** Hands the event to every registered handler that takes its type. */
    public void callEvent(Object event) throws ReflectiveOperationException {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                // A handler's exception comes out here as InvocationTargetException and stops the
                // loop; Bukkit logs it and goes on to the other handlers.
                handler.getValue().invoke(handler.getKey(), event);
            }
        }
    }
}
