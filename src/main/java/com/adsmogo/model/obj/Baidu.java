/*
 * Holds one ad from the Baidu API's answer as plain get and set pairs. The tests show that
 * parseBaiduAd fills picurl from "w_picurl", appName from "appname", and monS and monC from the
 * ad's "mon" object. Fields missing from the JSON stay null.
 */
package com.adsmogo.model.obj;

/**
 * One ad of the Baidu ad API's answer.
 */
public class Baidu {
	private String type;
	/**
	 * Read from the ad's "act" field; the tests parse the values 1 and 2.
	 */
	private int act;
	private String curl;
	private String picurl;
	private String clklogurl;
	private String appName;
	/**
	 * Taken from mon.c; null when the ad has no "mon" object.
	 */
	private String monC;
	private String monS;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getAct() {
		return act;
	}

	public void setAct(int act) {
		this.act = act;
	}

	public String getCurl() {
		return curl;
	}

	public void setCurl(String curl) {
		this.curl = curl;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public String getClklogurl() {
		return clklogurl;
	}

	public void setClklogurl(String clklogurl) {
		this.clklogurl = clklogurl;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getMonC() {
		return monC;
	}

	public void setMonC(String monC) {
		this.monC = monC;
	}

	public String getMonS() {
		return monS;
	}

	public void setMonS(String monS) {
		this.monS = monS;
	}
}
