package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class AsynchReply {
	private final AsynchReplyStatusEnum status;
	private final AsynchDetail[] details;
	private final AsynchSecondaryRequest[] secondaryRequests;
	private final AsynchRequest primaryRequest;

	public AsynchReply(AsynchReplyStatusEnum status, AsynchDetail[] details, AsynchSecondaryRequest[] secondaryRequests,
			AsynchRequest primaryRequest) {
		this.status = status;
		this.details = details;
		this.secondaryRequests = secondaryRequests;
		this.primaryRequest = primaryRequest;
	}

	public AsynchReplyStatusEnum getStatus() {
		return status;
	}

	public AsynchDetail[] getDetails() {
		return details;
	}

	public AsynchSecondaryRequest[] getSecondaryRequests() {
		return secondaryRequests;
	}

	public AsynchRequest getPrimaryRequest() {
		return primaryRequest;
	}
}
