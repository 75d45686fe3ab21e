package com.app.horrormusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private int columnsOnScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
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
        assertTrue(columnsOnScreen() > 2);
    }
}
