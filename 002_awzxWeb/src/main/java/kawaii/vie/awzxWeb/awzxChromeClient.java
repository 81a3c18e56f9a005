/*
 * Callback contract for the host app: awzxUtil forwards file-chooser requests, load progress and
 * fullscreen show and hide events to it, and passes the awzxVideo that manages fullscreen on show.
 */
package kawaii.vie.awzxWeb;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public interface awzxChromeClient {

    public void onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    public void onProgressChanged(WebView view, int newProgress);

    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback, awzxVideo awzxVideo);

    public void onHideCustomView();

}
