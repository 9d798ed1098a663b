package de.rendavia.mticket;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import de.rendavia.mticket.common.ActivityConfigurator;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.network.ProgressManager;
import de.rendavia.mticket.view.NavigationController;
import de.rendavia.ticketkauf.crash.ChainedExceptionHandler;
import de.rendavia.ticketkauf.crash.CrashReporter;
import de.rendavia.ticketkauf.common.ResponseCallbacks;
import de.rentero.mobile.android.R;

import java.net.CookieHandler;

/**
 * Base Activity for the fragment navigation based activities
 */
public abstract class RenteroFragmentActivity extends AppCompatActivity
        implements ResponseCallbacks.ErrorListener, ResponseCallbacks.AuthenticationListener {

    public static final String TAG = RenteroFragmentActivity.class.getSimpleName();

    /**
     * Navigation controller for the content view container
     */
    protected NavigationController fragmentContainer;

    /**
     * Fragment navigator assigned to the View with id
     * {@link R.id#rentero_fragment_container}
     */
    protected FragmentNavigator fragmentNavigator;

    /**
     * {@link ActionBarDrawerToggle} used on the Activity, if using a navigation
     * drawer
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * {@link DrawerLayout} of the Activity, if using a navigation drawer
     */
    private DrawerLayout drawerLayout;

    /**
     * Steps run in order. The layout is chosen from the registered handlers. The toolbar must be
     * the action bar before addDrawerLayout, which enables home-as-up on it. The fragment
     * container exists only after setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityConfigurator.configure(this);

        // set custom exception handler for uncaught exception
        setExceptionHandler();

        // initialize the library
        LibraryManager.init(getApplicationContext());

        RenteroLibraryNavigationDrawerHandler navigationDrawerHandler = RenteroLibrary.getNavigationDrawerHandler();

        RenteroLibraryTabBarHandler tabBarHandler = RenteroLibrary.getTabBarHandler();

        // set the view according to whether navigation drawer and tab bar are set
        if (tabBarHandler != null && navigationDrawerHandler != null) {
            // The four layouts are picked by which of the two handlers are set. Each layout must
            // contain rentero_fragment_container. The tab and drawer variants must also contain
            // the ids used by addTabBarLayout and addDrawerLayout.
            setContentView(R.layout.rentero_activity_drawer_and_tabbar);
        } else if (tabBarHandler != null) {
            setContentView(R.layout.rentero_activity_tabbar);
        } else if (navigationDrawerHandler != null) {
            setContentView(R.layout.rentero_activity_drawer);
        } else {
            setContentView(R.layout.rentero_activity);
        }

        // setting action bar, if it was sucessfull assigned
        Toolbar toolbar = findViewById(R.id.rentero_toolbar);
        // The toolbar is optional. Without it no support action bar is set, and addDrawerLayout
        // then skips enabling home-as-up.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // add the specific layout to the navigation drawer, depending on the specified
        // handler
        if (navigationDrawerHandler != null) {
            addDrawerLayout(navigationDrawerHandler);
        }

        // add the specific layout to the tab bar, depending on the specified
        // handler
        if (tabBarHandler != null) {
            addTabBarLayout(tabBarHandler);
        }

        // The navigator and the NavigationController both attach to the same container id, so they
        // share one FrameLayout.
        fragmentNavigator = new FragmentNavigator(
                this,
                getSupportFragmentManager(),
                R.id.rentero_fragment_container
        );

        fragmentContainer = new NavigationController(this, (FrameLayout) findViewById(R.id.rentero_fragment_container));
        fragmentContainer.setHomeIsBack(LibraryManager.featureEnabled);

        // initialize and configure CookieSyncManager, CookieManager and CookieHandler
        CookieSyncManager.createInstance(getApplicationContext());
        // On older platforms CookieSyncManager must be created before CookieManager is used.
        CookieManager.getInstance().setAcceptCookie(true);
        // This installs a process-wide handler for java.net connections, not only for this
        // activity. onPause pauses it.
        CookieHandler.setDefault(ProgressManager.getCookieHandler());
    }

    /**
     * Add the custom layout from {@link RenteroLibraryTabBarHandler} to the view.
     */
    private void addTabBarLayout(RenteroLibraryTabBarHandler tabBarHandler) {
        ViewGroup tabView = findViewById(R.id.tabViewStub);
        if (null == tabView) {
            LogCat.e(TAG, "ERROR tabViewStub == null");
        }
        if (null == tabBarHandler) {
            LogCat.e(TAG, "ERROR tabBarHandler == null");
        }
        View actualTabView = tabBarHandler.getTabBarLayout(this, tabView);
        if (null == actualTabView) {
            LogCat.e(TAG, "ERROR tabBarHandler.getTabBarLayout(this, tabView) == null");
        }
        tabView.addView(actualTabView);
        // The window is neither resized nor panned when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Add the custom layout from {@link RenteroLibraryNavigationDrawerHandler} to
     * the view, create the drawerToggle
     */
    private void addDrawerLayout(RenteroLibraryNavigationDrawerHandler handler) {
        // Enable overall action bar navigation
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Only reached when a drawer handler is registered. Both ids are expected in the drawer
        // layouts; container is dereferenced without a check.
        drawerLayout = findViewById(R.id.rentero_drawer_layout);
        ViewGroup container = findViewById(R.id.rentero_navigation_container);
        container.addView(handler.getNavigationDrawerLayout(this, container, drawerLayout));

        // create drawerToggle
        drawerToggle = handler.getActionBarDrawerToggle(this, drawerLayout);

        // The handler may return no toggle. Then no drawer listener is set, and onPostCreate,
        // onConfigurationChanged and onOptionsItemSelected skip the toggle.
        if (drawerToggle != null) {
            // if the feature is enabled, disable the drawer indicator and navigate back on
            // button click
            if (LibraryManager.featureEnabled) {
                // With featureEnabled the toggle exists but does not listen to the drawer. Home
                // taps are sent to onBackPressed in onOptionsItemSelected instead.
                drawerToggle.setDrawerIndicatorEnabled(false);
            } else {
                drawerLayout.setDrawerListener(drawerToggle);
            }
        }
    }

    @Override
    protected void onPause() {
        // The cookie handler is paused before the superclass pause runs.
        ProgressManager.getCookieHandler().pause();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            // Forwarded so the toggle can update its indicator after a configuration change.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Runs after restoring state, so the indicator matches whether the drawer is open.
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // if feature is enabled and home/back is selected
        if (LibraryManager.featureEnabled && item != null && item.getItemId() == android.R.id.home) {
            // Checked before the toggle, so with featureEnabled home acts as back and never
            // reaches the drawer toggle.
            onBackPressed();
            return true;
        }

        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the back button in a drawer item is pressed
     *
     * @return true, if the default behaviour should be executed
     */
    public boolean onDrawerBackPressed() {
        // return true for default behaviour (pop backstack)
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // close drawer, but do not pop backstack
            drawerLayout.closeDrawers();
            // Back was consumed by closing the drawer, so the caller must not also pop the back
            // stack.
            return false;
        }

        return true;
    }


    /**
     * Configure the ChainedExceptionHandler with a CrashReporter.
     */
    private void setExceptionHandler() {
        // This runs on every onCreate and replaces the process-wide default uncaught exception
        // handler each time.
        ChainedExceptionHandler chainedHandler = new ChainedExceptionHandler();
        chainedHandler.addHandler(new CrashReporter(this.getApplicationContext()));
        Thread.setDefaultUncaughtExceptionHandler(chainedHandler);
    }

}
