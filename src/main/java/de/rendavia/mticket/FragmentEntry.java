/*
 * Holds the values for one fragment transaction: the fragment, whether it goes on the back stack,
 * its tag, optional arguments and the container view id. All five are set in the constructor and
 * are only read afterwards, since there are no setters.
 */
package de.rendavia.mticket;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public final class FragmentEntry {
    private boolean backStack;
    private int containerId;
    private Fragment fragment;
    private String tag;
    private Bundle arguments = null;

    public FragmentEntry(Fragment fragment, boolean backStack, String tag, Bundle arguments, int containerId) {
        this.fragment = fragment;
        this.backStack = backStack;
        this.tag = tag;
        this.arguments = arguments;
        this.containerId = containerId;
    }

    public final Fragment getFragment() {
        return this.fragment;
    }

    public final boolean getBackStack() {
        return this.backStack;
    }

    public final String getTag() {
        return this.tag;
    }

    public final Bundle getArguments() {
        return this.arguments;
    }

    public final int getContainerId() {
        return this.containerId;
    }
}
