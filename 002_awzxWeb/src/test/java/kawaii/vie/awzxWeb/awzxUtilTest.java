/*
 * Robolectric tests for awzxUtil's fullscreen video handling in a WebView. setUp passes three icon
 * bitmaps to awzxUtil.init, installs its WebChromeClient with a recording awzxChromeClient, and
 * then calls that installed client's callbacks directly. Showing a custom view hides the WebView,
 * puts the view in a black layer on the decor view with lock and orientation buttons, forces
 * landscape and keeps the screen on. Leaving restores portrait, the WebView and the window flag,
 * and calls the platform callback. Button auto-hide is tested by advancing the main looper's
 * clock.
 */
package kawaii.vie.awzxWeb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class awzxUtilTest {

    /**
     * Three distinct 4x4 bitmaps, so assertSame can tell which icon a button shows.
     */
    private final Bitmap lock = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    private final Bitmap unlock = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    private final Bitmap orientation = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    private Activity activity;
    private WebView webView;
    private WebChromeClient chromeClient;
    private final Client client = new Client();
    private View video;

    /**
     * Records what awzxUtil forwards; progress starts at -1 so a forwarded 42 can't be mistaken
     * for a default.
     */
    static class Client implements awzxChromeClient {
        int progress = -1;
        boolean chooserShown;
        awzxVideo shownBy;
        boolean hidden;

        @Override
        public void onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            chooserShown = true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progress = newProgress;
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback, awzxVideo awzxVideo) {
            shownBy = awzxVideo;
        }

        @Override
        public void onHideCustomView() {
            hidden = true;
        }
    }

    /**
     * Counts onCustomViewHidden calls, made each time awzxUtil gives a view back or refuses one.
     */
    static class Callback implements WebChromeClient.CustomViewCallback {
        int hiddenCalls;

        @Override
        public void onCustomViewHidden() {
            hiddenCalls++;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        video = new View(activity);
        activity.setContentView(webView);
        // init runs before setWebChromeClient, and the installed client is read back from the
        // WebView's shadow so tests can call it as the page would.
        awzxUtil.init(lock, unlock, orientation);
        awzxUtil.setWebChromeClient(activity, webView, client);
        chromeClient = shadowOf(webView).getWebChromeClient();
    }

    private ViewGroup layer() {
        // awzxUtil wraps the custom view in its own container, so the view's parent is that layer.
        return (ViewGroup) video.getParent();
    }

    private ViewGroup card(int index) {
        // The layer's child at index 2 holds the control cards: index 0 is the lock button, index
        // 1 the orientation button.
        return (ViewGroup) ((ViewGroup) layer().getChildAt(2)).getChildAt(index);
    }

    private Bitmap icon(int index) {
        // Each card's first child wraps the ImageView whose drawable carries the icon bitmap.
        ImageView image = (ImageView) ((ViewGroup) card(index).getChildAt(0)).getChildAt(0);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static boolean touch(View view) {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (1, 1); the result tells whether any view in the target consumed
        // it.
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private static void advance(int millis) {
        // Runs main-looper tasks due within the given time, which fires delayed hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void callbacksReachTheClient() {
        chromeClient.onProgressChanged(webView, 42);
        assertEquals(42, client.progress);

        // Null callback and params are forwarded unchanged, and the wrapper still reports the
        // chooser as handled.
        assertTrue(chromeClient.onShowFileChooser(webView, null, null));
        assertTrue(client.chooserShown);
    }

    @Test
    public void showCustomViewGoesFullscreenOnce() {
        Callback callback = new Callback();
        chromeClient.onShowCustomView(video, callback);

        assertEquals(View.GONE, webView.getVisibility());
        assertSame(activity.getWindow().getDecorView(), layer().getParent());
        assertEquals(Color.BLACK, ((ColorDrawable) layer().getBackground()).getColor());
        assertEquals(View.VISIBLE, card(0).getVisibility());
        assertSame(orientation, icon(1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(keepsScreenOn());
        assertSame(awzxUtil.video, client.shownBy);
        assertTrue(client.shownBy.isVideoState());

        Callback second = new Callback();
        View secondView = new View(activity);
        chromeClient.onShowCustomView(secondView, second);
        // A second show while fullscreen is refused at once: its callback is told the view is
        // hidden, the view is never attached, and the first session stays intact.
        assertEquals(1, second.hiddenCalls);
        assertNull(secondView.getParent());
        assertEquals(0, callback.hiddenCalls);
        assertTrue(awzxUtil.video.isVideoState());
    }

    @Test
    public void controlButtonsHideLockAndTurn() {
        chromeClient.onShowCustomView(video, new Callback());
        // After 2000 ms idle both cards are hidden; a touch on the video is not consumed but
        // brings the lock card back.
        advance(2000);
        assertEquals(View.GONE, card(0).getVisibility());
        assertEquals(View.GONE, card(1).getVisibility());
        assertFalse(touch(video));
        assertEquals(View.VISIBLE, card(0).getVisibility());

        // Locking swaps the icon to unlock and shows the overlay at layer index 1, which then
        // swallows touches; while locked, the cards stay visible even after 5000 ms.
        card(0).getChildAt(0).performClick();
        assertSame(unlock, icon(0));
        assertTrue(touch(layer().getChildAt(1)));
        advance(5000);
        assertEquals(View.VISIBLE, card(0).getVisibility());
        assertEquals(View.VISIBLE, card(1).getVisibility());
        // Unlocking restores the lock icon and hides the overlay again.
        card(0).getChildAt(0).performClick();
        assertSame(lock, icon(0));
        assertEquals(View.GONE, layer().getChildAt(1).getVisibility());

        // Each click of the orientation button toggles between portrait and landscape.
        card(1).getChildAt(0).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        card(1).getChildAt(0).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void backPressAndHideLeaveFullscreen() {
        Callback callback = new Callback();
        chromeClient.onShowCustomView(video, callback);

        // awzxUtil.isVideoState() acts as the back-press check: while fullscreen it leaves
        // fullscreen and returns true, so the later call returns false.
        assertTrue(awzxUtil.isVideoState());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(keepsScreenOn());
        assertEquals(1, callback.hiddenCalls);
        assertNull(video.getParent());
        assertFalse(awzxUtil.isVideoState());
        // Leaving by back press does not call the client's onHideCustomView.
        assertFalse(client.hidden);

        chromeClient.onShowCustomView(video, callback);
        // The page's own hide forwards to the client and, like back press, calls the platform
        // callback once more.
        chromeClient.onHideCustomView();
        assertTrue(client.hidden);
        assertEquals(2, callback.hiddenCalls);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(awzxUtil.video.isVideoState());

        chromeClient.onShowCustomView(video, callback);
        // video.event() behaves the same way: true while it ends the session, false once nothing
        // is shown.
        assertTrue(awzxUtil.video.event());
        assertFalse(awzxUtil.video.event());
        assertEquals(3, callback.hiddenCalls);

        // Earlier sessions left within two seconds leave no overlay or buttons behind.
        chromeClient.onShowCustomView(video, callback);
        // Three children: the video, the overlay at index 1 and the card row at index 2.
        assertEquals(3, layer().getChildCount());
    }
}
