/*
 * Sends a voucher code with the request and, when bound, opens the voucher product screen. The
 * code written is the field's initial value. It is added as an object with a code property to a
 * JSON array stored under the field name. Binding shows the voucher fragment through the
 * BuyFragment's fragment manager.
 */
package de.rendavia.mticket.view.field;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import de.rendavia.mticket.BuyFragment;
import de.rendavia.mticket.buyticket.voucher.ProductVoucherFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.holder.FieldViewHolder;

public class CodeField extends TextField {

	private static final String TAG = "an";

	public CodeField(LayoutFieldView fieldType) {
		super(fieldType);
	}

    @Override
	public final void writeValue(JsonObject params, boolean clear, boolean setDefaults) {
		// Null or empty codes write nothing. The array is shared, so several fields with the same
		// name append to one list; two codes give [{code:X},{code:Y}].
		if (getInitialValue() != null && getInitialValue().length() > 0) {
			String fieldName = getSession().getFieldName();
			JsonArray array = (JsonArray) params.get(fieldName);
			if (array == null) {
				array = new JsonArray();
				params.add(fieldName, array);
			}

			JsonObject codeObj = new JsonObject();
			codeObj.addProperty("code", getInitialValue());

			array.add(codeObj);
		}
	}

    @Override
	public final void bindView(FieldViewHolder viewHolder) {
		final CartContextProvider conFragment = ((BuyFragment) getFieldType().getBlock()
					.getFragment()).getConFragment();
		if (conFragment != null) {
			final ProductVoucherFragment productVoucherFragment = new ProductVoucherFragment(conFragment);
			// Marks the origin as direct in the fragment's arguments before it is shown.
			productVoucherFragment.initArguments().putString("origin", "direct");
			((BuyFragment) getFieldType().getBlock().getFragment()).getEosFragmentManager()
					.showFragment(productVoucherFragment, ProductVoucherFragment.TAG);
		} else {
			LogCat.e(TAG, "handleIntentUri conFragment == null");
		}
	}
}
