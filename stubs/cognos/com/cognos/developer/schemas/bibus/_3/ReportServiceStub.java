/*
 * Each call looks up the session again from the stub's headers, so getResponseHeader reads the
 * session of the last call, and gives null before any call.
 */
package com.cognos.developer.schemas.bibus._3;

import java.net.URL;
import java.rmi.RemoteException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;

import standin.cognos.Dispatcher;
import standin.cognos.Session;

/*
 * Stands in for the Cognos BI SDK's Axis stub of the report service: instead of SOAP over HTTP it hands each call,
 * with the biBusHeader set on the stub, to the in-process stand-in dispatcher at the endpoint (standin.cognos), and
 * keeps the header of the reply for getResponseHeader.
 */
public class ReportServiceStub extends Stub implements ReportService_PortType {
	private Session session;

	ReportServiceStub(URL endpoint) {
		cachedEndpoint = endpoint;
	}

	@Override
	public AsynchReply run(SearchPathSingleObject objectPath, ParameterValue[] parameterValues, Option[] options)
			throws RemoteException {
		return session().run(objectPath.get_value(), null, parameterValues, options);
	}

	@Override
	public AsynchReply runSpecification(AsynchSpecification specification, ParameterValue[] parameterValues,
			Option[] options) throws RemoteException {
		if (specification instanceof ReportServiceMetadataSpecification) {
			return session().metadata(specification.getValue().get_value());
		}
		return session().run(null, specification.getValue().get_value(), parameterValues, options);
	}

	@Override
	public AsynchReply getParameters(SearchPathSingleObject objectPath, ParameterValue[] parameterValues,
			Option[] options) throws RemoteException {
		return session().parameters(objectPath.get_value(), null);
	}

	@Override
	public AsynchReply getParametersSpecification(AsynchSpecification specification, ParameterValue[] parameterValues,
			Option[] options) throws RemoteException {
		return session().parameters(null, specification.getValue().get_value());
	}

	@Override
	public AsynchReply wait(AsynchRequest conversation, ParameterValue[] parameterValues, Option[] options)
			throws RemoteException {
		return session().conversation(conversation, false);
	}

	@Override
	public AsynchReply getOutput(AsynchRequest conversation, ParameterValue[] parameterValues, Option[] options)
			throws RemoteException {
		return session().conversation(conversation, false);
	}

	@Override
	public AsynchReply nextPage(AsynchRequest conversation, ParameterValue[] parameterValues, Option[] options)
			throws RemoteException {
		return session().conversation(conversation, true);
	}

	/**
	 * In this stub, cancel releases the conversation, just as release does.
	 */
	@Override
	public void cancel(AsynchRequest conversation) throws RemoteException {
		session().release(conversation);
	}

	@Override
	public void release(AsynchRequest conversation) throws RemoteException {
		session().release(conversation);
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
