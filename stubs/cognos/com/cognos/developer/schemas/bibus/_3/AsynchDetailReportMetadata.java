package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class AsynchDetailReportMetadata extends AsynchDetail {
	private XmlEncodedXML value;

	public AsynchDetailReportMetadata(XmlEncodedXML value) {
		this.value = value;
	}

	public XmlEncodedXML getMetadata() {
		return value;
	}
}
