package com.cognos.developer.schemas.bibus._3;

import java.math.BigInteger;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public class QueryOptions {
	private BigInteger maxDataBytes;
	private BigInteger skipDataBytes;
	private EncodingEnum dataEncoding;

	public BigInteger getMaxDataBytes() {
		return maxDataBytes;
	}

	public void setMaxDataBytes(BigInteger maxDataBytes) {
		this.maxDataBytes = maxDataBytes;
	}

	public BigInteger getSkipDataBytes() {
		return skipDataBytes;
	}

	public void setSkipDataBytes(BigInteger skipDataBytes) {
		this.skipDataBytes = skipDataBytes;
	}

	public EncodingEnum getDataEncoding() {
		return dataEncoding;
	}

	public void setDataEncoding(EncodingEnum dataEncoding) {
		this.dataEncoding = dataEncoding;
	}
}
