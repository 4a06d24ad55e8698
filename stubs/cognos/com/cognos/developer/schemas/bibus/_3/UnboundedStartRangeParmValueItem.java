package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class UnboundedStartRangeParmValueItem extends ParmValueItem {
	private final SimpleParmValueItem end;

	public UnboundedStartRangeParmValueItem(boolean inclusive, SimpleParmValueItem end) {
		setInclusive(inclusive);
		this.end = end;
	}

	public SimpleParmValueItem getEnd() {
		return end;
	}
}
