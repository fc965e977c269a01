package me.konsolas.aac.api;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Stand-in for the anti-cheat's API: keeps violation levels per player and hack type, reads the
 * ping from the player and the TPS from the server.
 */
public class AACAPI {

    private final Map<String, Integer> levels = new HashMap<>();

    public int getViolationLevel(Player player, HackType hackType) {
        return levels.getOrDefault(player.getUniqueId() + hackType.name(), 0);
    }

    public int getPing(Player player) {
        return player.ping;
    }

    public double getTPS() {
        return Bukkit.getServer().tps;
    }

    /** A failed check: raises the player's level, then calls PlayerViolationEvent on the server. */
    public void flag(Player player, HackType hackType, int amount) throws ReflectiveOperationException {
        levels.merge(player.getUniqueId() + hackType.name(), amount, Integer::sum);
        Bukkit.getPluginManager().callEvent(new PlayerViolationEvent(player, hackType));
    }
}
