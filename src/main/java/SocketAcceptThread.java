/**
 * Thread subclass that holds the plugin reference, whose start only delegates to Thread.start;
 * ServerSocketHolder.startServer creates and starts it.
 */
public class SocketAcceptThread extends Thread {
    private AACBungeeConnectPlugin plugin;

    public SocketAcceptThread(AACBungeeConnectPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public synchronized void start() {
        super.start();
    }
}
