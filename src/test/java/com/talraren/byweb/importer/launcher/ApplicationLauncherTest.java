/*
 * Runs ApplicationLauncher.main end to end against a TestServer serving target/www, with
 * java.io.tmpdir and user.home redirected into a JUnit temporary folder so the downloaded jar and
 * the log land there. Each test builds the start parameters, then checks which paths were fetched
 * and what the posted reports held. Setup saves and restores both properties around each test and
 * starts a new server, so tests see neither each other's requests nor the real home folder.
 */
package com.talraren.byweb.importer.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belsaria.utilities.TestServer;

/** Runs the launcher as the program does, against a test server serving the stand-in Downloader.jar that the build puts in target/www. */
class ApplicationLauncherTest {

	/**
	 * The second test also passes PROJECT as the jar path, as a file that exists but holds no
	 * Downloader class.
	 */
	private static final String JAR = "/smartdomuspad/modules/talraren-byme/script/Downloader.jar";
	private static final String PROJECT = "/smartdomuspad/modules/talraren-byme/project/project.xml";

	@TempDir
	Path temp;
	private String tmpdir;
	private String userHome;
	private TestServer server;

	@BeforeEach
	void start() throws Exception {
		tmpdir = System.getProperty("java.io.tmpdir");
		userHome = System.getProperty("user.home");
		System.setProperty("java.io.tmpdir", temp.toString());
		System.setProperty("user.home", temp.toString());
		server = new TestServer(Path.of("target/www"));
	}

	@AfterEach
	void stop() {
		server.close();
		System.setProperty("java.io.tmpdir", tmpdir);
		System.setProperty("user.home", userHome);
	}

	private void launch(String downloaderPath) {
		// Keys are lower case and joined by ampersands; downloaderPath carries its own leading
		// ampersand or is empty.
		ApplicationLauncher.main(new String[] { "scheme=https&ipaddress=127.0.0.1&port=" + server.base.getPort() + downloaderPath + "&project_path=" + PROJECT });
	}

	/**
	 * Matches one text/plain multipart part as the reports are written, including its trailing
	 * CRLF.
	 */
	private static String field(String name, String value) {
		return "name=\"" + name + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + value + "\r\n";
	}

	@Test
	void runsTheDownloaderFromTheServerAndReportsItsResult() throws Exception {
		launch("&downloaderpath=" + JAR);

		// Exactly two fetches in this order: the jar, then the project it downloads; no dump path
		// is given, so none is fetched.
		assertEquals(List.of(JAR, PROJECT), server.gets);
		assertTrue(Files.exists(temp.resolve("talrarenByWEBImporter").resolve("Downloader.jar")));
		assertTrue(server.posts.get(0).contains(field("event", "start")));
		String stop = server.posts.get(server.posts.size() - 1);
		// The last post is the stop report at step 5, carrying the result JSON with the project's
		// path and the size of the served file.
		assertTrue(stop.contains(field("event", "stop")) && stop.contains(field("step", "5")), stop);
		assertTrue(stop.contains("{\"files\":[{\"path\":\"" + PROJECT + "\",\"size\":" + Files.size(Path.of("target/www" + PROJECT)) + "}],\"errors\":[]}"), stop);
	}

	@Test
	void reportsFailedDownloadsAndMissingDownloaderClass() throws Exception {
		// a jar without the Downloader class
		launch("&downloaderpath=" + PROJECT);
		// After the start report, the second post carries step number -1201 for a jar without the
		// Downloader class.
		assertTrue(server.posts.get(1).contains(field("stepnumber", "-1201")), server.posts.get(1));

		// no downloaderpath, with a Downloader.jar left from an earlier run
		server.posts.clear();
		server.gets.clear();
		// Even with a usable jar already in the importer folder, an empty downloaderpath fetches
		// nothing and ends after two posts with step number -1200.
		Files.copy(Path.of("target/www" + JAR), temp.resolve("talrarenByWEBImporter").resolve("Downloader.jar"), StandardCopyOption.REPLACE_EXISTING);
		launch("");
		assertEquals(List.of(), server.gets);
		assertEquals(2, server.posts.size());
		assertTrue(server.posts.get(1).contains(field("stepnumber", "-1200")), server.posts.get(1));
	}

	@Test
	void lockAnswerStopsTheImportBeforeAnyDownload() throws Exception {
		// Lock true in the first reply stops the run: only the start report is posted, nothing is
		// fetched and the log records the abort.
		server.answer = "{\"result\":0,\"lock\":true}";

		launch("&downloaderpath=" + JAR);

		assertEquals(List.of(), server.gets);
		assertEquals(1, server.posts.size());
		assertTrue(Files.readString(temp.resolve(".talrarenJavaImporter/import.log")).contains("LOCK flag found! ABORTING THE JAVA IMPORT!"));
	}

	@Test
	void missingSchemeAndAddressRunNothing() throws Exception {
		// No arguments give no scheme or address, so no report URL can be built and nothing is
		// posted.
		ApplicationLauncher.main(new String[0]);

		assertEquals(List.of(), server.posts);
		assertTrue(Files.readString(temp.resolve(".talrarenJavaImporter/import.log")).contains("start report URL not valid"));
	}
}
