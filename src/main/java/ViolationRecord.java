/*
 * Holds one reported violation under its own UUID: the player, server, check type, violation
 * level, ping, TPS, a time string and a millisecond timestamp. toJson writes every field under a
 * fixed key and the JsonObject constructor reads the same keys back, so a record survives a round
 * trip through JSON.
 */
import com.google.gson.JsonObject;

import java.util.UUID;

public class ViolationRecord {

    private UUID id;
    private UUID playerUuid;
    private String server;
    private String hackType;
    private Integer vl;
    private Integer ping;
    private Double tps;
    private String time;
    private Long millitime;

    // These keys are used to serialize this instance to a json object and to read it back
    private String idKey = "id";
    private String uuidKey = "uuid";
    private String serverKey = "server";
    private String hackTypeKey = "hacktype";
    private String vlKey = "vl";
    private String pingKey = "ping";
    private String tpsKey = "tps";
    private String timeKey = "time";
    private String millitimeKey = "millitime";

    public ViolationRecord(UUID id, UUID playerUuid, String server, String hackType, Integer vl, Integer ping, Double tps, String time, Long millitime) {
        this.id = id;
        this.playerUuid = playerUuid;
        this.server = server;
        this.hackType = hackType;
        this.vl = vl;
        this.ping = ping;
        this.tps = tps;
        this.time = time;
        this.millitime = millitime;
    }

    /**
     * Every value is read with getAsString and then parsed, so JSON numbers and numeric strings
     * both work, e.g. vl 12 reads as "12" and parses to 12. A missing key makes get return null
     * and throws NullPointerException; an unparsable value throws NumberFormatException, or
     * IllegalArgumentException for the UUIDs.
     */
    public ViolationRecord(JsonObject object) {
        this.id = UUID.fromString(object.get(idKey).getAsString());
        this.playerUuid = UUID.fromString(object.get(uuidKey).getAsString());
        this.server = object.get(serverKey).getAsString();
        this.hackType = object.get(hackTypeKey).getAsString();
        this.vl = Integer.valueOf(object.get(vlKey).getAsString());
        this.ping = Integer.valueOf(object.get(pingKey).getAsString());
        this.tps = Double.valueOf(object.get(tpsKey).getAsString());
        this.time = object.get(timeKey).getAsString();
        this.millitime = Long.valueOf(object.get(millitimeKey).getAsString());
    }

    /**
     * A null id or playerUuid throws on toString; the exception is printed and an empty JsonObject
     * is returned, which the JSON constructor cannot read back.
     */
    public JsonObject toJson() {
        try {
            JsonObject object = new JsonObject();
            object.addProperty(idKey, id.toString());
            object.addProperty(uuidKey, playerUuid.toString());
            object.addProperty(serverKey, server);
            object.addProperty(hackTypeKey, hackType);
            object.addProperty(vlKey, vl);
            object.addProperty(pingKey, ping);
            object.addProperty(tpsKey, tps);
            object.addProperty(timeKey, time);
            object.addProperty(millitimeKey, millitime);
            return object;
        } catch (Exception e) {
            e.printStackTrace();
            return new JsonObject();
        }
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public void setPlayerUuid(UUID playerUuid) {
        this.playerUuid = playerUuid;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getHackType() {
        return hackType;
    }

    public void setHackType(String hackType) {
        this.hackType = hackType;
    }

    public Integer getVl() {
        return vl;
    }

    public void setVl(Integer vl) {
        this.vl = vl;
    }

    public Integer getPing() {
        return ping;
    }

    public void setPing(Integer ping) {
        this.ping = ping;
    }

    public Double getTps() {
        return tps;
    }

    public void setTps(Double tps) {
        this.tps = tps;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Long getMillitime() {
        return millitime;
    }

    public void setMillitime(Long millitime) {
        this.millitime = millitime;
    }
}
