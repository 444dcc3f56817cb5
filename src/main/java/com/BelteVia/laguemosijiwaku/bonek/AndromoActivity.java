/*
 * Base activity for the app's screens. onCreate calls super.onCreate, then the subclass's
 * setContentView. It then turns the Up arrow on or off from isParentReachable and hides the bar
 * when isToolbarEnabled is false. onPostCreate reads colorPrimary and the bar's themed text colour
 * and passes both to onToolbarSwatchReady. Home goes to the first parent class that ActivityHelper
 * can load from getParentClassNamesArray.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content, its toolbar title and Up
 * navigation, and hands the screen the toolbar's colours once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds whether a screen has a parent to go Up to.
     */
    public static class ActivityHelper {
        /**
         * @return true when a class named in the screen's parent class names exists
         */
        public boolean isParentReachable(Activity activity, String style) {
            // Reachable means parentClass returns a class. The base getParentClassNamesArray
            // returns an empty array, so a subclass must override it to get any Up target.
            return parentClass(activity) != null;
        }

        static Class<?> parentClass(Activity activity) {
            if (activity instanceof AndromoActivity) {
                // Names are tried in array order, and the first one Class.forName loads is
                // returned, so list the preferred parent first. A screen that isn't an
                // AndromoActivity, an empty array, or no loadable name gives null.
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        // Not in this build; try the next one
                    }
                }
            }
            return null;
        }
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the screen is created, with the toolbar's colour and its text colour.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Sets the screen's layout; called right after super.onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs straight after super.onCreate and before the action bar is configured, so subclass
        // code that follows super.onCreate can already find its views.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the text colour comes from the activity's own theme. colorPrimary
        // is always read from the activity.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
                ThemeUtils.getTextColor(actionBar != null ? actionBar.getThemedContext() : this));
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The screens inflate their own menus and then call this; it adds nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ActivityHelper.parentClass(this);
            // FLAG_ACTIVITY_CLEAR_TOP reuses a parent instance already in the task and removes the
            // screens above it. finish() then closes this screen even if no such instance existed.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
