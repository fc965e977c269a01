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
    public void execute(CommandSender ics, String[] args) {

        if (ics instanceof ProxiedPlayer) {

            ProxiedPlayer p = (ProxiedPlayer) ics;

            // Exactly one argument, the target server name, is required, matching the alert's
            // click command.
            if (p.hasPermission("aacbungeeconnect.notify") && args.length == 1) {
                try {
                    String sName = args[0];
                    // Unknown server names give null server info; any resulting exception is
                    // ignored.
                    p.connect(ProxyServer.getInstance().getServerInfo(sName));
                } catch (Exception ignored) {

                }
            }

        }

    }
}
