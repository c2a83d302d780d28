package com.adsmogo.adview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.ClickAdapterRegistry;

/**
 * Opens an ad's click link. When the page has loaded, the adapter registered under the
 * "sendClickSingleton" extra is told once, and leaves the registry.
 */
public class AdsMogoWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String key = getIntent().getStringExtra("sendClickSingleton");
		final WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				final AdsMogoAdapter adapter = key == null ? null : ClickAdapterRegistry.getAdapters().remove(key);
				if (adapter != null) {
					adapter.onPageComplete();
				}
			}
		});
		webView.loadUrl(getIntent().getStringExtra("link"));
		setContentView(webView);
	}
}
