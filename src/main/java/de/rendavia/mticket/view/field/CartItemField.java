/*
 * Presents a single cart item as a summary row. Binding the row opens the product screen for the
 * item's product id. A long press asks for confirmation, then removes the item from the cart price
 * request and hides the row. Both paths reach the cart through the enclosing BuyFragment's context
 * provider.
 */
package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import de.rendavia.mticket.BuyFragment;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.buyticket.credit.ProductFragment;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.model.cart.CartPriceRequestBody;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rentero.mobile.android.R;

public class CartItemField extends SummaryField {
	
    private static final String TAG = "ak";

	public CartItemField(LayoutFieldView fieldType) {
		super(fieldType);
	}

    @Override
    protected final void bindView(FieldViewHolder viewHolder) {
		// Requires a numeric product_id in the session parameters. The session id is passed to the
		// product screen alongside it.
		final int productId = getSession().getParameters().get("product_id").getAsInt();
		ProductFragment productFragment = new ProductFragment(getContextFragment(), productId,
				getSession().getId());
		openFragment(productFragment, ProductFragment.TAG);
	}
	
	@Override
	public boolean onLongClick(View arg) {
		// Returning false leaves the long press unconsumed, so no dialog opens while the backend
		// is disabled or the row is detached.
		if(!BackendConfig.getInstance().isEnabled() || !isViewAttached()) {
			return false;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setTitle(R.string.dialog_cart_remove_product_title)
				.setMessage(getContext().getString(R.string.dialog_cart_remove_product, 
						getSession().getLabel()))
				.setPositiveButton(R.string.dialog_set,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// The cart body is looked up when the user confirms, not when the
								// dialog is built.
								final CartPriceRequestBody cartPriceRequestBody =
										getContextFragment().getCartContext().getCartPriceRequestBody();
								cartPriceRequestBody.getCartItems().removeItem(
										getSession().getId());

								getFieldType().hide();
							}
						}).setNegativeButton(R.string.dialog_cancel, null).show();

		return true;
	}
	
	private CartContextProvider getContextFragment() {
		// Assumes the block's fragment is a BuyFragment.
		return ((BuyFragment) getFieldType().getBlock().getFragment()).getConFragment();
	}
}
