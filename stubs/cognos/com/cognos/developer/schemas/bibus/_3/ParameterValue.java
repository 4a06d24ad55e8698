package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class ParameterValue {
	private String name;
	private ParmValueItem[] value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ParmValueItem[] getValue() {
		return value;
	}

	public void setValue(ParmValueItem[] value) {
		this.value = value;
	}
}
