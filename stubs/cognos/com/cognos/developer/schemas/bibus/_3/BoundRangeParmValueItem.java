package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class BoundRangeParmValueItem extends ParmValueItem {
	private final SimpleParmValueItem end;
	private final SimpleParmValueItem start;

	public BoundRangeParmValueItem(boolean inclusive, SimpleParmValueItem end, SimpleParmValueItem start) {
		setInclusive(inclusive);
		this.end = end;
		this.start = start;
	}

	public SimpleParmValueItem getEnd() {
		return end;
	}

	public SimpleParmValueItem getStart() {
		return start;
	}
}
