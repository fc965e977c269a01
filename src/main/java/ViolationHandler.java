/*
 * Proxy-side handling of anti-cheat violations that backend servers report, either as
 * ViolationRecord objects or as split "aac" message parts. Each report is processed on a
 * BungeeCord async task. When the player's ping is below plugin.maxPing and the TPS is above
 * plugin.minTps, the per-hack-type thresholds in vlBroadcast and vlKick decide whether staff get a
 * clickable alert and whether the kick action runs. Alerts and kicks are throttled per player
 * through the shared sets alertCooldownUuids and kickedUuids, and scheduled tasks later remove
 * those entries.
 */
import java.text.DecimalFormat;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

public class ViolationHandler {

    private BungeeConnectPlugin plugin;

    public ViolationHandler(BungeeConnectPlugin plugin) {
        this.plugin = plugin;
    }

    public void handleViolation(Server server, ViolationRecord record) {

        // Everything runs async; any exception, including a null player who already left, is
        // printed below.
        ProxyServer.getInstance().getScheduler().runAsync(plugin, () -> {

            UUID recordId = record.getId();
            UUID playerUuid = record.getPlayerUuid();
            String hackType = record.getHackType();
            Integer vl = record.getVl();
            Double tps = record.getTps();
            Integer ping = record.getPing();
            DecimalFormat df = new DecimalFormat("####0.00");

            ProxiedPlayer player = ProxyServer.getInstance().getPlayer(playerUuid);

            try {

                if (plugin.debugMode) {
                    ProxyServer.getInstance().getConsole().sendMessage(plugin.prefix + "§7Checking if violation needs to be sent to staff");
                }

                // The ping is the player's live proxy ping, while tps comes from the record. For
                // example, with maxPing 300 and minTps 18, a player at 120 ms on a 19.5 TPS server
                // passes, but a reading of 17.9 TPS skips logging and all actions.
                if (player.getPing() < plugin.maxPing && tps > plugin.minTps) {
                    // Only violations that pass the ping and TPS filter are logged, and logging
                    // happens before the alert and kick checks, whatever their outcome.
                    plugin.getViolationManager().logViolation(recordId, player, hackType, vl, tps);
                    // A hack type missing from the map gets -1, which the second condition rules
                    // out, since every vl would otherwise satisfy vl >= -1. For example, if
                    // vlBroadcast holds 10 for the type, vl 12 alerts and vl 9 does not.
                    if (vl >= getAlertThreshold(hackType) && getAlertThreshold(hackType) != -1) {
                        sendStaffAlert(server.getInfo().getName(), player, getHackTypeName(hackType), vl, ping, df.format(tps));
                    }
                    // The kick is checked separately from the alert, so one violation can both
                    // alert staff and kick the player.
                    if (vl >= getKickThreshold(hackType) && getKickThreshold(hackType) != -1) {
                        kickPlayer(server.getInfo().getName(), player, getHackTypeName(hackType), vl, ping, df.format(tps));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        });

    }

    /**
     * messageRaw is read as ["aac", playerName, hackType, vl, tps], and any other first element is
     * ignored. The parsing happens outside the try, so a short array or a non-numeric vl throws on
     * the async task and is not printed here.
     */
    public void handleRemoteViolation(Server server, String[] messageRaw) {
        ProxyServer.getInstance().getScheduler().runAsync(plugin, () -> {
            if (messageRaw[0].equals("aac")) {
                String playerName = messageRaw[1];
                String hackType = messageRaw[2];
                Integer vl = Integer.valueOf(messageRaw[3]);
                String tps = messageRaw[4];

                ProxiedPlayer player = ProxyServer.getInstance().getPlayer(playerName);

                try {

                    if (plugin.debugMode) {
                        ProxyServer.getInstance().getConsole().sendMessage(plugin.prefix + "§7Checking if violation needs to be sent to staff");
                    }

                    // TPS arrives as text that may use a comma as decimal separator, so "19,85" is
                    // compared as 19.85, while the original string is passed on for display.
                    // Unlike handleViolation, this path logs nothing and uses the live proxy ping
                    // for both the filter and the message.
                    if (player.getPing() < plugin.maxPing && Double.valueOf(tps.replace(",", ".")) > plugin.minTps) {
                        if (vl >= getAlertThreshold(hackType) && getAlertThreshold(hackType) != -1) {
                            sendStaffAlert(server.getInfo().getName(), player, getHackTypeName(hackType), vl, player.getPing(), tps);
                        }
                        if (vl >= getKickThreshold(hackType) && getKickThreshold(hackType) != -1) {
                            kickPlayer(server.getInfo().getName(), player, getHackTypeName(hackType), vl, player.getPing(), tps);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private int getAlertThreshold(String hackType) {
        // A missing type maps to -1, the value the callers treat as "no threshold".
        return plugin.vlBroadcast.getOrDefault(hackType, -1);
    }

    private int getKickThreshold(String hackType) {
        return plugin.vlKick.getOrDefault(hackType, -1);
    }

    private String getHackTypeName(String hackType) {
        // A type with no display name shows as "Unknown" instead of failing.
        return plugin.vlDisplay.getOrDefault(hackType, "Unknown");
    }

    private void sendStaffAlert(String server, ProxiedPlayer suspect, String hackTypeDisplay, Integer vl, Integer ping, String tps) {

        if (plugin.debugMode) {
            ProxyServer.getInstance().getConsole().sendMessage(plugin.prefix + "§7Sending Violation to staff");
        }
        // alertCooldownUuids throttles alerts per player; a repeat within the cooldown is dropped.
        if (plugin.alertCooldownUuids.contains(suspect.getUniqueId())) return;
        plugin.alertCooldownUuids.add(suspect.getUniqueId());

        TextComponent messageToSend = new TextComponent();

        // Each placeholder is swapped in turn with String.replace, so every occurrence of it in
        // the configured text is substituted.
        messageToSend.setText(plugin.notificationMessage.replace("%PREFIX%", plugin.messagePrefix).replace("%SERVERNAME%", server).replace("%PLAYERNAME%", suspect.getName()).replace("%HACKTYPE%", hackTypeDisplay).replace("%VL%", vl.toString()).replace("%PING%", ping.toString()).replace("%TPS%", tps));
        // Clicking runs the proxy goto command with the suspect's server name, and GotoCommand
        // uses that name to connect the staff member there.
        messageToSend.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/aacbungeeconnectgoto " + server));
        messageToSend.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(plugin.hoverMessage.replace("%PLAYER%", suspect.getName())).create()));
        for (UUID uuid : plugin.notifiedStaff) {
            // getPlayer returns null for anyone offline, who is skipped.
            ProxiedPlayer staff = ProxyServer.getInstance().getPlayer(uuid);
            if (staff != null) staff.sendMessage(messageToSend);
        }

        // Removing the UUID after plugin.cooldown seconds allows alerts for this player again.
        // With a cooldown of 30, a second violation 10 s later sends nothing, and one 31 s later
        // alerts again.
        ProxyServer.getInstance().getScheduler().schedule(plugin, () -> plugin.alertCooldownUuids.remove(suspect.getUniqueId()), plugin.cooldown, TimeUnit.SECONDS);

    }

    private void kickPlayer(String server, ProxiedPlayer suspect, String hackTypeDisplay, Integer vl, Integer ping, String tps) {

        if (plugin.debugMode) {
            ProxyServer.getInstance().getConsole().sendMessage(plugin.prefix + "§7Checking if player got already kicked");
        }

        // A player who was just kicked is not acted on again for two seconds, until the scheduled
        // removal below clears the UUID.
        if (plugin.kickedUuids.contains(suspect.getUniqueId())) return;
        plugin.kickedUuids.add(suspect.getUniqueId());
        ProxyServer.getInstance().getScheduler().schedule(plugin, () -> plugin.kickedUuids.remove(suspect.getUniqueId()), 2L, TimeUnit.SECONDS);

        if (plugin.debugMode) {
            ProxyServer.getInstance().getConsole().sendMessage(plugin.prefix + "§7Checking kick action");
        }

        // kickAction picks the mode: "AACBC" disconnects with the configured message and notifies
        // staff, "NONE" does nothing, and any other value is run as a console command template.
        if (plugin.kickAction.equals("AACBC")) {

            if (plugin.debugMode) {
                ProxyServer.getInstance().getConsole().sendMessage(plugin.prefix + "§7Using own kick system");
            }

            String msg = plugin.kickNotification.replace("%PREFIX%", plugin.messagePrefix).replace("%SERVERNAME%", server).replace("%PLAYERNAME%", suspect.getName()).replace("%HACKTYPE%", hackTypeDisplay).replace("%VL%", vl.toString()).replace("%PING%", ping.toString()).replace("%TPS%", tps);
            suspect.disconnect(plugin.kickMessage.replace("%PREFIX%", plugin.messagePrefix).replace("%SERVERNAME%", server).replace("%PLAYERNAME%", suspect.getName()).replace("%HACKTYPE%", hackTypeDisplay).replace("%VL%", vl.toString()).replace("%PING%", ping.toString()).replace("%TPS%", tps));
            for (UUID uuid : plugin.notifiedStaff) {
                ProxiedPlayer staff = ProxyServer.getInstance().getPlayer(uuid);
                if (staff != null) staff.sendMessage(msg);
            }

        } else if (plugin.kickAction.equals("NONE")) {

            if (plugin.debugMode) {
                ProxyServer.getInstance().getConsole().sendMessage(plugin.prefix + "§7Ignoring kick because config set to NONE");
            }

        } else {

            if (plugin.debugMode) {
                ProxyServer.getInstance().getConsole().sendMessage(plugin.prefix + "§7Using custom kick command");
            }

            // Only %PLAYER%, %HACKTYPE% and %VL% are substituted in custom commands. For example,
            // "kick %PLAYER% %HACKTYPE%" for player p1 and display name Speed becomes "kick p1
            // Speed".
            ProxyServer.getInstance().getPluginManager().dispatchCommand(ProxyServer.getInstance().getConsole(), plugin.kickAction.replace("%PLAYER%", suspect.getName()).replace("%HACKTYPE%", hackTypeDisplay).replace("%VL%", vl.toString()));

        }

    }
}
