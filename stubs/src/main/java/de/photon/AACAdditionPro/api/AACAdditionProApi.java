package de.photon.AACAdditionPro.api;

import de.photon.AACAdditionPro.AdditionHackType;
import de.photon.AACAdditionPro.events.PlayerAdditionViolationEvent;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Stand-in for AACAdditionPro's API: keeps violation levels per player and hack type. */
public class AACAdditionProApi {

    private static final Map<String, Integer> LEVELS = new HashMap<>();

    public static int getVL(Player player, AdditionHackType hackType) {
        return LEVELS.getOrDefault(player.getUniqueId() + hackType.name(), 0);
    }

    /** A failed check: raises the player's level, then calls PlayerAdditionViolationEvent. */
    public static void flag(Player player, AdditionHackType hackType, int amount) throws ReflectiveOperationException {
        LEVELS.merge(player.getUniqueId() + hackType.name(), amount, Integer::sum);
        Bukkit.getPluginManager().callEvent(new PlayerAdditionViolationEvent(player, hackType));
    }
}
