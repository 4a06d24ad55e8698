package com.norrirex.cognos;

import com.cognos.developer.schemas.bibus._3.ContentManagerService_PortType;

import java.net.URL;
import java.util.TreeMap;

/**
 * Logs a user on at Cognos. Implementations are named by the server's <code>authenticationClass</code> setting and
 * created with their public no-arg constructor.
 */
public interface IAuthentication {

	/**
	 * @param gateway the configured gateway, may be null
	 * @param dispatcher the dispatcher to log on at
	 * @param namespace the namespace id of the user
	 * @param uid the user name
	 * @param password the password
	 * @param options further logon options, names case-insensitive
	 * @return the Content Manager service of the logged on session; its response header carries the session cookies
	 * @throws Exception if the logon fails, a rejected credential as an AxisFault
	 */
	public ContentManagerService_PortType logon(URL gateway, URL dispatcher, String namespace, String uid, String password,
			TreeMap<String, String> options) throws Exception;
}
