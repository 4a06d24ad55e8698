package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class AsynchDetailParameters extends AsynchDetail {
	private BaseParameter[] value;

	public AsynchDetailParameters(BaseParameter[] value) {
		this.value = value;
	}

	public BaseParameter[] getParameters() {
		return value;
	}
}
