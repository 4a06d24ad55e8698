package com.cognos.developer.schemas.bibus._3;

import java.util.Calendar;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class DateTimeProp {
	private Calendar value;

	public DateTimeProp(Calendar value) {
		this.value = value;
	}

	public Calendar getValue() {
		return value;
	}
}
