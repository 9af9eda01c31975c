/*
 * Drives the progress-report calls against a TestServer that records each POST body and replies
 * with whatever JSON its answer field holds, then checks the boolean each call returns or the
 * exception it throws.
 */
package com.belsaria.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdvanceReporterTest {

	@TempDir
	Path root;

	@Test
	void stepReportPostsItsFieldsAndIsTrueOnResultZero() throws Exception {
		try (TestServer server = new TestServer(root)) {
			assertTrue(AdvanceReporter.reportStep(server.base, 3, "project", 60, "downloaded"));

			assertEquals(1, server.posts.size());
			String body = server.posts.get(0);
			// Field names and expected values alternate, read two at a time below; each must
			// appear as its own text/plain multipart part ending in CRLF, and a failure names the
			// field.
			String[] fields = { "event", "step", "stepnumber", "3", "stepdescription", "project", "progresspercent", "60", "progressdescription", "downloaded" };
			for (int i = 0; i < fields.length; i += 2) {
				assertTrue(body.contains("name=\"" + fields[i] + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + fields[i + 1] + "\r\n"), fields[i]);
			}
		}
	}

	@Test
	void isFalseOnAnotherResultOrNoResult() throws Exception {
		try (TestServer server = new TestServer(root)) {
			// The answer changes between calls: result 1, then no result, then result 0 with a
			// null result JSON, and all three give false.
			server.answer = "{\"result\":1}";
			assertFalse(AdvanceReporter.reportStart(server.base));
			server.answer = "{\"lock\":false}";
			assertFalse(AdvanceReporter.reportEnd(server.base, "{}"));
			server.answer = "{\"result\":0}";
			assertFalse(AdvanceReporter.reportEnd(server.base, null));
		}
	}

	@Test
	void lockAnswerThrowsImportLockException() throws Exception {
		try (TestServer server = new TestServer(root)) {
			// Lock true raises ImportLockException even though result is 0.
			server.answer = "{\"result\":0,\"lock\":true}";
			assertThrows(ImportLockException.class, () -> AdvanceReporter.reportError(server.base, ErrorCode.ERROR_CODE_JAR_DOWNLOADFAILED));
		}
	}
}
