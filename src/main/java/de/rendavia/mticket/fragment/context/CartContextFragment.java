/*
 * Keeps the CartContext across stops by writing it as JSON to preferences in onStop and reading it
 * back in onAttach, and hands it out through CartContextProvider. While attached it listens for
 * session changes, and on logout it wipes the cart together with its stored JSON and last-change
 * date.
 */
package de.rendavia.mticket.fragment.context;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PreferenceUtils;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.sharedprefs.OnSessionChangedListener;

public class CartContextFragment extends Fragment implements CartContextProvider, OnSessionChangedListener {

    private static final String TAG = CartContextFragment.class.getSimpleName();

    private CartContext cartContext;

    @Override
    public void onStop() {
        // Written on every stop, so the stored copy matches the state at the last stop.
        String jsonCart = new GsonBuilder().enableComplexMapKeySerialization().create().toJson(cartContext);
        PreferenceUtils.put(getContext(), MobileShopPrefKey.CART_CONTEXT, jsonCart);
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (PreferenceUtils.contains(getContext(), MobileShopPrefKey.CART_CONTEXT)) {
            String jsonCart = PreferenceUtils.getString(getContext(), MobileShopPrefKey.CART_CONTEXT, null);

            try {
                // If the stored JSON no longer parses, an empty context is used instead, so
                // onAttach does not fail.
                cartContext = GsonHolder.getGson().fromJson(jsonCart, CartContext.class);
            } catch (JsonSyntaxException e) {
                LogCat.e(TAG, "onAttach: read CartContext from Prefs failed after update. Exception: " + e.toString());
                cartContext = new CartContext();
            }

        } else {
            cartContext = new CartContext();
        }

        getActivity();
        MobileShopSession.addSessionListener(this);
    }

    @Override
    public void onDetach() {
        getActivity();
        MobileShopSession.removeSessionListener(this);

        super.onDetach();
    }

    @Override
    public final Fragment getFragment() {
        return this;
    }

    @Override
    public final CartContext getCartContext() {
        return cartContext;
    }

    @Override
    public final void clearCartContext() {
        // Clears the existing object instead of replacing it, so anyone holding the reference sees
        // the emptied state.
        cartContext.clearData();
        PreferenceUtils.remove(getContext(), MobileShopPrefKey.CART_CONTEXT);
        PreferenceUtils.remove(getContext(), MobileShopPrefKey.CART_LAST_CHANGE_DATE);
    }

    @Override
    public void onUserLoggedIn() {
        // nothing to do
    }

    @Override
    public void onUserLoggedOut() {
        clearCartContext();
    }
}
