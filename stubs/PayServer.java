package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the pay server (the payment gateway), which these machines can't reach: a small
 * HTTP server on loopback that holds orders in memory. A request to wallet/pay?token_id=T stands
 * for the wallet paying token T; order/query answers {"status": ...} and order/smallProgramQuery
 * answers {"resCode": ...} from what it holds, "201" for a paid token and "NOTPAY" otherwise.
 * Run: java stubs/PayServer.java PORT
 */
public class PayServer {
	private final Map<String, String> orders = new ConcurrentHashMap<>();
	private final HttpServer server;

	public PayServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/wallet/pay", exchange -> {
			String token = param(exchange, "token_id");
			if (token == null) {
				reply(exchange, 400, "{\"message\":\"token_id is missing\"}");
			} else {
				orders.put(token, "201");
				reply(exchange, 200, "{\"status\":\"201\"}");
			}
		});
		server.createContext("/order/query", exchange -> reply(exchange, 200,
				"{\"status\":\"" + state(exchange) + "\"}"));
		server.createContext("/order/smallProgramQuery", exchange -> reply(exchange, 200,
				"{\"resCode\":\"" + state(exchange) + "\"}"));
		server.start();
	}

	/** The base address that MainApplication.PAY_SERVER_URL takes. */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private String state(HttpExchange exchange) {
		String token = param(exchange, "token_id");
		return token == null ? "NOTPAY" : orders.getOrDefault(token, "NOTPAY");
	}

	private static String param(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static void reply(HttpExchange exchange, int code, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		PayServer server = new PayServer(Integer.parseInt(args[0]));
		System.out.println("Pay server stand-in at " + server.url());
	}
}
