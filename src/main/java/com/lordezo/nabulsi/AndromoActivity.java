/*
 * Gives every screen a common start-up path: onCreate sets the layout through the subclass,
 * installs the toolbar as action bar when the subclass enables it, and shows Up when a parent is
 * reachable. onPostCreate then reports the toolbar's background colour, and onStart posts the ad
 * load once per instance. Up in the options menu goes to the first listed parent class other than
 * this one. Subclasses steer all of it by overriding the flag and hook methods, which default to
 * off and to doing nothing.
 */
package com.lordezo.nabulsi;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the subclass's layout, its toolbar and Up navigation, and hands
 * the toolbar's colours and the delayed ad load to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Set in the first onStart and never cleared, so a screen that is stopped and started again
     * loads its ads only once.
     */
    private boolean adLoadPosted;

    /** Sets the screen's layout; onCreate calls it before the subclass looks up its views. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Called once the toolbar's background colour (-1: none) and its text colour (-1: theme's) are known. */
    protected void onToolbarSwatchReady(int swatchColor, int contrastingColor) {
    }

    /** Called once the screen has started, to load its ads. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set here, before the toolbar lookup below, or findViewById finds no
        // toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        // With no action bar, because the toolbar is disabled or missing, the Up arrow is skipped
        // without error.
        if (actionBar != null && isParentReachable()) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        // Only a plain colour background is read; any other drawable, or no toolbar, gives -1. The
        // second argument is always -1.
        onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!adLoadPosted) {
            adLoadPosted = true;
            // Posting defers onDelayedAdLoad to a later turn of the main thread, after onStart has
            // returned.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(titleRes);
        else setTitle(titleRes);
    }

    /** Adds the items common to every screen (none) after the screen's own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShareItem) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            for (String name : getParentClassNamesArray()) {
                // The screen's own class name is skipped, so a screen listed as its own parent
                // doesn't restart itself; CLEAR_TOP brings back an existing parent and drops the
                // screens above it.
                if (!name.equals(getClass().getName())) {
                    startActivity(new Intent().setClassName(this, name).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                }
            }
        }
        // With no other parent name, including the default empty list, Up is left to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether Up leads anywhere from a screen: one of its parent classes exists. */
    public static class ParentChecker {

        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            for (String name : activity.getParentClassNamesArray()) {
                // The own class is skipped as in Up handling, and Class.forName counts a parent
                // only if its class can be loaded.
                if (name.equals(activity.getClass().getName())) continue;
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this build; try the next one
                }
            }
            return false;
        }
    }
}
