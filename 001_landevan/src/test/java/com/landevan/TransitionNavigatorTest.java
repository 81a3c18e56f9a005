/*
 * Robolectric tests of TransitionNavigator.uigo, which starts a given activity class with two
 * string extras and a shared-element transition built from a list of views, returning "1" on
 * success. The second case shows that a failure is caught and reported through the returned
 * string, and that no activity is started.
 */
package com.landevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TransitionNavigatorTest {

    /**
     * Empty activity used only as the intent's target component; Robolectric records the start
     * instead of launching it.
     */
    public static class TargetActivity extends Activity {
    }

    /**
     * JUnit creates a new test instance for each method, so each test gets a freshly set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void uigoStartsTargetWithExtrasAndSharedViews() {
        LinearLayout content = new LinearLayout(activity);
        View title = new View(activity);
        View image = new View(activity);
        content.addView(title);
        content.addView(image);
        activity.setContentView(content);

        String result = new TransitionNavigator().uigo(activity, new ArrayList<>(Arrays.asList(title, image)),
                "<LinearLayout/>", "com.example.project", TargetActivity.class);

        assertEquals("1", result);
        // The for-result record is read because it keeps the ActivityOptions bundle next to the
        // intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals(TargetActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("<LinearLayout/>", intent.getStringExtra("OpenFilexmlui"));
        assertEquals("com.example.project", intent.getStringExtra("ProjectPackageName"));
        ActivityOptions.SceneTransitionInfo info =
                started.options.getParcelable("android:activity.sceneTransitionInfo");
        // Shared-element names are positional: title, first in the list, becomes view0 and image
        // becomes view1.
        assertEquals(Arrays.asList("view0", "view1"), info.getSharedElementNames());
    }

    @Test
    public void uigoReturnsTheErrorAndStartsNothingWithoutViews() {
        String result = new TransitionNavigator().uigo(activity, null, "", "", TargetActivity.class);

        assertNotEquals("1", result);
        // The expected suffix is the JVM's message for calling size() on the null list, so uigo
        // fails on its first use of the list and returns a string ending with that exception
        // message; the result itself serves as the assertion message.
        assertTrue(result, result.endsWith(": Cannot invoke \"java.util.ArrayList.size()\" because \"sharedViews\" is null"));
        // The failure happens before the start call, so the shadow has recorded no started
        // activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
