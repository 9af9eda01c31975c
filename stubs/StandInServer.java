/*
 * STAND-IN for the home-automation web server that the launcher talks to (not this project's code).
 * Serves HTTPS on 127.0.0.1 with stubs/server.p12, whose certificate chains to the CA the launcher
 * ships. GET serves files under the document root as binary; POST to the state page reads the
 * multipart report fields and answers JSON computed from them and from the import lock, which is
 * set while a file named "lock" exists in the document root.
 * Run from the project root: java stubs/StandInServer.java <port> <document root>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	static final String STATE_PAGE = "/vimarbyweb/modules/talraren-byme/javaimporter_state.php";

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path root = Path.of(args[1]);
		char[] password = "standin".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			try {
				handle(exchange, root);
			} catch (RuntimeException | IOException e) {
				e.printStackTrace();
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("Stand-in server on https://127.0.0.1:" + port + "/ serving " + root.toAbsolutePath());
	}

	static void handle(HttpExchange exchange, Path root) throws IOException {
		// repeated slashes count as one, as common web servers do (URI would read "//x/" as a host)
		String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
		Path file = root.resolve(path.substring(1));
		if ("POST".equals(exchange.getRequestMethod()) && path.equals(STATE_PAGE)) {
			Map<String, String> fields = readMultipart(exchange);
			String error = checkReport(fields);
			boolean lock = Files.exists(root.resolve("lock"));
			System.out.println("REPORT " + fields + (error == null ? "" : " INVALID: " + error) + (lock ? " LOCKED" : ""));
			String answer = "{\"result\":" + (error == null ? 0 : 1) + ",\"lock\":" + lock
					+ (error == null ? "" : ",\"error\":\"" + error + "\"") + "}";
			send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
		} else if ("GET".equals(exchange.getRequestMethod()) && Files.isRegularFile(file)) {
			System.out.println("GET " + path);
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
		} else {
			System.out.println("NOT FOUND " + exchange.getRequestMethod() + " " + path);
			send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The fields of a multipart/form-data body, by name, in the order they came. */
	static Map<String, String> readMultipart(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new LinkedHashMap<>();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (contentType == null || !contentType.contains("boundary=")) {
			return fields;
		}
		String delimiter = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		for (String part : body.split(java.util.regex.Pattern.quote(delimiter))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			int nameStart = part.indexOf("name=\"");
			if (headersEnd < 0 || nameStart < 0 || nameStart > headersEnd) {
				continue;
			}
			String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
			String value = part.substring(headersEnd + 4);
			fields.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
		}
		return fields;
	}

	/** Null for a well-formed report, else what is wrong with it. */
	static String checkReport(Map<String, String> fields) {
		String event = fields.get("event");
		String[] needed;
		if ("start".equals(event)) {
			needed = new String[0];
		} else if ("stop".equals(event)) {
			needed = new String[] { "step", "jsonresult" };
		} else if ("step".equals(event)) {
			needed = new String[] { "stepnumber", "stepdescription", "progresspercent", "progressdescription" };
		} else {
			return "unknown event";
		}
		for (String name : needed) {
			if (fields.get(name) == null || fields.get(name).isEmpty()) {
				return "missing " + name;
			}
		}
		for (String number : new String[] { "step", "stepnumber", "progresspercent" }) {
			if (fields.containsKey(number) && !fields.get(number).matches("-?\\d+")) {
				return number + " is not a number";
			}
		}
		return null;
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
