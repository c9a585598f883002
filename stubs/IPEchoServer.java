/*
 * Stand-in for the web server at the address in the form, which can't be had here. It answers
 * every request with the caller's IP address as this server sees it, and prints each request's
 * User-Agent. Run it with: java stubs/IPEchoServer.java [port]   (port 80 when none)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class IPEchoServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            String callerIP = exchange.getRemoteAddress().getAddress().getHostAddress();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " from " + callerIP + " User-Agent: "
                    + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = callerIP.getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        System.out.println("IPEchoServer listening on port " + port);
    }
}
