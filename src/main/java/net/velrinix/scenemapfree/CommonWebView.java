/*
 * Shows one web page under a title bar; subclasses change the page and title by overriding
 * getPageName and getPageUrl, which onCreate calls only after the layout is set.
 */
package net.velrinix.scenemapfree;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// 导航栏（返回、标题）下的网页，页面与标题来自 extras "url"、"name"
public class CommonWebView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_web);
        TextView titleTextView = findViewById(R.id.navigation_title);
        titleTextView.setText(getPageName());

        WebView webview = findViewById(R.id.webview);
        // Pages need JavaScript and DOM storage, and a plain WebViewClient keeps link clicks
        // loading inside this WebView instead of handing them to another app.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(getPageUrl());
    }

    protected String getPageName() {
        return getIntent().getStringExtra("name");
    }

    protected String getPageUrl() {
        return getIntent().getStringExtra("url");
    }

    /**
     * 返回按钮点击
     * @param view
     */
    public void onBackClick(View view) {
        finish();
    }
}
