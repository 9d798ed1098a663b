package de.rendavia.mticket.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rentero.mobile.android.R;

/**
 * Controls the action bar title, the navigation bar with its buttons, the divider, and the shadows
 * of one activity.
 */
public class NavigationController {

    private static final String TAG = NavigationController.class.getSimpleName();

    private final AppCompatActivity activity;
    private final FrameLayout shadowLayout;
    private final ViewGroup navigationBar;
    private final Button navigationButton;
    private final Button journeyPlannerButton;
    private final Button secondaryJourneyPlannerButton;
    private final View divider;
    private boolean menuItemVisible = false;
    private MenuItem menuItem;
    private boolean homeIsBack;

    /**
     * Views are looked up once here, so the activity's content view must already be set. The
     * journey planner buttons start hidden, and the title starts empty.
     */
    public NavigationController(final AppCompatActivity activity, final FrameLayout shadowLayout) {

        if (activity == null) {
            throw new NullPointerException("activity == null");
        }

        this.activity = activity;
        this.shadowLayout = shadowLayout;
        navigationBar = (ViewGroup) this.activity.findViewById(R.id.rentero_navigation);
        navigationButton = (Button) this.activity.findViewById(R.id.rentero_navigation_button);
        journeyPlannerButton = (Button) this.activity.findViewById(R.id.rentero_navigation_button_journey_planner);
        secondaryJourneyPlannerButton = (Button) this.activity.findViewById(R.id.rentero_navigation_button_secondary_journey_planner);
        hideJourneyPlannerButton();
        hideSecondaryJourneyPlannerButton();
        divider = this.activity.findViewById(R.id.rentero_divider);
        setTitle("");
    }

    // save the menu item and apply the buffered visibility to it
    public final void setMenuItem(MenuItem item) {
        menuItem = item;
        setMenuItemVisible(menuItemVisible);
    }

    public final void hideNavigation() {
        navigationBar.setVisibility(View.GONE);
    }

    public final void showNavigation() {
        navigationBar.setVisibility(View.VISIBLE);
        showDivider();
    }

    public final void setTitle(int resId) {
        setTitle(activity.getString(resId));
    }

    public final void setTitle(CharSequence title) {
        BackendConfig.getInstance();
        Backend.ensureLoaded();
        // Requires that the activity has a support action bar.
        activity.getSupportActionBar().setTitle(title);
    }

    /**
     * The value is kept even without a menu item, so setMenuItem can apply it later.
     */
    public final void setMenuItemVisible(boolean visible) {

        // set menu item visible if we have one
        if (menuItem != null) {
            menuItem.setVisible(visible);
        }

        // save to buffer
        menuItemVisible = visible;
    }

    public final void showNavigationButton(String title, View.OnClickListener listener) {
        navigationButton.setVisibility(View.VISIBLE);
        navigationButton.setText(title);
        navigationButton.setContentDescription(null);
        navigationButton.setOnClickListener(listener);
        navigationButton.setContentDescription(title);
    }

    public final void setNavigationButtonText(String title) {
        navigationButton.setText(title);
    }

    public final void hideNavigationButton() {
        // The listener is removed as well, so a hidden button keeps no reference to it.
        navigationButton.setOnClickListener(null);
        navigationButton.setVisibility(View.GONE);
    }

    public final void hideJourneyPlannerButton() {
        journeyPlannerButton.setVisibility(View.GONE);
    }

    public final void hideSecondaryJourneyPlannerButton() {
        secondaryJourneyPlannerButton.setVisibility(View.GONE);
    }

    public final void setNavigationButtonEnabled(boolean enabled) {
        navigationButton.setEnabled(enabled);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void hideDivider() {

        if (divider != null) {
            divider.setVisibility(View.GONE);
        }

        // View elevation exists only from API 21 on. The divider alone is toggled below that.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            navigationBar.setElevation(0);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void showDivider() {

        if (divider != null) {
            divider.setVisibility(View.VISIBLE);
        }

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            navigationBar.setElevation(navigationBar.getResources().getDimensionPixelSize(R.dimen.rentero_nav_elevation));
        }
    }

    public final void removeActionBarShadow() {

        // Elevation is set from API 21 on, and the foreground shadow only below API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getSupportActionBar().setElevation(0.0F);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadowLayout.setForeground(null);
        }
    }

    public final void addActionBarShadow() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getSupportActionBar().setElevation(activity.getResources().getDimension(R.dimen.rentero_actionbar_elevation));
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadowLayout.setForeground(activity.getResources().getDrawable(R.drawable.ab_solid_shadow_holo));
        }
    }

    // The progress indicator of the action bar (the menu item set by setMenuItem) under the names
    // the screens use for it.

    public final void setLoading(boolean loading) {
        setMenuItemVisible(loading);
    }

    public final void setProgressVisible(boolean visible) {
        setMenuItemVisible(visible);
    }

    public final void showProgress(boolean show) {
        setMenuItemVisible(show);
    }

    public final void setBusy(boolean busy) {
        setMenuItemVisible(busy);
    }

    public final void setRefreshing(boolean refreshing) {
        setMenuItemVisible(refreshing);
    }

    public final void setSyncIndicatorVisible(boolean visible) {
        setMenuItemVisible(visible);
    }

    /**
     * Clears the navigation for a new screen: no buttons, no bar, no progress.
     */
    public final void reset() {
        clearActions();
        hideNavigation();
        setMenuItemVisible(false);
    }

    public final void resetForForm() {
        reset();
    }

    public final void clear() {
        reset();
    }

    /**
     * Hides the buttons of the navigation bar and drops their listeners.
     */
    public final void clearActions() {
        hideNavigationButton();
        journeyPlannerButton.setOnClickListener(null);
        hideJourneyPlannerButton();
        secondaryJourneyPlannerButton.setOnClickListener(null);
        hideSecondaryJourneyPlannerButton();
    }

    /**
     * Shows the action in the first free button of the navigation bar: the navigation button,
     * then the two journey planner buttons. A fourth action is not shown.
     */
    public final void addAction(String title, View.OnClickListener listener) {
        for (Button button : new Button[]{navigationButton, journeyPlannerButton, secondaryJourneyPlannerButton}) {
            if (button.getVisibility() != View.VISIBLE) {
                button.setText(title);
                button.setContentDescription(title);
                button.setOnClickListener(listener);
                button.setVisibility(View.VISIBLE);
                return;
            }
        }
    }

    public final void addAction(String title) {
        addAction(title, null);
    }

    public final void setActionsVisible(boolean visible) {
        if (visible) {
            showNavigation();
        } else {
            hideNavigation();
        }
    }

    public final void hideBuyActions() {
        clearActions();
        hideNavigation();
    }

    public final void hideSecondaryButtons() {
        hideJourneyPlannerButton();
        hideSecondaryJourneyPlannerButton();
    }

    /**
     * Shows the bar with the navigation button as the one action.
     */
    public final void setActionButton(String title, View.OnClickListener listener) {
        showNavigationButton(title, listener);
        showNavigation();
    }

    public final void setButton(String title, View.OnClickListener listener) {
        setActionButton(title, listener);
    }

    public final void showActionButton() {
        navigationButton.setVisibility(View.VISIBLE);
        showNavigation();
    }

    public final void hideActionButton() {
        hideNavigationButton();
    }

    // Enabling the navigation button, under the names the screens use for it.

    public final void setActionButtonEnabled(boolean enabled) {
        setNavigationButtonEnabled(enabled);
    }

    public final void setButtonEnabled(boolean enabled) {
        setNavigationButtonEnabled(enabled);
    }

    public final void setActionEnabled(boolean enabled) {
        setNavigationButtonEnabled(enabled);
    }

    public final void setActionsEnabled(boolean enabled) {
        setNavigationButtonEnabled(enabled);
    }

    public final void setNavigationEnabled(boolean enabled) {
        setNavigationButtonEnabled(enabled);
    }

    public final void enableNavigation() {
        setNavigationButtonEnabled(true);
    }

    /**
     * Locks the navigation button while a request runs, e.g. a payment request.
     */
    public final void setLocked(boolean locked) {
        setNavigationButtonEnabled(!locked);
    }

    public final void showNavigationTabs() {
        showNavigation();
    }

    public final void dismissNavigation() {
        hideNavigation();
    }

    /**
     * Shows the bar when one of its buttons is visible, else hides it.
     */
    public final void updateNavigation() {
        if (navigationButton.getVisibility() == View.VISIBLE
                || journeyPlannerButton.getVisibility() == View.VISIBLE
                || secondaryJourneyPlannerButton.getVisibility() == View.VISIBLE) {
            navigationBar.setVisibility(View.VISIBLE);
        } else {
            hideNavigation();
        }
    }

    public final void invalidateNavigation() {
        updateNavigation();
    }

    public final void invalidate() {
        updateNavigation();
    }

    public final void refresh() {
        updateNavigation();
    }

    public final void update() {
        updateNavigation();
    }

    /**
     * Set by the activity when its home button acts as back (LibraryManager.featureEnabled).
     */
    public final void setHomeIsBack(boolean homeIsBack) {
        this.homeIsBack = homeIsBack;
    }

    /**
     * Shows or hides the back arrow in the action bar. It is only touched when the home button
     * acts as back; otherwise the arrow would do nothing, or it belongs to the drawer.
     */
    public final void setBackEnabled(boolean enabled) {
        if (homeIsBack) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public final void setBackNavigationEnabled(boolean enabled) {
        setBackEnabled(enabled);
    }

    /**
     * The back arrow shows again when there is a screen to go back to.
     */
    public final void resetNavigation() {
        setBackEnabled(activity.getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    /**
     * The bar of tabs (PagerTabStrip) joins the action bar, which loses its shadow meanwhile.
     */
    public final void attachTabs() {
        removeActionBarShadow();
    }

    public final void detachTabs() {
        addActionBarShadow();
    }
}
