/*
 * A stand-in for the ad server, not the real one: it answers the library's two requests on this
 * machine so that they can run. Start it with `java stubs/AdServer.java [port]` (8080 by default).
 *
 * POST /init    204 with no body when section is 0 or below; else 200 with the ad's JSON:
 *               {"src": HTML naming what was sent, "bg_color", "click_url"}.
 * POST /pkglist 200 with a JSON array of the package names sent in "pkg" (comma-separated).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AdServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/init", AdServer::init);
		server.createContext("/pkglist", AdServer::pkgList);
		server.start();
		System.out.println("AdServer listening on " + port);
	}

	static void init(HttpExchange ex) throws IOException {
		Map<String, String> form = form(ex);
		if (Integer.parseInt(form.getOrDefault("section", "0")) <= 0) {
			ex.sendResponseHeaders(204, -1);
			ex.close();
			return;
		}
		String clickUrl = "http://" + ex.getRequestHeaders().getFirst("Host") + "/click?id=" + URLEncoder.encode(form.getOrDefault("id", ""), StandardCharsets.UTF_8);
		String kind = "1".equals(form.get("popup")) ? "popup" : "ending";
		String html = "<html><body><p>" + kind + " ad " + form.get("id") + " for publisher " + form.get("publisher")
				+ " media " + form.get("media") + " section " + form.get("section") + "</p><a href=\"" + clickUrl
				+ "\">open</a></body></html>";
		send(ex, "{\"src\":" + quote(html) + ",\"bg_color\":\"#CC202020\",\"click_url\":" + quote(clickUrl) + "}");
	}

	static void pkgList(HttpExchange ex) throws IOException {
		StringBuilder json = new StringBuilder("[");
		for (String pkg : form(ex).getOrDefault("pkg", "").split(",")) {
			if (!pkg.isEmpty()) {
				json.append(json.length() > 1 ? "," : "").append(quote(pkg));
			}
		}
		send(ex, json.append(']').toString());
	}

	static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				sb.append('\\').append(ch);
			} else if (ch < 0x20) {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.append('"').toString();
	}

	static void send(HttpExchange ex, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
