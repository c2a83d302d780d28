package com.adsmogo.model.obj;

/**
 * One ad source of the configuration: its name and its key (for Baidu, JSON with AppID and
 * AppSEC).
 */
public class Ration {
	public String name;
	public String key;
}
