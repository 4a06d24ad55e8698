package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class BaseClassArrayProp {
	private BaseClass[] value;

	public BaseClassArrayProp(BaseClass[] value) {
		this.value = value;
	}

	public BaseClass[] getValue() {
		return value;
	}
}
