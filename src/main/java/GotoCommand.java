/*
 * BungeeCord proxy command that moves the player who runs it to the server named by its single
 * argument; ViolationHandler uses it as the click target of staff alerts.
 */
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class GotoCommand extends Command {
    private BungeeConnectPlugin plugin;

    public GotoCommand(String name, BungeeConnectPlugin plugin) {
        super(name);
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {

        if (sender instanceof ProxiedPlayer) {

            ProxiedPlayer player = (ProxiedPlayer) sender;

            // It reuses the notify permission, so only staff who receive alerts can follow the
            // link; console senders and wrong argument counts are ignored without a message.
            if (player.hasPermission("aacbungeeconnect.notify") && args.length == 1) {
                try {
                    // An unknown name gives no server info, and any exception from the connect is
                    // swallowed.
                    player.connect(ProxyServer.getInstance().getServerInfo(args[0]));
                } catch (Exception ignored) {

                }
            }

        }

    }
}
