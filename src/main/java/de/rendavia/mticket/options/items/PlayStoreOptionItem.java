/*
 * Options entry that opens its inherited url with an ACTION_VIEW intent, letting the system pick
 * the app that handles the link.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.rendavia.mticket.options.BaseOptionFragment;

public class PlayStoreOptionItem extends BaseOptionItemUrl {

    public PlayStoreOptionItem(final Context context) {

        super(context);
    }

    @Override
    public void onAction(final BaseOptionFragment baseOptionFragment) {

        // Uses the url field as set through the base class, unchanged; the activity is assumed
        // present, since getActivity() is not checked.
        baseOptionFragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

}
