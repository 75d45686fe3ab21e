/*
 * Checks the span count ColumnGridLayoutManager settles on once a real layout has run.
 * columnsOnScreen() puts a RecyclerView with a span count of 2 into a new activity and returns the
 * count after layout, using the screen qualifiers of each test. The tests check that portrait
 * keeps 2, that landscape gets more, and that detaching and reattaching the view leaves the
 * landscape count unchanged.
 */
package com.app.horrormusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private Activity activity;
    private RecyclerView recyclerView;
    private ColumnGridLayoutManager layoutManager;

    private int columnsOnScreen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // A positive width shows a layout pass has happened, so the span count read next is the
        // one after layout, not the constructor value.
        assertTrue(recyclerView.getWidth() > 0);
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void portraitKeepsGivenSpanCount() {
        assertEquals(2, columnsOnScreen());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void landscapeGetsMoreColumns() {
        // Only "more than 2" is asserted, so the exact landscape count can change without failing
        // this test.
        assertTrue(columnsOnScreen() > 2);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void gridAttachedAgainKeepsItsColumns() {
        int columns = columnsOnScreen();

        // Swapping in a plain View detaches the grid. Setting it again reattaches it with a second
        // layout pass.
        activity.setContentView(new View(activity));
        shadowOf(Looper.getMainLooper()).idle();
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(columns, layoutManager.getSpanCount());
    }
}
