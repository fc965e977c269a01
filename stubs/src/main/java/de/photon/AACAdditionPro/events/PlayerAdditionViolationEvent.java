/*
 * Unlike the real event, extends no Bukkit Event class.
 */
package de.photon.AACAdditionPro.events;

import de.photon.AACAdditionPro.AdditionHackType;

import org.bukkit.entity.Player;

/** Stand-in for AACAdditionPro's violation event. */
public class PlayerAdditionViolationEvent {

    private final Player player;
    private final AdditionHackType additionHackType;

    public PlayerAdditionViolationEvent(Player player, AdditionHackType additionHackType) {
        this.player = player;
        this.additionHackType = additionHackType;
    }

    public Player getPlayer() {
        return player;
    }

    public AdditionHackType getAdditionHackType() {
        return additionHackType;
    }
}
