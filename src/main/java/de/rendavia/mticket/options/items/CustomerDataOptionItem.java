package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.R;

/**
 * Option opening the customer data: the logged-in customer's data, or the registration form while
 * nobody is logged in.
 */
public class CustomerDataOptionItem extends BaseOptionItem {

    /**
     * The request code under which InfoOptionFragment takes the registered user name.
     */
    private static final int REQUEST_CUSTOMER_DATA = 1;

    public CustomerDataOptionItem(Context context) {
        super(context, context.getString(R.string.customer_data_logged_in_title), null);
    }

    @Override
    public void onAction(BaseOptionFragment baseOptionFragment) {
        CustomerDataFragment fragment = new CustomerDataFragment();
        fragment.setTargetFragment(baseOptionFragment, REQUEST_CUSTOMER_DATA);
        baseOptionFragment.startFragment(fragment, CustomerDataFragment.TAG);
    }
}
