/*
 * Immutable pair of the status and resCode fields read from a pay server query reply; either is
 * null when the reply lacks it.
 */
package com.privatra.pay.bean;

/**
 * 支付服务器返回的订单查询结果
 */
public class OrderBena {
	private final String status;
	private final String resCode;

	public OrderBena(String status, String resCode) {
		this.status = status;
		this.resCode = resCode;
	}

	public String getStatus() {
		return status;
	}

	public String getResCode() {
		return resCode;
	}
}
