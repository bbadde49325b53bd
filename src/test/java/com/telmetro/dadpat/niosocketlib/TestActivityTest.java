/*
 * Starts TestActivity under Robolectric and checks that its content holds a single FrameLayout
 * root and that its window is shown.
 */
package com.telmetro.dadpat.niosocketlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Android host opens TestActivity, which shows R.layout.activity_test. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void opensWithItsLayout() {
        // setup() takes the activity through create, start and resume, so its layout has been
        // inflated and attached.
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        assertTrue(activity.getWindow().getDecorView().isShown());
    }
}
