package com.brilalix.mapoverlay;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps links of the help page inside the dialog's web view instead of opening a browser.
 */
final class WebDialogViewClient extends WebViewClient {
	DialogFactory dialogs;
	WebView webView;

	public WebDialogViewClient(WebView webView, DialogFactory dialogs) {
		this.webView = webView;
		this.dialogs = dialogs;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}
}
