package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class RunOptionOutputEncapsulation extends Option {
	private RunOptionEnum name;
	private OutputEncapsulationEnum value;

	public RunOptionEnum getName() {
		return name;
	}

	public void setName(RunOptionEnum name) {
		this.name = name;
	}

	public OutputEncapsulationEnum getValue() {
		return value;
	}

	public void setValue(OutputEncapsulationEnum value) {
		this.value = value;
	}
}
