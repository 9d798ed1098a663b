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

        // Elevation is set only above API 21, and the foreground shadow only below API 21. On API
        // 21 itself neither branch runs.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            activity.getSupportActionBar().setElevation(0.0F);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadowLayout.setForeground(null);
        }
    }

    public final void addActionBarShadow() {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            activity.getSupportActionBar().setElevation(activity.getResources().getDimension(R.dimen.rentero_actionbar_elevation));
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadowLayout.setForeground(activity.getResources().getDrawable(R.drawable.ab_solid_shadow_holo));
        }
    }
}
