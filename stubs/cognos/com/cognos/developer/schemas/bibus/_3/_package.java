package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class _package extends BaseClass {
	private StringProp routingServerGroup;

	public StringProp getRoutingServerGroup() {
		return routingServerGroup;
	}

	public void setRoutingServerGroup(StringProp routingServerGroup) {
		this.routingServerGroup = routingServerGroup;
	}
}
