package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class AsynchDetailReportOutput extends AsynchDetail {
	private final BaseClass[] outputObjects;
	private final String[] outputPages;

	public AsynchDetailReportOutput(BaseClass[] outputObjects, String[] outputPages) {
		this.outputObjects = outputObjects;
		this.outputPages = outputPages;
	}

	public BaseClass[] getOutputObjects() {
		return outputObjects;
	}

	public String[] getOutputPages() {
		return outputPages;
	}
}
