import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score server, which can't be had: it records the scores the game
 * submits, in memory, and answers the Global Scorecard's request with the highest of them. The
 * game reaches it through the JVM's HTTP proxy setting (see README).
 * Start: java -cp target/classes ScoreServer PORT
 */
public final class ScoreServer {
	/** One record a submission: game, series, name, score, email, country. */
	final List<String[]> records = new ArrayList<>();
	final HttpServer server;

	ScoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/backend/scoresubmission.asp", this::submit);
		server.createContext("/backend/globalhighscore.asp", this::top);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		ScoreServer scores = new ScoreServer(Integer.parseInt(args[0]));
		System.out.println("Score server on 127.0.0.1:" + scores.server.getAddress().getPort());
	}

	private synchronized void submit(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		records.add(new String[] {query.get("game"), query.get("series"), query.get("name"), query.get("score"),
				query.get("email"), query.get("country")});
		answer(exchange, "OK");
	}

	/** The top highest scores of the game and series, as name~~score~~..., filled with null~~null. */
	private synchronized void top(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		List<String[]> found = new ArrayList<>();
		for (String[] record : records)
			if (record[0].equals(query.get("game")) && record[1].equals(query.get("series")))
				found.add(record);
		found.sort((a, b) -> Integer.parseInt(b[3]) - Integer.parseInt(a[3]));
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < Integer.parseInt(query.get("top")); i++) {
			body.append(i == 0 ? "" : "~~");
			body.append(i < found.size() ? found.get(i)[2] + "~~" + found.get(i)[3] : "null~~null");
		}
		answer(exchange, body.toString());
	}

	private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			int equals = pair.indexOf('=');
			query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
		return query;
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
