package com.adsmogo.informationflow.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The name and the suffixes of the library's own server domain: cfg.adsmogo.com and its
 * mirrors.
 */
public class AdsMogoRequestDomain {

	private static final List<String> DOMAIN_SUFFIXES = Collections.unmodifiableList(Arrays.asList(".com", ".net", ".mobi"));

	public static String getDomainName() {
		return "adsmogo";
	}

	public static List<String> getDomainSuffixes() {
		return DOMAIN_SUFFIXES;
	}
}
