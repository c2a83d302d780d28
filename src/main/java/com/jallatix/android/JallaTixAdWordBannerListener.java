/*
 * Callback interface for a word-banner ad: implementers are told when the banner is shown, hidden,
 * closed or clicked, when it fails, and when it opens or hides a popup window.
 */
package com.jallatix.android;

public interface JallaTixAdWordBannerListener
{
  void onJallaTixWordBannerShow(JallaTixAdWordBanner banner);

  void onJallaTixWordBannerHide(JallaTixAdWordBanner banner);

  void onJallaTixWordBannerClose(JallaTixAdWordBanner banner);

  void onJallaTixWordBannerClick(JallaTixAdWordBanner banner);

  void onJallaTixWordBannerError(JallaTixAdWordBanner banner);

  void onJallaTixWordBannerPopupWindow(JallaTixAdWordBanner banner);

  void onJallaTixWordBannerHideWindow(JallaTixAdWordBanner banner);
}
