/*
 * WebView client that keeps the view from following links and, when the dialog state is dirty,
 * reloads once after the page finishes; the flag is then cleared so the reload does not repeat.
 */
package com.brilalix.mapengine;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ReloadOnFinishClient extends WebViewClient {
	MapDialogs state;
	WebView webView;
	
	public ReloadOnFinishClient(WebView webView, MapDialogs state) {
		this.webView = webView;
		this.state = state;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return true;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		try {
			if (state.dirty) {
				webView.reload();
			}

			state.dirty = false;
		} catch (Exception e) {
		}
	}

}
