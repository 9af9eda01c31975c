/*
 * Exercises the HTTPS download and multipart POST helpers against a local TestServer whose
 * document root is the JUnit temporary folder, so a file written there can be fetched by name.
 * Each test sets the default certification authority before its request so the server's
 * certificate is accepted.
 */
package com.belsaria.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadManagerTest {

	@TempDir
	Path root;

	@Test
	void httpsDownloadTrustsTheShippedCertificateAuthorityAndWritesTheFile() throws Exception {
		// The bytes include both 0 and 255, so the comparison after the download covers both ends
		// of the byte range.
		byte[] data = { 0, 1, 2, (byte) 255 };
		Files.write(root.resolve("file.bin"), data);
		Path destination = root.resolve("copy.bin");
		try (TestServer server = new TestServer(root)) {
			DownloadManager.setByWEBDefaultCertificationAuthority(null);

			// A null return means success; the file contents are compared only after the server is
			// closed.
			assertNull(DownloadManager.downloadFileFromURL(new URL(server.base + "/file.bin"), destination.toString()));
		}
		assertArrayEquals(data, Files.readAllBytes(destination));
	}

	@Test
	void textAnswerGivesAnErrorMessageAndNoFile() throws Exception {
		Path destination = root.resolve("copy.bin");
		try (TestServer server = new TestServer(root)) {
			DownloadManager.setByWEBDefaultCertificationAuthority(null);

			// No such file exists, so TestServer answers 404 as text/plain, which the download
			// reports as not binary instead of writing a file.
			String error = DownloadManager.downloadFileFromURL(new URL(server.base + "/missing.bin"), destination.toString());

			assertTrue(error.contains("is not binary"), error);
		}
		assertFalse(Files.exists(destination));
	}

	@Test
	void callURLPostsMultipartFieldsAndReturnsTheAnswer() throws Exception {
		ArrayList<HashMap<String,Object>> params = new ArrayList<HashMap<String,Object>>();
		HashMap<String,Object> param = new HashMap<String,Object>();
		param.put(DownloadManager.parameterNameTag, "jsonresult");
		param.put(DownloadManager.parameterContentTypeTag, "application/json");
		param.put(DownloadManager.parameterValueTag, "{\"files\":[]}");
		params.add(param);
		try (TestServer server = new TestServer(root)) {
			DownloadManager.setByWEBDefaultCertificationAuthority(null);
			// Whatever the server answers must come back unchanged as the return value.
			server.answer = "{\"result\":7}";

			assertEquals("{\"result\":7}", DownloadManager.callURL(new URL(server.base + "/page"), params));
			String body = server.posts.get(0);
			// The body must open with a boundary delimiter, carry the part with the map's content
			// type plus a UTF-8 charset, and end with the closing delimiter and CRLF.
			assertTrue(body.startsWith("--"), body);
			assertTrue(body.contains("Content-Disposition: form-data; name=\"jsonresult\"\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n{\"files\":[]}\r\n"), body);
			assertTrue(body.endsWith("--\r\n"), body);
		}
	}
}
