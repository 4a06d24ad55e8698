package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class AsynchOptionInt extends Option {
	private AsynchOptionEnum name;
	private int value;

	public AsynchOptionEnum getName() {
		return name;
	}

	public void setName(AsynchOptionEnum name) {
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
