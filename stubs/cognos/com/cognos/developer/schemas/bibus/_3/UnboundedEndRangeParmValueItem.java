package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class UnboundedEndRangeParmValueItem extends ParmValueItem {
	private final SimpleParmValueItem start;

	public UnboundedEndRangeParmValueItem(boolean inclusive, SimpleParmValueItem start) {
		setInclusive(inclusive);
		this.start = start;
	}

	public SimpleParmValueItem getStart() {
		return start;
	}
}
