// Stand-in for the com unit, the device that receives codes over HTTP. It is not the device: a
// small HTTP server on 127.0.0.1 that answers HEAD (and any other method) on every path with 200
// and prints each code that it gets. Start: java stubs/ComUnit.java <port>
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class ComUnit {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            System.out.println("port " + port + " got code " + exchange.getRequestURI().getPath().substring(1));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("com unit stand-in listening on 127.0.0.1:" + port);
    }
}
