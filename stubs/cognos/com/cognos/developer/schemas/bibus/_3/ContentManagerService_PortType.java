package com.cognos.developer.schemas.bibus._3;

import java.rmi.Remote;
import java.rmi.RemoteException;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public interface ContentManagerService_PortType extends Remote {
	void logon(XmlEncodedXML credentials, SearchPathSingleObject[] roles) throws RemoteException;

	BaseClass[] query(SearchPathMultipleObject search, PropEnum[] properties, Sort[] sortBy, QueryOptions options)
			throws RemoteException;

	void delete(BaseClass[] objects, DeleteOptions options) throws RemoteException;

	void logoff() throws RemoteException;
}
