package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class AsynchOptionBoolean extends Option {
	private AsynchOptionEnum name;
	private boolean value;

	public AsynchOptionEnum getName() {
		return name;
	}

	public void setName(AsynchOptionEnum name) {
		this.name = name;
	}

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}
}
