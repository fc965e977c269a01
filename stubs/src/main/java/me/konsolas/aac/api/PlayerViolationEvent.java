/*
 * Lacks the real event's Bukkit Event superclass.
 */
package me.konsolas.aac.api;

import org.bukkit.entity.Player;

/** Stand-in for the anti-cheat's violation event. */
public class PlayerViolationEvent {

    private final Player player;
    private final HackType hackType;

    public PlayerViolationEvent(Player player, HackType hackType) {
        this.player = player;
        this.hackType = hackType;
    }

    public Player getPlayer() {
        return player;
    }

    public HackType getHackType() {
        return hackType;
    }
}
