/*
 * Stand-in server: one small HTTP server that answers for the remote hosts the code talks to
 * (the news portal and its upload host, the Torroza ad server, the Elmelia video-ad server).
 * None of them exists here. The code reaches this server through the JVM's proxy setting
 * (-Dhttp.proxyHost/-Dhttp.proxyPort), so no host or address in the code changes; each request
 * arrives with its full URL and Host header and is handed to the stand-in for that host.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer implements HttpHandler {

	/** One remote host, or a family of hosts, answered here. */
	public interface Host extends HttpHandler {
		boolean serves(String host);
	}

	public final PortalHost portal = new PortalHost();
	public final TorrozaHost torroza = new TorrozaHost();
	public final ElmeliaHost elmelia = new ElmeliaHost();
	private final Host[] hosts = { portal, torroza, elmelia };
	private final HttpServer server;

	private StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Starts a server on the port (0: any free port). */
	public static StandInServer start(int port) throws IOException {
		return new StandInServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Points this JVM's HTTP connections at this server. */
	public StandInServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		System.setProperty("http.nonProxyHosts", "");
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null)
				host = String.valueOf(ex.getRequestURI().getHost());
			host = host.replaceFirst(":\\d+$", "");
			for (Host h : hosts) {
				if (h.serves(host)) {
					h.handle(ex);
					return;
				}
			}
			reply(ex, 404, "text/plain", "no stand-in for " + host);
		} finally {
			ex.close();
		}
	}

	/** Sends a whole answer. */
	public static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		reply(ex, status, type, body.getBytes("UTF-8"));
	}

	/** The request's body as text. */
	public static String body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		return new String(in.readAllBytes(), "UTF-8");
	}

	/** Decodes a urlencoded form or query string. */
	public static Map<String, String> form(String s) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (s == null || s.isEmpty())
			return map;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return map;
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("stand-in server on 127.0.0.1:" + s.port()
				+ " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port() + ")");
	}
}
