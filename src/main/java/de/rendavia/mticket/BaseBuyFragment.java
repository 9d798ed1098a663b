package de.rendavia.mticket;

import de.rendavia.mticket.fragment.context.CartContextProvider;

/**
 * Base of the buy screens that end the purchase, with the buy flow of {@link BuyFragment}.
 */
public abstract class BaseBuyFragment extends BuyFragment {

    public BaseBuyFragment() {
        // required for fragment serialization
    }

    public BaseBuyFragment(CartContextProvider contextProvider) {
        super(contextProvider);
    }
}
