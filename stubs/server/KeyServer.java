import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the key server: HTTPS on this machine's loopback, port 443. GET
 * /deployment-config serves the directives file; GET /keys/<account> serves the public keys that
 * are assigned to that account, one file each in the data folder's keys/.
 *
 * java KeyServer.java <data folder> <keystore password> <PKCS12 keystore>
 */
public class KeyServer {

	public static void main(String[] args) throws Exception {
		var data = Path.of(args[0]);
		var password = args[1].toCharArray();
		var keyStore = KeyStore.getInstance(new File(args[2]), password);
		var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		var ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		var server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/deployment-config", exchange -> send(exchange, data.resolve("deployment-config")));
		server.createContext("/keys/", exchange -> {
			var account = exchange.getRequestURI().getPath().substring("/keys/".length());
			send(exchange, account.matches("[a-z_][a-z0-9_-]*") ? data.resolve("keys").resolve(account) : null);
		});
		server.start();
	}

	private static void send(HttpExchange exchange, Path file) throws IOException {
		try (exchange) {
			if (!exchange.getRequestMethod().equals("GET") || file == null || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			var body = Files.readAllBytes(file);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
	}
}
