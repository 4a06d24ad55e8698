package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class AsynchDetailParameterValues extends AsynchDetail {
	private ParameterValue[] value;

	public AsynchDetailParameterValues(ParameterValue[] value) {
		this.value = value;
	}

	public ParameterValue[] getParameters() {
		return value;
	}
}
