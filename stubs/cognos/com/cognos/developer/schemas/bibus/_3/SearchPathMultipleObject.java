package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class SearchPathMultipleObject {
	private String value;

	public SearchPathMultipleObject() {
	}

	public SearchPathMultipleObject(String value) {
		this.value = value;
	}

	public String get_value() {
		return value;
	}

	public void set_value(String value) {
		this.value = value;
	}
}
