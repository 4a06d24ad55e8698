package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class Specification {
	private String value;

	public Specification() {
	}

	public Specification(String value) {
		this.value = value;
	}

	public String get_value() {
		return value;
	}

	public void set_value(String value) {
		this.value = value;
	}
}
