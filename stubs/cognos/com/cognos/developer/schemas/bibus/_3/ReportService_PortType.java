package com.cognos.developer.schemas.bibus._3;

import java.rmi.Remote;
import java.rmi.RemoteException;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public interface ReportService_PortType extends Remote {
	AsynchReply run(SearchPathSingleObject objectPath, ParameterValue[] parameterValues, Option[] options)
			throws RemoteException;

	AsynchReply runSpecification(AsynchSpecification specification, ParameterValue[] parameterValues, Option[] options)
			throws RemoteException;

	AsynchReply getParameters(SearchPathSingleObject objectPath, ParameterValue[] parameterValues, Option[] options)
			throws RemoteException;

	AsynchReply getParametersSpecification(AsynchSpecification specification, ParameterValue[] parameterValues,
			Option[] options) throws RemoteException;

	AsynchReply wait(AsynchRequest conversation, ParameterValue[] parameterValues, Option[] options)
			throws RemoteException;

	AsynchReply getOutput(AsynchRequest conversation, ParameterValue[] parameterValues, Option[] options)
			throws RemoteException;

	AsynchReply nextPage(AsynchRequest conversation, ParameterValue[] parameterValues, Option[] options)
			throws RemoteException;

	void cancel(AsynchRequest conversation) throws RemoteException;

	void release(AsynchRequest conversation) throws RemoteException;
}
