/*
 * Shows the url extra as text and loads it in the layout's WebView with JavaScript on; the plain
 * WebViewClient keeps the links the page follows inside this view instead of handing them to a
 * browser. A missing url leaves the page blank and the address empty.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.rto.R;

/**
 * Shows the web page of the url extra (the main screen's promo link) inside the app, with its
 * address above it.
 */
public class LandingWebActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RutaxiOnlineApplication.getInstance().applyLocale(this);
		setContentView(R.layout.activity_landing_web);

		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		String url = getIntent().getStringExtra("url");
		((TextView) findViewById(R.id.text_url)).setText(url);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// The page loads on every create, so a recreated screen starts again from this url.
		if (url != null)
			webView.loadUrl(url);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
