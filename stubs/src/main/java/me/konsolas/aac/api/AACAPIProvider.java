package me.konsolas.aac.api;

/** Stand-in for the anti-cheat's API access, which no registry serves. */
public class AACAPIProvider {

    private static final AACAPI API = new AACAPI();

    public static AACAPI getAPI() {
        return API;
    }
}
