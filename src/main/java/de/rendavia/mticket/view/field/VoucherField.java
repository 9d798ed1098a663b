/*
 * Shows a cart voucher as a summary row. On long press it asks for confirmation, then removes the
 * voucher, identified by the model id, from the cart price request and hides the row.
 */
package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import de.rendavia.mticket.BuyFragment;
import de.rendavia.mticket.model.cart.CartPriceRequestBody;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rentero.mobile.android.R;

public class VoucherField extends SummaryField {
	
	private static final String TAG = "al";
	
	public VoucherField(LayoutFieldView fieldType) {
		super(fieldType);
	}
	
	@Override
	public boolean onLongClick(View arg) {
		// A detached row declines the long press, so no dialog opens.
		if(!isViewAttached()) {
			return false;
		}
		
		// The cart body is fetched before the dialog opens and captured for the confirm handler.
		final CartPriceRequestBody cartPriceRequestBody = 
				((BuyFragment) getFieldType().getBlock().getFragment()).getConFragment()
					.getCartContext().getCartPriceRequestBody();

		AlertDialog.Builder ab = new AlertDialog.Builder(getContext());

		ab.setTitle(R.string.dialog_cart_remove_voucher_title)
				.setMessage(
						getContext().getResources().getString(R.string.dialog_cart_remove_voucher))
				.setPositiveButton(R.string.dialog_set,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								cartPriceRequestBody.getCartItems().removeVoucher(
										getFieldType().getModel().getId());

								getFieldType().hide();
							}
						}).setNegativeButton(R.string.dialog_cancel, null).show();

		return true;
	}
}
