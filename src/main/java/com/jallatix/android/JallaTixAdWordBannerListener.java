/*
 * Callback interface for a word-banner ad: implementers are told when the banner is shown, hidden,
 * closed or clicked, when it fails, and when it opens or hides a popup window.
 */
package com.jallatix.android;

public abstract interface JallaTixAdWordBannerListener
{
  public abstract void onJallaTixWordBannerShow(JallaTixAdWordBanner banner);

  public abstract void onJallaTixWordBannerHide(JallaTixAdWordBanner banner);

  public abstract void onJallaTixWordBannerClose(JallaTixAdWordBanner banner);

  public abstract void onJallaTixWordBannerClick(JallaTixAdWordBanner banner);

  public abstract void onJallaTixWordBannerError(JallaTixAdWordBanner banner);

  public abstract void onJallaTixWordBannerPopupWindow(JallaTixAdWordBanner banner);

  public abstract void onJallaTixWordBannerHideWindow(JallaTixAdWordBanner banner);
}
