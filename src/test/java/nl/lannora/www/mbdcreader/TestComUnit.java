package nl.lannora.www.mbdcreader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A com unit on 127.0.0.1 for the tests: answers every request with the given status code and
 * keeps the paths that it got.
 */
class TestComUnit implements AutoCloseable {
    final List<String> paths = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    TestComUnit(int status) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    String port() {
        return String.valueOf(server.getAddress().getPort());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
