/*
 * Logs a user on at the Content Manager service reached through the dispatcher URL and returns the
 * stub the logon was made on, so callers send later requests through it. The credential goes out
 * as an XML document built from the namespace, the user id and the password.
 */
package com.norrirex.cognos;

import com.cognos.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.cognos.developer.schemas.bibus._3.XmlEncodedXML;

import java.net.URL;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * The default {@link IAuthentication}: logs on directly at the dispatcher's Content Manager service with namespace,
 * user name and password. The gateway and the options are not used.
 */
public class DispatcherAuthentication implements IAuthentication {

	private static final Logger LOGGER = Logger.getLogger(DispatcherAuthentication.class);

	public DispatcherAuthentication() {
	}

	@Override
	public ContentManagerService_PortType logon(URL gateway, URL dispatcher, String namespace, String uid, String password,
			TreeMap<String, String> options) throws Exception {
		// The guard skips building the formatted string when debug logging is off, and the
		// password is left out of the message.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.logon(%s, %s, %s, %s)", this, gateway, dispatcher, namespace, uid));
		}

		ContentManagerService_PortType cms = new ContentManagerService_ServiceLocator().getcontentManagerService(dispatcher);
		XmlEncodedXML credential = new XmlEncodedXML();
		// Each value is XML-escaped, so characters such as & or < in a password stay text inside
		// their own element instead of changing the credential document.
		credential.set_value(String.format("<credential><namespace>%s</namespace><username>%s</username><password>%s</password></credential>",
				StringEscapeUtils.escapeXml(namespace), StringEscapeUtils.escapeXml(uid), StringEscapeUtils.escapeXml(password)));
		cms.logon(credential, null);
		return cms;
	}
}
