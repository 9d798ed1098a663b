/*
 * Manages the screens shown in one container view through a support FragmentManager. The first
 * showFragment adds a root screen without a back stack entry. Later calls replace or add on top of
 * it with slide animations and back stack entries named by the tag, and the pop methods return to
 * a tag or to the root. While deferred is set, replace, add, tagged pops and popToRoot are kept as
 * a single pending entry, a newer request overwriting an older one, and runPendingOperation
 * carries it out later. saveState and restoreState keep the root fragment across recreation, and
 * restoreState discards it when it is not the expected root screen.
 */
package de.rendavia.mticket;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.buyticket.credit.ProductFragment;
import de.rendavia.mticket.buyticket.list.ProductListFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.dashboard.DashboardFragment;
import de.rendavia.mticket.fragment.navigation.FragmentAnimation;
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment2;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.options.ServiceOptionFragment;
import de.rentero.mobile.android.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Alle benötigten Methoden für Fragment Navigation zu, Verwaltung innerhalb Fragments.
 */
public class FragmentNavigator {

    private static final String TAG = "i";
    private static final String INIT_FRAGMENT_KEY = FragmentNavigator.class.getName() +
            ".INIT_FRAGMENT";
    private Context context;
    private FragmentManager fragmentManager;
    private int containerId;
    /**
     * The root fragment added by the first showFragment; saveState stores it and restoreState
     * reads it back.
     */
    private Fragment currentFragment;
    /**
     * Chooses between adding a root screen and navigating in showFragment; clear and restoreState
     * reset it to false.
     */
    private boolean fragmentAdded = false;
    // While set, fragment operations are stored and run later
    private boolean deferred = false;
    // Suppress saving the navigator's fragment state
    private boolean suppressSave;
    /**
     * Holds at most one request. runPendingOperation replays kind 0 as navigateTo, kind 1 as a pop
     * to its tag and kind 2 as popToFirstEntry.
     */
    private FragmentEntry pendingOperation;

    public FragmentNavigator(Context context, FragmentManager fragmentManager, int containerId) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    /**
     * Initialisiert das Fragment.
     * @param fragment Das anzuzeigende Fragment.
     * @param args Argumente für das Fragment oder null.
     * @param tag Der Tag des Fragments.
     */
    public final void showFragment(Fragment fragment, Bundle args, String tag) {
        // The first call adds without animation or back stack entry, so popping never removes the
        // root. Every later call becomes a replace with a back stack entry.
        if (fragmentAdded) {
            navigateTo(fragment, args, true, tag);
        } else {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (args != null) {
                if (fragment.getArguments() != null) {
                    // Given arguments are merged into an existing bundle, and keys in args replace
                    // equal keys already present.
                    fragment.getArguments().putAll(args);
                } else {
                    fragment.setArguments(args);
                }
            }
            ft.add(containerId, fragment, tag);
            ft.commit();
            currentFragment = fragment;
            fragmentAdded = true;
        }
    }

    public final void showFragment(Fragment fragment, String tag) {
        showFragment(fragment, null, tag);
    }

    /**
     * Shows the fragment over the current screen, with a back stack entry and no tag. Every step
     * slides as {@link FragmentAnimation#DEFAULT} does.
     */
    public final void showFragment(Fragment fragment, FragmentAnimation animation) {
        replaceFragment(fragment, null, true, null);
    }

    public final void replaceFragment(Fragment fragment, String tag) {
        replaceFragment(fragment, null, true, tag);
    }

    public final void pushFragment(Fragment fragment, String tag) {
        replaceFragment(fragment, null, true, tag);
    }

    public final void addFragment(Fragment fragment, String tag) {
        addFragment(fragment, null, true, tag);
    }

    /**
     * Adds the fragment on top of the current screen, which is hidden rather than replaced and
     * shows again as it was when the fragment is popped. While deferred, the request is stored
     * like a replace (kind 0).
     */
    public final void addFragment(Fragment fragment, Bundle args, boolean addToBackStack,
                                  String tag) {
        // Args are not merged here while deferred; they travel in the entry and are merged when
        // the request is replayed.
        if (deferred) {
            pendingOperation = new FragmentEntry(fragment, addToBackStack, tag, args, 0);
            return;
        }
        if (args != null) {
            if (fragment.getArguments() != null) {
                fragment.getArguments().putAll(args);
            } else {
                fragment.setArguments(args);
            }
        }
        // A pop asked for just before (the voucher screen leaves itself so) runs first, so the
        // screen it shows again is the one hidden.
        fragmentManager.executePendingTransactions();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        // The top fragment in the container is hidden, not removed, so it keeps its state; with an
        // empty container the new fragment is simply added.
        Fragment shown = fragmentManager.findFragmentById(containerId);
        if (shown != null) {
            ft.hide(shown);
        }
        ft.add(containerId, fragment, tag);
        if (addToBackStack) {
            // Back stack entries are named by the tag, which lets popBackStackTo and kind 1
            // entries find them.
            ft.addToBackStack(tag);
        }
        ft.commit();
    }

    /**
     * Removes every screen and the back stack, so that the next showFragment adds a new first
     * screen. Runs at once, deferred or not.
     */
    public final void clear() {
        // Runs the pending transactions first, so a screen just shown is removed as well.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Only fragments in this container are removed; the null check skips empty slots the
        // support library list may contain.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null && fragment.getId() == containerId) {
                ft.remove(fragment);
            }
        }
        ft.commit();
        // Resetting these makes the next showFragment add a new root, and drops any request stored
        // while deferred.
        pendingOperation = null;
        currentFragment = null;
        fragmentAdded = false;
    }

    private void replaceFragment(Fragment fragment, Bundle args, boolean addToBackStack,
                                              String tag) {
        fragment.getTargetFragment();
        if (!deferred) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            if (args != null) {
                if (fragment.getArguments() != null) {
                    fragment.getArguments().putAll(args);
                } else {
                    fragment.setArguments(args);
                }
            }
            // Enable transaction optimization where the support library offers it
            try {
                // Looks up setAllowOptimization on the transaction's own class by reflection.
                // getDeclaredMethod finds only methods declared on that class, so when the method
                // is missing the failure is logged and the replace goes ahead without it.
                Class<?> transactionClass = Class
                        .forName(ft.getClass().getName());
                Method m = transactionClass.getDeclaredMethod(
                        "setAllowOptimization", boolean.class);
                m.invoke(ft, true);
            } catch (ClassNotFoundException e) {
                LogCat.v(TAG, "setAllowOptimization " + e.getMessage());
            } catch (NoSuchMethodException e) {
                LogCat.v(TAG, "setAllowOptimization " + e.getMessage());
            } catch (IllegalAccessException e) {
                LogCat.v(TAG, "setAllowOptimization " + e.getMessage());
            } catch (IllegalArgumentException e) {
                LogCat.v(TAG, "setAllowOptimization " + e.getMessage());
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // Replace removes the fragments in the container instead of hiding them; with a back
            // stack entry they return when it is popped.
            ft.replace(containerId, fragment, tag);
            if (addToBackStack) {
                ft.addToBackStack(tag);
            }
            ft.commit();
        } else {
            // Stored as kind 0 and replayed through navigateTo, which merges args at that point.
            pendingOperation = new FragmentEntry(fragment, addToBackStack, tag, args,
                    0);
        }
    }

    public final void navigateTo(Fragment fragment, Bundle args, boolean addToBackStack,
                                 String tag) {
        replaceFragment(fragment, args, addToBackStack, tag);
    }

    public final void replaceWithBackStack(Fragment fragment, String tag) {
        replaceFragment(fragment, null, true, tag);
    }

    public final void replaceWithBackStackAlt(Fragment fragment, String tag) {
        replaceFragment(fragment, null, true, tag);
    }

    /**
     * Ignores deferred and uses no animation. The result is commit()'s back stack entry ID, which
     * popBackStack(int, int) accepts.
     */
    public final int replaceWithBackStackForResult(Fragment fragment, String tag) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(containerId, fragment, tag);
        ft.addToBackStack(tag);
        return ft.commit();
    }

    private Fragment findFragmentByTag(String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }

    @Deprecated
    public final ProductFragment findBuyTicketFragment() {
        // instanceof is already false for null, so each lookup returns null when the tag is
        // unknown or names a fragment of another type.
        Fragment fragment = findFragmentByTag(ProductFragment.TAG);
        return (fragment != null && fragment instanceof ProductFragment) ?
                (ProductFragment) fragment : null;
    }

    @Deprecated
    public final ProductListFragment findSecondStepFragment() {
        Fragment fragment = findFragmentByTag(ProductListFragment.TAG);
        return (fragment != null && fragment instanceof ProductListFragment) ?
                (ProductListFragment) fragment : null;
    }

    @Deprecated
    public final SummaryFragment findThirdStepFragment() {
        Fragment fragment = findFragmentByTag(SummaryFragment.TAG);
        return (fragment != null && fragment instanceof SummaryFragment) ?
                (SummaryFragment) fragment : null;
    }

    public final SummaryFragment findFragmentOfType() {
        List<Fragment> allFrags =
                fragmentManager.getFragments();
        // Returns the first SummaryFragment the manager holds, whatever its tag or container.
        for (Fragment fragment : allFrags) {
            if (fragment != null && fragment instanceof SummaryFragment) {
                return (SummaryFragment) fragment;
            }
        }
        return null;
    }

    @Deprecated
    public final InfoOptionFragment findInfoOptionFragment() {
        Fragment fragment = findFragmentByTag(InfoOptionFragment.TAG);
        return (fragment != null && fragment instanceof InfoOptionFragment) ?
                (InfoOptionFragment) fragment : null;
    }

    @Deprecated
    public final ServiceOptionFragment findServiceOptionFragment() {
        Fragment fragment = findFragmentByTag(ServiceOptionFragment.TAG);
        return (fragment != null && fragment instanceof ServiceOptionFragment) ?
                (ServiceOptionFragment) fragment : null;
    }

    // Set/Run pending fragment transactions
    public final void setDeferred(boolean deferred) {
        // While true, the navigation calls store their request instead of running it; popBackStack
        // and popToFirstEntry do nothing, and tryPopBackStack returns false.
        this.deferred = deferred;
    }

    public final void runPendingOperation() {
        // Cleared first so navigateTo and popToFirstEntry below run at once instead of storing the
        // request again.
        this.deferred = false;
        int flags = 0;
        if (pendingOperation != null) {
            switch (pendingOperation.getContainerId()) {
                case 0:
                    navigateTo(pendingOperation.getFragment(), pendingOperation.getArguments(),
                            pendingOperation.getBackStack(),
                            pendingOperation.getTag());
                    break;
                case 1:
                    // Pops only if a fragment with that tag still exists. The flags stored by
                    // popBackStackTo are read back, defaulting to 0.
                    if (findFragmentByTag(pendingOperation.getTag()) != null) {
                        if (pendingOperation.getArguments() != null) {
                            flags = pendingOperation.getArguments().getInt("popBackStack_Flags");
                        }
                        fragmentManager.popBackStack(pendingOperation.getTag(),
                                flags);
                    }
                    break;
                case 2:
                    popToFirstEntry();
                    break;
                default:
                    break;
            }
        }
        // The entry is dropped whether or not it ran, so a second call does nothing.
        pendingOperation = null;
    }

    public final void popBackStackByTag(String backStackName) {
        popBackStackTo(backStackName, 0);
    }

    public final void popBackStackTo(String backStackName, int flags) {
        if (!deferred) {
            fragmentManager.popBackStack(backStackName, flags);
        } else {
            // The flags travel in the entry's bundle under the key runPendingOperation reads.
            Bundle args = new Bundle();
            args.putInt("popBackStack_Flags", flags);
            pendingOperation = new FragmentEntry(null, false, backStackName,
                    args, 1);
        }
    }

    public final void popBackStack() {
        if (!deferred) {
            // Unlike the tagged pop, this request is not stored while deferred, so it has no later
            // effect.
            fragmentManager.popBackStack();
        }
    }

    public final int getBackStackCount() {
        return fragmentManager.getBackStackEntryCount();
    }

    public final void popToFirstEntry() {
        // Popping entry 0 inclusively removes every back stack entry and leaves the root, which
        // was added without one; with entries for B and C over root A, A shows again. Does nothing
        // while deferred, where popToRoot stores the request instead.
        if (fragmentManager.getBackStackEntryCount() > 0 && !deferred) {
            int firstEntryId =
                    fragmentManager.getBackStackEntryAt(0).getId();
            fragmentManager.popBackStack(
                    firstEntryId,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Goes back as the back key does: the top screen is popped, or on the first screen the
     * activity is left.
     */
    public final void goBack() {
        ((Activity) context).onBackPressed();
    }

    /**
     * Returns to the first screen. While deferred, this is stored as kind 2 and done by
     * runPendingOperation.
     */
    public final void popToRoot() {
        // Kind 2 entries carry no fragment, tag or arguments.
        if (deferred) {
            pendingOperation = new FragmentEntry(null, false, null, null, 2);
        } else {
            popToFirstEntry();
        }
    }

    /**
     * Ends the purchase flow on the first screen (dashboard or ticket list), which shows the
     * purchase confirmation.
     */
    public final void finishPurchase() {
        popToRoot();
    }

    /**
     * The session has ended: the screens opened on top of the first one, which may need the
     * login, are closed.
     */
    public final void handleLogout() {
        popToRoot();
    }

    public final boolean tryPopBackStack() {
        if (!deferred) {
            if (currentFragment != null) {
                currentFragment.getClass().getSimpleName();
            }
            // Pops every back stack entry down to the root. Returns true whenever not deferred,
            // even if the stack was empty, because the pop runs asynchronously.
            fragmentManager.popBackStack(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }
        return false;
    }

    public final boolean restoreState(Bundle savedInstanceState) {
        // savedInstanceState must not be null. The key exists only if saveState stored a root.
        if (savedInstanceState.containsKey(INIT_FRAGMENT_KEY)) {
            currentFragment = fragmentManager.getFragment(savedInstanceState,
                    INIT_FRAGMENT_KEY);
            fragmentAdded = true;
            // The root is kept only when its tag names the expected first screen: the dashboard
            // when the backend config enables it, else the ticket list. Otherwise the stack is
            // emptied, the fragment removed and false returned, so the caller has to show a new
            // root.
            if (BackendConfig.getInstance().isDashboardEnabled()) {
                if (!DashboardFragment.TAG.equals(currentFragment.getTag())) {
                    fragmentManager.popBackStack(null,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentManager.beginTransaction().remove(currentFragment).commit();
                    fragmentAdded = false;
                }
            } else {
                if (!TicketListFragment2.TAG
                        .equals(currentFragment.getTag())) {
                    fragmentManager.popBackStack(null,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentManager.beginTransaction().remove(currentFragment).commit();
                    fragmentAdded = false;
                }
            }
        }
        // True when a usable root screen is still in place.
        return fragmentAdded;
    }

    public final void saveState(Bundle outState) {
        // With suppressSave set or no root added yet, nothing is stored, and a later restoreState
        // returns false.
        if (fragmentAdded && !suppressSave) {
            fragmentManager.putFragment(outState, INIT_FRAGMENT_KEY,
                    currentFragment);
        }
    }

    public final void setSuppressSave(boolean suppressSave) {
        this.suppressSave = suppressSave;
    }

    public final boolean isSuppressSave() {
        return suppressSave;
    }

}
