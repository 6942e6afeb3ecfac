/*
 * Checks how many spans ColumnGridLayoutManager settles on once a RecyclerView that uses it has
 * been laid out inside a real activity, under different screen qualifiers. Each test builds a
 * fresh activity and grid through gridAfterLayout, then reads the span count back through the
 * GridLayoutManager API.
 */
package com.lordezo.nabulsi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Layout happens only after the view is attached and the main looper has run its pending work,
     * so the idle call must come before any span count is read. The manager is asked for 2
     * columns, and the small-screen test expects that request to stand unchanged.
     */
    private static RecyclerView gridAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler;
    }

    private static int span(RecyclerView recycler) {
        return ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenFitsColumnsToThePreferredWidth() {
        // 600 dp preferred row over 2 columns = 300 px columns; 1200 px fit 4 of them.
        RecyclerView recycler = gridAfterLayout();
        assertEquals(4, span(recycler));
        // Detached and attached again, as when its screen comes back: still 4.
        ViewGroup content = (ViewGroup) recycler.getParent();
        content.removeView(recycler);
        content.addView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, span(recycler));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void smallScreenKeepsTheDesiredColumns() {
        assertEquals(2, span(gridAfterLayout()));
    }
}
