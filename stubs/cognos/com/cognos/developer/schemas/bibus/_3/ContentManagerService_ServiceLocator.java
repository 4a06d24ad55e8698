package com.cognos.developer.schemas.bibus._3;

import java.net.URL;

import javax.xml.rpc.ServiceException;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class ContentManagerService_ServiceLocator {

	public ContentManagerService_PortType getcontentManagerService(URL endpoint) throws ServiceException {
		return new ContentManagerServiceStub(endpoint);
	}
}
