/*
 * Process-wide static settings for the pay screens: the pay server base address, the last
 * mini-program token and the pay type names.
 */
package com.privatra.pay;

public class MainApplication {
	/** 小程序支付后查询的订单token */
	public static String TOKEN_ID;
	/** 支付服务器地址, 由宿主应用设置, 例如 "https://pay.example.com/" */
	public static String PAY_SERVER_URL;

	/** 支付类型 */
	public static final String PAY_MINI_PROGRAM = "pay.weixin.mini.program";
	public static final String PAY_NEW_ZFB_WAP = "pay.alipay.new.wap";
	public static final String PAY_JD_WAP = "pay.jd.wap";
}
