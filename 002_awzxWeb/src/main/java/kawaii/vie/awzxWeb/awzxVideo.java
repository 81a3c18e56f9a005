/*
 * Hosts the WebView's fullscreen custom view. onShowCustomView hides the WebView and places the
 * page's view in a black FrameLayout added to the window decor. It then enters immersive mode,
 * turns on needed window flags and adds a transparent touch overlay with a lock button and an
 * orientation button. onHideCustomView undoes these steps, reports the hide to the saved callback
 * and shows the WebView again. mMovieView marks an active session, and isVideoState and event read
 * it. A Handler hides the buttons two seconds after the last touch unless the lock is on.
 */
package kawaii.vie.awzxWeb;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import java.util.HashSet;
import java.util.Set;

public class awzxVideo {

    /**
     * Non-null exactly while a fullscreen session is active; it rejects a second show and gates
     * every hide.
     */
    private View mMovieView = null;
    private ViewGroup mMovieParentView = null;
    /**
     * Window flags that onShowCustomView turned on because they were off, stored as (flag, 0) so
     * onHideCustomView can clear them with setFlags(0, flag).
     */
    private Set<Pair<Integer, Integer>> mFlags = new HashSet<>();
    private Activity mActivity;
    private WebView mWebView;
    private WebChromeClient.CustomViewCallback mCallback;
    /**
     * While true, the overlay is visible and swallows touches, and the buttons stay up instead of
     * auto-hiding.
     */
    private boolean isLocked = false;
    private View overlayView;
    private Bitmap unlockBitmap;
    private Bitmap lockBitmap;
    private Bitmap orientationBitmap;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this object must be
     * built on a thread that has one, normally the UI thread.
     */
    private Handler handler = new Handler();
    private Runnable hideButtonsRunnable;
    /**
     * Recreated by each createControlButtons call and null until the first show.
     */
    private CardView lockCard;
    private CardView orientationCard;


    public awzxVideo(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
        hideButtonsRunnable = new Runnable() {

            @Override
            public void run() {
                hideControlButtons();
            }

        };
    }

    /**
     * The bitmaps are read when the buttons are built and when the lock toggles, so this must run
     * before the first show.
     */
    public void init(Bitmap lock, Bitmap unlock, Bitmap orientation) {
        lockBitmap = lock;
        unlockBitmap = unlock;
        orientationBitmap = orientation;
    }

    /**
     * From Android P the window may also draw into short-edge display cutouts, and the layout
     * flags let content sit under the system bars; older versions only hide the bars. Sticky
     * immersion lets a swipe reveal the bars briefly without leaving the mode.
     */
    private void hideBottomUIMenu() {
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = mActivity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        View decorView = mActivity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Removing the pending hide first restarts the countdown, so the buttons vanish 2000 ms after
     * the most recent call rather than after the first.
     */
    public void showControlButtons() {
        handler.removeCallbacks(hideButtonsRunnable);
        if (lockCard != null) {
            lockCard.setVisibility(View.VISIBLE);
        }
        if (orientationCard != null) {
            orientationCard.setVisibility(View.VISIBLE);
        }
        handler.postDelayed(hideButtonsRunnable, 2000);
    }

    /**
     * While locked both buttons stay visible, so the user can always reach the unlock button.
     */
    private void hideControlButtons() {
        if (lockCard != null && !isLocked) {
            lockCard.setVisibility(View.GONE);
        }
        if (orientationCard != null && !isLocked) {
            orientationCard.setVisibility(View.GONE);
        }
    }


    /**
     * Runs on every show, so each fullscreen session adds a fresh overlay and button column to the
     * same parent; onHideCustomView removes them again.
     */
    private void createControlButtons() {
        if (mMovieParentView == null || mActivity == null) {
            return;
        }
        overlayView = new View(mActivity);
        overlayView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        overlayView.setBackgroundColor(Color.TRANSPARENT);
        overlayView.setVisibility(View.GONE);
        // Returning isLocked swallows every touch while locked, so none reaches the video below.
        // When unlocked the overlay is GONE and gets no touches anyway.
        overlayView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isLocked && event.getAction() == MotionEvent.ACTION_DOWN) {
                    showControlButtons();
                }
                return isLocked;
            }

        });

        FrameLayout controlLayout = new FrameLayout(mActivity);
        // A column 50 dp wide, pinned to the end edge with a 20 dp right margin, holds both cards.
        FrameLayout.LayoutParams controlLayoutParams = new FrameLayout.LayoutParams(dpToPx(50), FrameLayout.LayoutParams.MATCH_PARENT);
        controlLayoutParams.gravity = android.view.Gravity.END;
        controlLayoutParams.setMargins(0, 0, dpToPx(20), 0);
        controlLayout.setLayoutParams(controlLayoutParams);

        // The radius is half the 50 dp card size, so each card is round. With CENTER_VERTICAL, a
        // topMargin of -30 dp lifts the lock card and +30 dp lowers the orientation card; at
        // density 2 they sit 60 px above and below centre, leaving a 20 px gap between the 100 px
        // cards.
        float radius = dpToPx(25);
        int margin = dpToPx(30);

        lockCard = new CardView(mActivity);
        FrameLayout.LayoutParams lockLayoutParams = new FrameLayout.LayoutParams(dpToPx(50), dpToPx(50));
        lockLayoutParams.topMargin = -margin;
        lockLayoutParams.gravity = android.view.Gravity.CENTER_VERTICAL;
        // Alpha 0x80 makes the white card about half transparent over the video.
        lockCard.setCardBackgroundColor(Color.parseColor("#80ffffff"));
        lockCard.setLayoutParams(lockLayoutParams);
        lockCard.setRadius(radius);
        lockCard.setCardElevation(dpToPx(5));

        orientationCard = new CardView(mActivity);
        FrameLayout.LayoutParams orientationLayoutParams = new FrameLayout.LayoutParams(dpToPx(50), dpToPx(50));
        orientationLayoutParams.topMargin = margin;
        orientationLayoutParams.gravity = android.view.Gravity.CENTER_VERTICAL;
        orientationCard.setCardBackgroundColor(Color.parseColor("#80ffffff"));
        orientationCard.setLayoutParams(orientationLayoutParams);
        orientationCard.setRadius(radius);
        orientationCard.setCardElevation(dpToPx(5));

        LinearLayout lockLayout = new LinearLayout(mActivity);
        lockLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        lockLayout.setGravity(android.view.Gravity.CENTER);
        ImageView lockImageView = new ImageView(mActivity);
        lockImageView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20)));
        lockImageView.setImageBitmap(lockBitmap);
        lockLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleLock();
            }

        });
        lockLayout.addView(lockImageView);
        lockCard.addView(lockLayout);

        LinearLayout orientationLayout = new LinearLayout(mActivity);
        orientationLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        orientationLayout.setGravity(android.view.Gravity.CENTER);
        ImageView orientationImageView = new ImageView(mActivity);
        orientationImageView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20)));
        orientationImageView.setImageBitmap(orientationBitmap);
        orientationLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleOrientation();
            }

        });
        orientationLayout.addView(orientationImageView);
        orientationCard.addView(orientationLayout);

        controlLayout.addView(lockCard);
        controlLayout.addView(orientationCard);

        // The overlay is added after the movie view so it covers the video, and the column after
        // the overlay so the buttons stay clickable above it.
        mMovieParentView.addView(overlayView);
        mMovieParentView.addView(controlLayout);

        showControlButtons();
    }

    private void toggleLock() {
        isLocked = !isLocked;
        // This depends on the exact tree built in createControlButtons: card, then LinearLayout,
        // then ImageView. Changing that nesting breaks these casts.
        ImageView lockImageView = (ImageView) ((LinearLayout) lockCard.getChildAt(0)).getChildAt(0);
        lockImageView.setImageBitmap(isLocked ? unlockBitmap : lockBitmap);
        overlayView.setVisibility(isLocked ? View.VISIBLE : View.GONE);
        showControlButtons();
    }

    private void toggleOrientation() {
        if (mActivity == null) {
            return;
        }
        int currentOrientation = mActivity.getRequestedOrientation();
        // Only an exact LANDSCAPE request flips to PORTRAIT; any other value, such as SENSOR or
        // UNSPECIFIED, becomes LANDSCAPE.
        mActivity.setRequestedOrientation(currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        showControlButtons();
    }

    /**
     * The cast truncates toward zero: 25 dp at density 2.625 gives 65.625, returned as 65.
     */
    private int dpToPx(int dp) {
        return (int) (dp * mActivity.getResources().getDisplayMetrics().density);
    }

    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback, int orientation) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        // The orientation comes either from the WebView's request or from awzxUtil's
        // defaultOrientation.
        mActivity.setRequestedOrientation(orientation);
        Window window = mActivity.getWindow();
        // Each flag is set only when it was off and is then recorded, so the hide clears just the
        // flags this session added and keeps ones the app already had.
        if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
            Pair<Integer, Integer> pair = new Pair<>(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 0);
            window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mFlags.add(pair);
        }
        if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) == 0) {
            Pair<Integer, Integer> pair = new Pair<>(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 0);
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            mFlags.add(pair);
        }
        // A session is already active, so the new view is refused at once through its own callback
        // and the current session is left as it is.
        if (mMovieView != null) {
            callback.onCustomViewHidden();
            return;
        }
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
        }
        // The black parent is created once and reused; later hides empty it and make it GONE.
        if (mMovieParentView == null) {
            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            mMovieParentView = new FrameLayout(mActivity);
            mMovieParentView.setBackgroundColor(Color.BLACK);
            decor.addView(mMovieParentView);
        }
        mCallback = callback;
        mMovieView = view;
        // The movie view goes in before createControlButtons adds the overlay and column, so those
        // draw on top of it.
        mMovieParentView.addView(view);
        mMovieParentView.setVisibility(View.VISIBLE);
        hideBottomUIMenu();
        // Returning false leaves every touch to the video's own controls while still bringing the
        // buttons back.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showControlButtons();
                }
                return false;
            }

        });
        createControlButtons();
    }

    public void onHideCustomView() {
        if (mMovieView == null) {
            return;
        }
        if (mActivity != null) {
            // Always returns to portrait, whatever orientation the activity had before the show.
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Window window = mActivity.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                window.setAttributes(lp);
            }
        }
        if (!mFlags.isEmpty()) {
            for (Pair<Integer, Integer> pair : mFlags) {
                // pair.second is 0 and pair.first is the flag, so setFlags(0, flag) clears that
                // flag; for example, KEEP_SCREEN_ON added on show is removed here.
                mActivity.getWindow().setFlags(pair.second, pair.first);
            }
            mFlags.clear();
        }
        mMovieView.setVisibility(View.GONE);
        if (mMovieParentView != null) {
            // Removes the movie view, overlay and control column together; the parent itself stays
            // in the decor for reuse.
            mMovieParentView.removeAllViews();
            mMovieParentView.setVisibility(View.GONE);
        }
        if (mCallback != null) {
            // Tells the WebView the custom view is gone, so the page can leave its fullscreen
            // state.
            mCallback.onCustomViewHidden();
        }
        mMovieView = null;
        if (mWebView != null) {
            mWebView.setVisibility(View.VISIBLE);
        }
        // Unlocks so the next session starts unlocked.
        isLocked = false;
        // Cancels a pending hide so it does not run against cards that were just removed.
        handler.removeCallbacks(hideButtonsRunnable);
    }

    public boolean isVideoState() {
        return mMovieView != null;
    }

    /**
     * Closes an active session and returns true; otherwise it does nothing and returns false, the
     * same as awzxUtil.isVideoState.
     */
    public boolean event() {
        if (!isVideoState()) {
            return false;
        }
        onHideCustomView();
        return true;
    }

}
