/*
 * Drives the launcher activity on a screen tall enough that the grid lays out a view for all
 * eleven cells. It checks the cells' titles and the activity that a tap starts. It also checks
 * that the preferences fragment attaches to the content view with an empty list.
 */
package com.lordezo.nabulsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class MainActivityTest {

    /**
     * JUnit makes a new test instance for each method, so every test gets a freshly set-up
     * activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Only the grid's attached children are searched, so a cell that is not laid out is not found
     * and the test fails.
     */
    private View cell(String title) {
        RecyclerView grid = activity.findViewById(R.id.collections);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (title.equals(((TextView) cell.findViewById(R.id.collection_title)).getText().toString())) return cell;
        }
        throw new AssertionError("no cell " + title);
    }

    @Test
    public void showsTheElevenCollectionsAndOpensTheTappedOne() {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.collections);
        List<String> titles = new ArrayList<>();
        // The main looper is idled first because only cells that have been laid out exist as
        // children to count.
        for (int i = 0; i < grid.getChildCount(); i++)
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.collection_title)).getText().toString());
        assertEquals(11, titles.size());
        assertTrue(titles.contains("Collection 1"));
        assertTrue(titles.contains("Collection 11"));

        cell("Collection 3").performClick();
        // Collection 3 is the third entry of PlaylistManagersTest.COLLECTIONS, so its cell must
        // start Audio438360.
        assertEquals("com.lordezo.nabulsi.Audio438360",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void preferencesFragmentAttachesWithAnEmptyList() {
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment synchronously, so its list view exists once the looper
        // has idled.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.isAdded());
        assertTrue(fragment.getListView().isShown());
        assertEquals(0, fragment.getListView().getChildCount());
    }
}
