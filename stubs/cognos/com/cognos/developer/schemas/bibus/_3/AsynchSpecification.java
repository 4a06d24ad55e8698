package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public abstract class AsynchSpecification {
	private Specification value;

	public Specification getValue() {
		return value;
	}

	public void setValue(Specification value) {
		this.value = value;
	}
}
