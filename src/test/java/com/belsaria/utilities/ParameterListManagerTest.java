/*
 * Checks that start parameters are read as query pairs from the first argument, after any question
 * mark, and that malformed pairs, empty input and missing keys give null or the port default.
 */
package com.belsaria.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ParameterListManagerTest {

	@Test
	void readsEachStartParameterFromTheFirstArgument() {
		// Only the first string counts: the second holds scheme=http, yet the scheme read is
		// https. The keys differ in case from the getters, so the lookup must ignore case.
		String[] params = { "https://host/page?SCHEME=https&IPAddress=127.0.0.1&port=8443&downloaderpath=/d.jar&project_path=/p.xml&dump_path=/d.sql&reimport_path=/r&clear_all=1", "scheme=http" };

		assertEquals("https", ParameterListManager.getURLSchemeFromParams(params));
		assertEquals("127.0.0.1", ParameterListManager.getIPAddressFromParams(params));
		assertEquals(8443, ParameterListManager.getPortFromParams(params));
		assertEquals("/d.jar", ParameterListManager.getDownloaderPathFromParams(params));
		assertEquals("/p.xml", ParameterListManager.getProjectPathFromParams(params));
		assertEquals("/d.sql", ParameterListManager.getDatabaseDumpPathFromParams(params));
		assertEquals("/r", ParameterListManager.getReimportURLFromParams(params));
		assertEquals("1", ParameterListManager.getClearAllFromParams(params));
		// The address is rebuilt from scheme, IP address and port, not taken from the host before
		// the question mark.
		assertEquals("https://127.0.0.1:8443", ParameterListManager.getServerAddressFromParams(params));
	}

	@Test
	void skipsPairsWithoutExactlyOneEqualsAndEmptyInput() {
		// flag has no equals sign, a=b=c has two and key= has an empty value; only port=1 yields a
		// value.
		String params = "flag&a=b=c&key=&port=1";

		assertNull(ParameterListManager.getValueFromParams(params, "flag"));
		assertNull(ParameterListManager.getValueFromParams(params, "a"));
		assertNull(ParameterListManager.getValueFromParams(params, "key"));
		assertEquals("1", ParameterListManager.getValueFromParams(params, "port"));
		assertNull(ParameterListManager.getValueFromParams(null, "port"));
		assertNull(ParameterListManager.getValueFromParams("", "port"));
		assertNull(ParameterListManager.getURLSchemeFromParams(new String[0]));
		// A scheme without an IP address gives no server address at all.
		assertNull(ParameterListManager.getServerAddressFromParams(new String[] { "scheme=https" }));
	}

	@Test
	void portFallsBackTo443WhenMissingOrNotANumber() {
		// 443 is used both when port is absent and when its value does not parse as a number.
		assertEquals(443, ParameterListManager.getPortFromParams(new String[] { "scheme=https" }));
		assertEquals(443, ParameterListManager.getPortFromParams(new String[] { "port=https" }));
	}
}
