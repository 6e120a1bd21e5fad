// A plain stand-in for the SSO server, a sign-in service that cannot be had here; not the real server.
// Run: java stubs/SsoServer.java PORT [NAME=VALUE ...]
// Each request: the address in _h (GBK URL-encoded) is where it sends the visitor back (302),
// with each NAME=VALUE set as a cookie: a visitor signed in here. None given: not signed in.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class SsoServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String back = null;
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("_h=")) {
					back = URLDecoder.decode(pair.substring(3), "GBK");
				}
			}
			if (back == null) {
				exchange.sendResponseHeaders(400, -1);
			} else {
				for (int i = 1; i < args.length; i++) {
					exchange.getResponseHeaders().add("Set-Cookie", args[i] + "; Path=/");
				}
				exchange.getResponseHeaders().set("Location", back);
				exchange.sendResponseHeaders(302, -1);
			}
			exchange.close();
		});
		server.start();
	}
}
