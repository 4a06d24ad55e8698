package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class HdrSession {
	private CookieVar[] cookieVars;
	private SetCookieVar[] setCookieVars;

	public CookieVar[] getCookieVars() {
		return cookieVars;
	}

	public void setCookieVars(CookieVar[] cookieVars) {
		this.cookieVars = cookieVars;
	}

	public SetCookieVar[] getSetCookieVars() {
		return setCookieVars;
	}

	public void setSetCookieVars(SetCookieVar[] setCookieVars) {
		this.setCookieVars = setCookieVars;
	}
}
