/*
 * Stand-in for the servers that can't be reached here (the Baidu ad API and its logs, the audience
 * server, the tracking server): one HTTP server on 127.0.0.1 port 80, reached through stubs/hosts.
 * /cpro/ui/mads.php answers the ad in stubs/mads.json; a path naming a file of stubs/ gets that
 * file; every other request gets an empty 200. Each request is recorded as host, path and query.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class StubServer {

	public static final List<String> requests = new CopyOnWriteArrayList<String>();

	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				final String path = exchange.getRequestURI().getPath();
				requests.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
				final File file = new File("stubs", path.equals("/cpro/ui/mads.php") ? "mads.json" : path);
				final byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
				exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * Waits up to ten seconds for a request that holds the text, and returns it, or null.
	 */
	public static String await(String text) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			for (String request : requests) {
				if (request.contains(text)) {
					return request;
				}
			}
			Thread.sleep(10);
		}
		return null;
	}
}
