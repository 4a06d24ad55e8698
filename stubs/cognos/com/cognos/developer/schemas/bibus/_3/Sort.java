package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class Sort {
	private final OrderEnum order;
	private final PropEnum propName;

	public Sort(OrderEnum order, PropEnum propName) {
		this.order = order;
		this.propName = propName;
	}

	public OrderEnum getOrder() {
		return order;
	}

	public PropEnum getPropName() {
		return propName;
	}
}
