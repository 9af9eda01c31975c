/*
 * Runs an HTTPS server on a free loopback port with the PKCS12 key from stubs/server.p12, so the
 * code under test makes real TLS requests. Its one handler adds every POST body to posts and
 * replies with answer as JSON; other requests are looked up under root and served as octet-stream,
 * or as a 404 text reply, with the path added to gets either way. Tests open it in
 * try-with-resources or before each test, and close stops it at once.
 */
package com.belsaria.utilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * HTTPS server for the tests on 127.0.0.1 with the stubs/ keystore: GET serves the files under
 * root as binary (404 text otherwise), POST records its body and answers the JSON the test sets.
 */
public class TestServer implements AutoCloseable {

	/**
	 * Thread-safe lists, since the handler runs on server threads while the test thread reads
	 * them.
	 */
	public final List<String> gets = new CopyOnWriteArrayList<>();
	public final List<String> posts = new CopyOnWriteArrayList<>();
	/**
	 * Volatile so a value the test sets between requests is seen by the handler thread.
	 */
	public volatile String answer = "{\"result\":0}";
	public final URL base;
	private final HttpsServer server;

	public TestServer(Path root) throws Exception {
		char[] password = "standin".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of("stubs/server.p12"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are given: the server presents its certificate and checks no client
		// certificate.
		context.init(keys.getKeyManagers(), null, null);
		// Port 0 lets the system choose a free port, read back into base after start.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().toString();
			// Repeated slashes collapse to one and the leading slash is dropped, so resolve treats
			// the path as relative to root.
			Path file = root.resolve(path.replaceAll("/+", "/").substring(1));
			byte[] body;
			int status = 200;
			if ("POST".equals(exchange.getRequestMethod())) {
				posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				body = answer.getBytes(StandardCharsets.UTF_8);
			} else if (Files.isRegularFile(file)) {
				gets.add(path);
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				body = Files.readAllBytes(file);
			} else {
				gets.add(path);
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
				body = "not found".getBytes(StandardCharsets.UTF_8);
				status = 404;
			}
			// The exact body length is sent as the content length before the body is written.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = new URL("https://127.0.0.1:" + server.getAddress().getPort());
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
