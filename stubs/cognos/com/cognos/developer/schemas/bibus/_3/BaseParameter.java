package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class BaseParameter {
	private final String name;
	private final ParameterDataTypeEnum type;
	private final ParameterCapabilityEnum[] capabilities;

	public BaseParameter(String name, ParameterDataTypeEnum type, ParameterCapabilityEnum[] capabilities) {
		this.name = name;
		this.type = type;
		this.capabilities = capabilities;
	}

	public String getName() {
		return name;
	}

	public ParameterDataTypeEnum getType() {
		return type;
	}

	public ParameterCapabilityEnum[] getCapabilities() {
		return capabilities;
	}
}
