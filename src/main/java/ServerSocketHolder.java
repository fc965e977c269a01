/*
 * Opens a listening ServerSocket on a fixed port and then starts a SocketAcceptThread; the socket
 * is kept in a public field and is also returned by getServerSocket.
 */
import java.io.IOException;
import java.net.ServerSocket;

public class ServerSocketHolder {

    private AACBungeeConnectPlugin plugin;
    public ServerSocket serverSocket = null;

    public ServerSocketHolder(AACBungeeConnectPlugin plugin) {
        this.plugin = plugin;
    }

    public void startServer() {
        try {
            // If binding fails, for example because the port is taken, the error is printed,
            // serverSocket stays null and the thread below is still started.
            serverSocket = new ServerSocket(2106);
        } catch (IOException e) {
            e.printStackTrace();
        }
        new SocketAcceptThread(plugin).start();
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

}
