package de.rendavia.mticket.fragment.context;

import android.support.v4.app.Fragment;

/**
 * Gives access to the shared cart state and to the fragment that holds it.
 */
public interface CartContextProvider {

    Fragment getFragment();

    CartContext getCartContext();
    void clearCartContext();

    /**
     * The provider's cart state has been given up; a provider may drop what it keeps of it.
     */
    default void onCartContextReleased() {
    }
}
