/*
 * Gives every screen the same start-up: onCreate calls the subclass's setContentView and then,
 * when the layout has a toolbar view and the screen enables it, makes it the action bar and shows
 * Up according to isParentReachable. Pressing Up runs getParentClassNamesArray through findParent,
 * which returns the first class the package manager can resolve, and starts that screen.
 * ParentChecker runs the same search over a fixed resource array. The other abstract hooks are
 * left for each screen to answer.
 */
package com.cyvalor.goodapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** The screens' base: sets the screen's content view and toolbar (with Up to a parent screen) and declares the hooks the screens fill in. */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether Up can lead anywhere: some class in R.array.activity_000_classes can be started. */
    public static class ParentChecker {

        /** style: the look of the Up arrow the screen asks for; every style leads to the same parents. */
        public boolean isReachable(Activity activity, String style) {
            // The style argument plays no part in the result; only the fixed resource array is
            // searched, so Up is reachable exactly when one of its classes resolves.
            return findParent(activity, activity.getResources().getStringArray(R.array.activity_000_classes)) != null;
        }
    }

    /** An intent for the first of the named activity classes that this app can start, or null. */
    static Intent findParent(Activity activity, String[] classNames) {
        // Names are tried in array order and the first one the package manager resolves wins; an
        // empty array, or one with no startable class, yields null.
        for (String className : classNames) {
            Intent intent = new Intent().setClassName(activity, className);
            // resolveActivity returns null when no component of that class can be started, so
            // absent or misspelled class names are skipped instead of reaching startActivity.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                return intent;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar, or a screen returning false from isToolbarEnabled, gets
        // no support action bar; getSupportActionBar is only used right after setSupportActionBar.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen's layout; called from onCreate before anything looks up a view. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Ends the options menu the screen has inflated; the screens pass false, having their own share item. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShareItem) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = findParent(this, getParentClassNamesArray());
            if (parent != null) {
                // FLAG_ACTIVITY_CLEAR_TOP reuses a parent already in the task by removing the
                // screens above it, and finish removes this screen as well.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Other items, and Up when no parent class resolves, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /** Called when the ad service is ready after the screen has started; the stand-in never is. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colour (-1 for none) and its text colour (-1 to take the toolbar theme's). */
    protected abstract void onToolbarSwatchReady(int swatch, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the window and status bar itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens Up leads to, first startable one wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** True shows the Up arrow on the toolbar. */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
