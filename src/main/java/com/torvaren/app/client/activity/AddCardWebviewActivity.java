package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.rto.R;

/**
 * The bank's page where a card is bound, at the "url" that the add-card request returned. The
 * card list screen reloads the cards when this one closes, whatever the page did.
 */
public class AddCardWebviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RutaxiOnlineApplication.getInstance().applyLocale(this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.cards_add);
        }

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bank's page and the pages it leads to stay in this screen.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        if (savedInstanceState == null)
            webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
