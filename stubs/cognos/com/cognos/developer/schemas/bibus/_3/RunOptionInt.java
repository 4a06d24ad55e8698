package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class RunOptionInt extends Option {
	private RunOptionEnum name;
	private int value;

	public RunOptionEnum getName() {
		return name;
	}

	public void setName(RunOptionEnum name) {
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
