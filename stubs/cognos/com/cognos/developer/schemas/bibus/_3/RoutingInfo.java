package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class RoutingInfo {
	private String value;

	public RoutingInfo() {
	}

	public RoutingInfo(String value) {
		this.value = value;
	}

	public String getRoutingServerGroup() {
		return value;
	}

	public void setRoutingServerGroup(String value) {
		this.value = value;
	}
}
