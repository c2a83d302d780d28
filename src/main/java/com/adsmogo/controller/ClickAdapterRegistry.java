package com.adsmogo.controller;

import com.adsmogo.adapters.AdsMogoAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the adapters whose click pages are open, under the key that AdsMogoWebView gets.
 */
public class ClickAdapterRegistry {

	private static final ClickAdapterRegistry instance = new ClickAdapterRegistry();
	private static final Map<String, AdsMogoAdapter> adapters = new ConcurrentHashMap<String, AdsMogoAdapter>();

	public static ClickAdapterRegistry getInstance() {
		return instance;
	}

	public static Map<String, AdsMogoAdapter> getAdapters() {
		return adapters;
	}
}
