/*
 * Owns the single MySQL connection used for all account and violation storage; the constructor
 * opens it and then creates the tables. Accounts map a player UUID to the last seen name and a
 * notifications flag. The violations table stores one row per reported violation, with server,
 * hack type, VL, ping, TPS and two time columns. SQL errors are caught inside the methods and
 * printed. The methods then fall back to false, an empty list, null or a random UUID instead of
 * throwing to callers. Lookups by name go through the accounts table to reach the UUID that keys
 * violation rows.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ViolationManager {

    private BungeeConnectPlugin plugin;
    /**
     * Null when connect failed; isConnected reports exactly that.
     */
    private Connection connection;

    public ViolationManager(BungeeConnectPlugin plugin) {
        this.plugin = plugin;
        // Tables are created right after connecting, so later queries can rely on both tables
        // existing.
        this.connection = connect();
        createTables();
    }

    private Connection connect() {
        Connection connection = null;
        try {
            // autoReconnect=true asks the MySQL driver to reopen the link after it drops, which
            // matters because every method reuses this single connection.
            connection = DriverManager.getConnection("jdbc:mysql://" + plugin.getMysqlHost() + ":" + plugin.getMysqlPort() + "/" + plugin.getMysqlDatabase() + "?autoReconnect=true", plugin.getMysqlUsername(), plugin.getMysqlPassword());
            ProxyServer.getInstance().getConsole().sendMessage(plugin.prefix + "§7MySQL §asuccessfully §7connected to the database");
            return connection;
        } catch (Exception e) {
            ProxyServer.getInstance().getConsole().sendMessage(plugin.prefix + "§cCould not connect to MySQL! Plugin doesn't work! Please PM ExampleDev with the following StackTrace on the SpigotForums, if you belive this is a plugin error!");
            ProxyServer.getInstance().getConsole().sendMessage(plugin.prefix + "§7================================§8[§4COPY STACK TRACE FROM HERE§8]§7================================");
            e.printStackTrace();
            ProxyServer.getInstance().getConsole().sendMessage(plugin.prefix + "§7================================§8[§4COPY STACK TRACE UP TO HERE§8]§7================================");
        }
        // Reached only after a failure, when connection is still null.
        return connection;
    }

    public void disconnect() {
        try {
            connection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        // Only tells whether connect succeeded; a connection that has since been closed still
        // counts as connected.
        return connection != null;
    }

    public void createTables() {
        try {
            // Account rows have their own random id as primary key and uuid is not declared
            // unique, so registerPlayer's select-before-insert is what keeps one row per player.
            connection.createStatement().executeUpdate("CREATE TABLE IF NOT EXISTS aacbungeeconnect_accounts(id VARCHAR(36) NOT NULL PRIMARY KEY, uuid VARCHAR(36), name VARCHAR(16), notifications BOOLEAN)");
            // timestring holds the readable date and timemillis holds the epoch milliseconds, both
            // as written by logViolation.
            connection.createStatement().executeUpdate("CREATE TABLE IF NOT EXISTS aacbungeeconnect_violations(id VARCHAR(36) NOT NULL PRIMARY KEY, uuid VARCHAR(36), server TEXT, hacktype TEXT, vl INT, ping INT, tps DOUBLE, timestring TEXT, timemillis TEXT)");
        } catch (Exception e) {
            ProxyServer.getInstance().getConsole().sendMessage(plugin.prefix + "§cCould not create the MySQL Table! Plugin doesn't work! Please PM ExampleDev with the following StackTrace on the SpigotForums, if you belive this is a plugin error!");
            ProxyServer.getInstance().getConsole().sendMessage(plugin.prefix + "§7================================§8[§4COPY STACK TRACE FROM HERE§8]§7================================");
            e.printStackTrace();
            ProxyServer.getInstance().getConsole().sendMessage(plugin.prefix + "§7================================§8[§4COPY STACK TRACE UP TO HERE§8]§7================================");
        }
    }

    public void runUpdate(String update) {
        try (PreparedStatement statement = connection.prepareStatement(update)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The statement is not closed here so that the returned ResultSet stays usable; the caller
     * must close it, and gets null when the query fails.
     */
    public ResultSet runQuery(String query) {
        try {
            return connection.prepareStatement(query).executeQuery();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void registerPlayer(ProxiedPlayer player, boolean notifications) {
        try (PreparedStatement query = connection.prepareStatement("SELECT uuid FROM aacbungeeconnect_accounts WHERE uuid = ?")) {
            query.setString(1, player.getUniqueId().toString());
            ResultSet resultSet = query.executeQuery();
            // An account is inserted only when none exists for this UUID, so the notifications
            // argument sets the flag at first login only; later logins keep whatever
            // setNotifications stored.
            if (!resultSet.next()) {
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO aacbungeeconnect_accounts (id, uuid, name, notifications) VALUES (?, ?, ?, ?)")) {
                    insert.setString(1, UUID.randomUUID().toString());
                    insert.setString(2, player.getUniqueId().toString());
                    insert.setString(3, player.getName());
                    insert.setBoolean(4, notifications);
                    insert.executeUpdate();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * True when at least one account row carries this name as stored; also false on an SQL error.
     */
    public boolean hasAccount(String name) {
        try (PreparedStatement statement = connection.prepareStatement("SELECT id FROM aacbungeeconnect_accounts WHERE name = ?")) {
            statement.setString(1, name);
            return statement.executeQuery().next();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public UUID getUuidByName(String name) {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM aacbungeeconnect_accounts WHERE name = ?")) {
            statement.setString(1, name);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return UUID.fromString(resultSet.getString("uuid"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // With no matching row, a new random UUID comes back instead of null, so getViolations on
        // it finds nothing rather than failing.
        return UUID.randomUUID();
    }

    /**
     * The time is stored twice: as dd.MM.yyyy HH:mm:ss text for display and as epoch milliseconds
     * for the age filters. The server name and ping come from the player's current proxy
     * connection, not from the arguments.
     */
    public void logViolation(UUID uuid, ProxiedPlayer player, String hackType, Integer vl, Double tps) {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String timeString = format.format(date);
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO aacbungeeconnect_violations (id, uuid, server, hacktype, vl, ping, tps, timestring, timemillis) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, UUID.randomUUID().toString());
            statement.setString(2, player.getUniqueId().toString());
            statement.setString(3, player.getServer().getInfo().getName());
            statement.setString(4, hackType);
            statement.setObject(5, vl);
            statement.setInt(6, player.getPing());
            statement.setObject(7, tps);
            statement.setString(8, timeString);
            statement.setString(9, String.valueOf(System.currentTimeMillis()));
            statement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<ViolationRecord> getViolations(UUID owner) {
        // Example: a violationCaching of 30 gives 1,800,000 ms, so at now = 10,000,000 only rows
        // with timemillis above 8,200,000 are returned.
        long cachingInMillis = plugin.violationCaching * 60000;
        long allowedTimeRange = System.currentTimeMillis() - cachingInMillis;
        ArrayList<ViolationRecord> violationRecords = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM aacbungeeconnect_violations WHERE uuid = ? AND timemillis > ?")) {
            statement.setString(1, owner.toString());
            statement.setLong(2, allowedTimeRange);
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                // Each row becomes a ViolationRecord in the order the database returns it; no
                // ORDER BY is given.
                ViolationRecord violationRecord = new ViolationRecord(UUID.fromString(resultSet.getString("id")),
                        UUID.fromString(resultSet.getString("uuid")),
                        resultSet.getString("server"),
                        resultSet.getString("hacktype"),
                        resultSet.getInt("vl"),
                        resultSet.getInt("ping"),
                        resultSet.getDouble("tps"),
                        resultSet.getString("timestring"),
                        resultSet.getLong("timemillis"));
                violationRecords.add(violationRecord);
            }
        }catch (SQLException e) {
            e.printStackTrace();
        }

        return violationRecords;
    }

    public void updatePlayerName(ProxiedPlayer player) {
        try (PreparedStatement query = connection.prepareStatement("SELECT * FROM aacbungeeconnect_accounts WHERE uuid = ?")) {
            query.setString(1, player.getUniqueId().toString());
            ResultSet resultSet = query.executeQuery();
            // The stored name is rewritten only when it differs from the current one, so a renamed
            // player can be found by hasAccount and getUuidByName under the new name.
            while (resultSet.next()) {
                if (!resultSet.getString("name").equals(player.getName())) {
                    try (PreparedStatement update = connection.prepareStatement("UPDATE aacbungeeconnect_accounts SET name = ? WHERE uuid = ?")) {
                        update.setString(1, player.getName());
                        update.setString(2, player.getUniqueId().toString());
                        update.executeUpdate();
                    }
                }
            }
        }catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates an existing account only; with no row for the UUID, nothing is written and no error
     * is raised.
     */
    public void setNotifications(UUID uuid, boolean notifications) {
        try {
            PreparedStatement statement = connection.prepareStatement("UPDATE aacbungeeconnect_accounts SET notifications = ? WHERE uuid = ?");
            statement.setBoolean(1, notifications);
            statement.setString(2, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Boolean getNotifications(UUID uuid) {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM aacbungeeconnect_accounts WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getBoolean("notifications");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // false also covers a missing account and an SQL error, so callers cannot tell these apart
        // from a disabled flag.
        return false;
    }

    public void deleteOldViolations(int minutes) {
        // Example: minutes = 60 gives 3,600,000 ms, and every row whose timemillis is below now
        // minus that is deleted.
        long cachingInMillis = minutes * 60000;
        long allowedTimeRange = System.currentTimeMillis() - cachingInMillis;
        plugin.getViolationManager().runUpdate("DELETE FROM aacbungeeconnect_violations WHERE timemillis < " + allowedTimeRange);
    }
}
