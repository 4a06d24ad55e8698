package com.cognos.developer.schemas.bibus._3;

import java.net.URL;
import java.rmi.RemoteException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;

import standin.cognos.Dispatcher;
import standin.cognos.Session;

/*
 * Stands in for the Cognos BI SDK's Axis stub of the Content Manager service: instead of SOAP over HTTP it hands each
 * call, with the biBusHeader set on the stub, to the in-process stand-in dispatcher at the endpoint (standin.cognos),
 * and keeps the header of the reply for getResponseHeader.
 */
public class ContentManagerServiceStub extends Stub implements ContentManagerService_PortType {
	private Session session;

	ContentManagerServiceStub(URL endpoint) {
		cachedEndpoint = endpoint;
	}

	@Override
	public void logon(XmlEncodedXML credentials, SearchPathSingleObject[] roles) throws RemoteException {
		session = Dispatcher.at(cachedEndpoint).logon(credentials.get_value());
	}

	@Override
	public BaseClass[] query(SearchPathMultipleObject search, PropEnum[] properties, Sort[] sortBy, QueryOptions options)
			throws RemoteException {
		return session().query(search.get_value(), sortBy, options);
	}

	@Override
	public void delete(BaseClass[] objects, DeleteOptions options) throws RemoteException {
		session().delete(objects);
	}

	@Override
	public void logoff() throws RemoteException {
		session().logoff();
	}

	@Override
	public SOAPHeaderElement getResponseHeader(String namespace, String partName) {
		return session == null ? null : session.header(namespace, partName);
	}

	private Session session() throws RemoteException {
		session = Dispatcher.at(cachedEndpoint).session(getHeaders());
		return session;
	}
}
