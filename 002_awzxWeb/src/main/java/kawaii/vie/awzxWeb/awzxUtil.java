/*
 * Wires a WebView to a WebChromeClient that forwards file-chooser and progress events to an
 * awzxChromeClient. Fullscreen video goes first through a shared static awzxVideo and then to the
 * same client. init stores three button bitmaps that each new awzxVideo receives, so init must run
 * before setWebChromeClient. isVideoState lets callers close an active fullscreen video.
 */
package kawaii.vie.awzxWeb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class awzxUtil {

    private static int defaultOrientation;
    private static Bitmap lockBitmap = null;
    private static Bitmap unlockBitmap = null;
    private static Bitmap orientationBitmap = null;

    public static void init(Bitmap lockBitmap, Bitmap unlockBitmap, Bitmap orientationBitmap) {
        awzxUtil.lockBitmap = lockBitmap;
        awzxUtil.unlockBitmap = unlockBitmap;
        awzxUtil.orientationBitmap = orientationBitmap;
    }

    /**
     * Replaced on every setWebChromeClient call, so it refers only to the most recently wired
     * WebView.
     */
    public static awzxVideo video;


    public static void setWebChromeClient(Activity activity, WebView webView, awzxChromeClient client) {
        video = new awzxVideo(activity, webView);
        video.init(lockBitmap, unlockBitmap, orientationBitmap);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                client.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                // Returning true tells the WebView the chooser is handled, so the client must
                // eventually call filePathCallback, with null to cancel, or later chooser requests
                // stall.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                client.onProgressChanged(view, newProgress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The video enters fullscreen first, so the client receives a session that is
                // already laid out.
                video.onShowCustomView(view, callback, defaultOrientation);
                client.onShowCustomView(view, callback, video);
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                video.onShowCustomView(view, callback, requestedOrientation);
                client.onShowCustomView(view, callback, video);
            }

            @Override
            public void onHideCustomView() {
                video.onHideCustomView();
                client.onHideCustomView();
            }

        });
    }


    /**
     * Despite the name, this closes the video when one is showing. It returns true after hiding
     * it, and false when none is active or setWebChromeClient has not run yet.
     */
    public static boolean isVideoState() {
        if (video != null && video.isVideoState()) {
            video.onHideCustomView();
            return true;
        }
        return false;
    }


}
