package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class Output extends BaseClass {
	private UnsignedLongProp dataSize;
	private Base64BinaryProp data;

	public UnsignedLongProp getDataSize() {
		return dataSize;
	}

	public void setDataSize(UnsignedLongProp dataSize) {
		this.dataSize = dataSize;
	}

	public Base64BinaryProp getData() {
		return data;
	}

	public void setData(Base64BinaryProp data) {
		this.data = data;
	}
}
