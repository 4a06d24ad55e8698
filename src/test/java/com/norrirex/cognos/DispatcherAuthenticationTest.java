/*
 * Exercises DispatcherAuthentication.logon against a running dispatcher on the local machine. One
 * test checks that a correct password yields a content-manager port whose response header carries
 * the session cookies. The other checks that a password differing only in letter case fails with
 * an AxisFault whose detail message starts with CM-CAM-4005.
 */
package com.norrirex.cognos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cognos.developer.schemas.bibus._3.BiBusHeader;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_PortType;

import java.net.URL;
import java.util.TreeMap;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Stub;
import org.junit.Test;

/** Logon at the dispatcher the shipped driver home names (the stand-in of stubs/cognos answers there). */
public class DispatcherAuthenticationTest {
	/**
	 * The same namespace must be used both to look up the header element and to decode it, or the
	 * lookup finds nothing.
	 */
	private static final String BIBUS = "http://developer.cognos.com/schemas/bibus/3/";

	/**
	 * Each call runs a fresh logon with a null first argument and an empty case-insensitive map;
	 * only the password varies between the tests.
	 */
	private static ContentManagerService_PortType logon(String password) throws Exception {
		return new DispatcherAuthentication().logon(null, new URL("http://localhost:9300/p2pd/servlet/dispatch"), "LDAP",
				"alice", password, new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
	}

	@Test
	public void aLogonLeavesTheSessionCookiesInTheResponseHeader() throws Exception {
		// The returned port is cast to an Axis Stub to reach the response header of the last call.
		Stub cms = (Stub) logon("Wonderland1");
		BiBusHeader header = (BiBusHeader) cms.getResponseHeader(BIBUS, "biBusHeader").getValueAsType(new QName(BIBUS, "biBusHeader"));
		// Only the first Set-Cookie variable is checked, so the passport cookie must come first.
		assertEquals("cam_passport", header.getHdrSession().getSetCookieVars()[0].getName());
	}

	@Test
	public void aWrongPasswordIsFaultCmCam4005() throws Exception {
		try {
			// Differs from the good password only in its first letter's case.
			logon("wonderland1");
			fail("the password is case-sensitive");
		} catch (AxisFault f) {
			// read as CognosClient reads the fault
			String message = XPathFactory.newInstance().newXPath().evaluate("//*[local-name()=\"messageString\"]",
					f.getFaultDetails()[0].getParentNode());
			assertTrue(message, message.startsWith("CM-CAM-4005"));
		}
	}
}
