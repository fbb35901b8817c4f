/*
 * Mutable holder for the token, merchant order number and trade type of a mini-program query;
 * SmallProgramQueryOrder turns each non-null field into a query parameter and drops null ones.
 */
package com.privatra.pay.bean;

public class RequestMsg {
	private String tokenId;
	private String outTradeNo;
	private String tradeType;

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public String getOutTradeNo() {
		return outTradeNo;
	}

	public void setOutTradeNo(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}

	public String getTradeType() {
		return tradeType;
	}

	public void setTradeType(String tradeType) {
		this.tradeType = tradeType;
	}
}
