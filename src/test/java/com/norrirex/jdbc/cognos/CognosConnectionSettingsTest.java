/*
 * Builds a server configuration from an inline XML element naming one namespace and one database,
 * then builds CognosConnectionSettings from it and a case-insensitive property map. The checks
 * cover the defaults, the user's own database, a passport in place of a password, and the error
 * message for each bad property set.
 */
package com.norrirex.jdbc.cognos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/** The connection properties a Cognos connection is made from. */
public class CognosConnectionSettingsTest {

	/**
	 * Arguments alternate key and value; an odd count ends in ArrayIndexOutOfBoundsException.
	 */
	private static CognosConnectionSettings settings(String... props) throws Exception {
		CognosDataSourceConfiguration.Server server = new CognosDataSourceConfiguration.Server();
		server.load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<server name=\"cognos\" type=\"Cognos\" dispatcher=\"http://localhost:9300/p2pd/servlet/dispatch\" namespaces=\"LDAP\">"
						+ "<database name=\"GO Sales (query)\" package=\"/content/package[@name='GO sales (query)']\"/></server>")))
				.getDocumentElement(), new BigDecimal("5.3"));
		TreeMap<String, String> info = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < props.length; i += 2) {
			info.put(props[i], props[i + 1]);
		}
		return new CognosConnectionSettings(server, info);
	}

	@Test
	public void userPasswordNamespaceAndDatabase() throws Exception {
		CognosConnectionSettings s = settings("UID", "alice", "PWD", "Wonderland1");
		// No namespace or database is given, so each resolves to the only one the server element
		// configures.
		assertEquals("LDAP", s.getNamespace());
		assertEquals("GO Sales (query)", s.getDatabase().getName());
		assertEquals("Wonderland1", new String(s.getPwd()));

		// a database named after the user is the user's own, without a package
		s = settings("UID", "alice", "PWD", "Wonderland1", "Database", "ALICE");
		// The database name matches the user name with another letter case, and it still counts as
		// the user's own.
		assertNull(s.getDatabase().getPackage());

		// a passport stands for namespace and password
		s = settings("UID", "alice", "cam_passport", "0123456789abcdef");
		// With a passport, no password is held, and the passport is kept among the properties.
		assertNull(s.getPwd());
		assertEquals("0123456789abcdef", s.getProps().getProperty("cam_passport"));

		// Each bad set is paired by index with the message it must start with: no PWD, an
		// unconfigured namespace, a partial database name, and no UID.
		String[][] wrong = { { "UID", "alice" }, { "UID", "alice", "PWD", "x", "Namespace", "AD" },
				{ "UID", "alice", "PWD", "x", "Database", "GO Sales" }, { "PWD", "x" } };
		String[] messages = { "PWD is empty.", "Invalid namespace 'AD'.", "Invalid database name 'GO Sales'", "UID is empty." };
		for (int i = 0; i < wrong.length; i++) {
			try {
				settings(wrong[i]);
				fail(messages[i]);
			} catch (SQLException e) {
				// startsWith lets the message carry text after the checked part.
				assertTrue(e.getMessage(), e.getMessage().startsWith(messages[i]));
			}
		}
	}
}
