package com.cognos.developer.schemas.bibus._3;

import org.apache.axis.types.UnsignedLong;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class UnsignedLongProp {
	private UnsignedLong value;

	public UnsignedLongProp(UnsignedLong value) {
		this.value = value;
	}

	public UnsignedLong getValue() {
		return value;
	}
}
