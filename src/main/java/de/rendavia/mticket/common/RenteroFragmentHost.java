package de.rendavia.mticket.common;

import de.rendavia.mticket.fragment.context.CartContextFragment;

/**
 * A screen that hands the activity's cart context on to the screens it opens.
 */
public interface RenteroFragmentHost {

    CartContextFragment getContextFragment();
}
