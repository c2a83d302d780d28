package com.adsmogo.informationflow.util;

/**
 * The information-flow code's name for the library's log, com.adsmogo.util.L.
 */
public class L extends com.adsmogo.util.L {
}
