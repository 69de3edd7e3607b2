package io.localdemo.cashwalk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows one support page in a WebView. Navigation stays on support URLs. */
public final class SupportActivity extends Activity {
  private WebView web;

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    String url = getIntent().getStringExtra("support_url");
    if (!SupportUrl.isSupportUrl(url)) {
      finish();
      return;
    }
    web = new WebView(this);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true blocks every link that leaves the support pages.
        return !SupportUrl.isSupportUrl(request.getUrl().toString());
      }
    });
    setContentView(web);
    web.loadUrl(url);
  }

  @Override
  protected void onDestroy() {
    if (web != null) {
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }
}
