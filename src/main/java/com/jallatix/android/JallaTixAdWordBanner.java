/*
 * A word-banner ad, the type that JallaTixAdWordBannerListener's callbacks name.
 */
package com.jallatix.android;

public class JallaTixAdWordBanner {
}
