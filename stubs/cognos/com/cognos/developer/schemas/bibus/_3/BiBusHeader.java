package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class BiBusHeader {
	private HdrSession hdrSession;
	private TrackingInfo tracking;
	private RoutingInfo routing;

	public HdrSession getHdrSession() {
		return hdrSession;
	}

	public void setHdrSession(HdrSession hdrSession) {
		this.hdrSession = hdrSession;
	}

	public void setTracking(TrackingInfo tracking) {
		this.tracking = tracking;
	}

	public void setRouting(RoutingInfo routing) {
		this.routing = routing;
	}
}
