/*
 * Sets up an AppCompatActivity with the rentero_activity layout and its toolbar as action bar. It
 * checks how NavigationController fills and clears the bottom action buttons, and when it shows
 * the home-as-up arrow. The tests call updateNavigation after changing the actions; reset followed
 * by updateNavigation hides the bar and its buttons and drops their listeners.
 */
package de.rendavia.mticket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import de.rentero.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation of the library activity as the screens set it up (rentero_activity layout).
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationControllerTest {

    private AppCompatActivity activity;
    private NavigationController navigation;

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the activity before setup(), because setup() runs onCreate and
        // AppCompat needs its theme by then.
        controller.get().setTheme(R.style.ThemeDefault);
        activity = controller.setup().get();
        activity.setContentView(R.layout.rentero_activity);
        // The toolbar becomes the support action bar, whose display options homeAsUp reads.
        activity.setSupportActionBar((Toolbar) activity.findViewById(R.id.rentero_toolbar));
        navigation = new NavigationController(activity,
                (FrameLayout) activity.findViewById(R.id.rentero_fragment_container));
    }

    @Test
    public void buyActionsFillTheBarUntilTheNextScreenResetsIt() {
        final List<String> clicks = new ArrayList<>();
        // Starts from an empty bar before adding this screen's actions.
        navigation.reset();
        navigation.addAction("Ticket kaufen", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("buy");
            }
        });
        // An action may be added without a listener.
        navigation.addAction("Favoriten");
        navigation.setActionsVisible(true);
        navigation.updateNavigation();

        Button buy = activity.findViewById(R.id.rentero_navigation_button);
        // Actions fill the buttons in order: the first goes to rentero_navigation_button, the
        // second to the journey planner button, and the secondary journey planner button stays
        // hidden.
        Button second = activity.findViewById(R.id.rentero_navigation_button_journey_planner);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rentero_navigation).getVisibility());
        assertEquals("Ticket kaufen", buy.getText().toString());
        assertEquals("Favoriten", second.getText().toString());
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(View.GONE,
                activity.findViewById(R.id.rentero_navigation_button_secondary_journey_planner).getVisibility());
        buy.performClick();
        assertEquals("[buy]", clicks.toString());

        navigation.reset();
        navigation.updateNavigation();
        assertEquals(View.GONE, activity.findViewById(R.id.rentero_navigation).getVisibility());
        assertEquals(View.GONE, buy.getVisibility());
        assertEquals(View.GONE, second.getVisibility());
        // reset also removes the click listener, so a hidden button left from the earlier screen
        // has no action.
        assertFalse(buy.hasOnClickListeners());
    }

    @Test
    public void backArrowIsOnlyShownWhereHomeActsAsBack() {
        navigation.setBackEnabled(true);
        // Enabling back alone shows no arrow while home does not act as back.
        assertFalse(homeAsUp());

        navigation.setHomeIsBack(true);
        navigation.setBackEnabled(true);
        assertTrue(homeAsUp());
        // Turning back navigation off hides the arrow again, even with home acting as back.
        navigation.setBackNavigationEnabled(false);
        assertFalse(homeAsUp());
    }

    private boolean homeAsUp() {
        // True when the action bar's DISPLAY_HOME_AS_UP bit is set.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }
}
