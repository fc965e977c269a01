package me.konsolas.aac.api;

/** Stand-in for the anti-cheat's hack types. */
public enum HackType {
    SPEED("Speed"), FLY("Fly");

    private final String name;

    HackType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
