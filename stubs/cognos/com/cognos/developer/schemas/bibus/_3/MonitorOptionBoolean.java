package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class MonitorOptionBoolean extends Option {
	private MonitorOptionEnum name;
	private boolean value;

	public MonitorOptionEnum getName() {
		return name;
	}

	public void setName(MonitorOptionEnum name) {
		this.name = name;
	}

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}
}
