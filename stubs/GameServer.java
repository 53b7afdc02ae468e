// Stand-in for the game's web server, for runs and tests on this machine: it serves the news
// page that HTTPUtil.getNews reads and the address service that NetworkCore.cacheRemoteAddress
// asks. Start it from the project's root: java stubs/GameServer.java [port] (8787 by default).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GameServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// The news: the lines of stubs/news.txt, read anew for each request.
		server.createContext("/news", exchange -> answer(exchange, Files.readAllBytes(Paths.get("stubs/news.txt"))));
		// The caller's address as this server sees it, on one line.
		server.createContext("/ip", exchange -> answer(exchange, (exchange.getRemoteAddress().getAddress().getHostAddress() + "\n").getBytes(StandardCharsets.UTF_8)));
		server.start();
		System.out.println("Game server stand-in on http://127.0.0.1:" + port);
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
