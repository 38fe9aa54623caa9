/*
 * The caller owns the returned HttpServer and must stop it. The rewritten URLs stay in the static
 * Constants fields until pointAppAt is called again.
 */
package localserver;

import app.util.Constants;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;

/** Starts LocalServer on a free loopback port and points the app's server addresses at it. */
public final class TestServer {

    public static HttpServer start() throws IOException {
        int port;
        // Binding port 0 makes the OS pick a free port. The socket closes before LocalServer binds
        // that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpServer server = LocalServer.start(port);
        pointAppAt("http://127.0.0.1:" + port);
        return server;
    }

    public static void pointAppAt(String base) {
        Constants.FEEDBACK_URL = base + "/feedback";
        Constants.SENDY_URL = base + "/sendy?email=";
        Constants.STORE_DETAILS_URL = base + "/store?id=";
        Constants.TRACK_INSTALL_URL = base + "/track?";
    }
}
