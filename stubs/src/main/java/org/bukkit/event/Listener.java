package org.bukkit.event;

/** Stand-in for the game server's listener mark. */
public interface Listener {
}
