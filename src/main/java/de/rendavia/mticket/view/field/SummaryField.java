/*
 * Provides a read-only row that shows a label, a formatted price and optional name/value parameter
 * text. The price line is built from the model's price, quantity, price_total and currency
 * parameters when the view is created. Status updates either recolour the text or show an error.
 * Writing and resetting do nothing, so the row adds nothing to the request. Subclasses get
 * long-press handling by overriding onLongClick, which the constructor registers on the block.
 */
package de.rendavia.mticket.view.field;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.PriceFormatter;
import de.rendavia.mticket.helpers.ViewUtils;
import de.rendavia.mticket.model.NameValue;
import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.holder.FieldViewBuilder;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rentero.mobile.android.R;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * This field does nothing except displaying the label, a value and an
 * optional parameter text.
 */
public class SummaryField extends BaseField implements View.OnLongClickListener {

	private static final String TAG = "aj";

	public SummaryField(LayoutFieldView fieldType) {
		super(fieldType);

		// Registering here means every subclass receives long presses on the whole block; the
		// default handler below declines them.
		getBlock().setOnLongClickListener(this);
	}

	@Override
	public boolean onLongClick(View view) {
		return false;
	}

	@Override
	protected void bindView(FieldViewHolder viewHolder) {
	}

	@Override
	protected final FieldViewHolder createView(LayoutInflater inflater, FieldModel model) {

		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.rentero_layoutfield_summary, getFieldType(), false);
		FieldViewBuilder builder = new FieldViewBuilder(view);
		builder.setLabel(model.getLabel());

		if (model.getParameters() != null) {
			JsonElement price;
			JsonElement quantity;
			JsonElement priceTotal;
			JsonElement currency;

			price = model.getParameters().get("price");
			quantity = model.getParameters().get("quantity");
			priceTotal = model.getParameters().get("price_total");
			currency = model.getParameters().get("currency");

			// Each parameter is read only when it is a JSON primitive. A missing quantity counts
			// as 1, and a missing price or total stays null.
			BigDecimal priceValue = null;
			if (price instanceof JsonPrimitive) {
				priceValue = price.getAsBigDecimal();
			}
			String currencyValue = null;
			if (currency instanceof JsonPrimitive) {
				currencyValue = currency.getAsString();
			}
			int quantityValue = 1;
			if (quantity instanceof JsonPrimitive) {
				quantityValue = quantity.getAsInt();
			}
			BigDecimal priceTotalValue = null;
			if (priceTotal instanceof JsonPrimitive) {
				priceTotalValue = priceTotal.getAsBigDecimal();
			}
			// An explicit price_total wins; otherwise the total is price times quantity, so price
			// 2.50 with quantity 3 gives 7.50.
			if (priceTotalValue == null && priceValue != null) {
				priceTotalValue = priceValue.multiply(new BigDecimal(quantityValue));
			}

			// Without both a total and a currency the value stays empty.
			if (priceTotalValue != null && currencyValue != null) {
				CharSequence text = PriceFormatter.format(priceTotalValue, currencyValue);

				// The breakdown line is added only for more than one unit with a positive unit
				// price. It gives the total, a newline, then (3 x unit price).
				if (quantityValue > 1 && priceValue != null && priceValue.signum() > 0) {
					final String priceValueText = PriceFormatter.format(priceValue, currencyValue);

					// The total's length marks where the enlarged span ends and the
					// description-coloured span begins.
					int textLength = text.length();
					text = new SpannableString(text + "\n(" + quantityValue + " x " + priceValueText + ")");
					((Spannable) text).setSpan(new RelativeSizeSpan(1.18F), 0, textLength,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					// apply custom text color
					final int color = ViewUtils.getThemeColor(getContext(),
							R.attr.rentero_text_color_description);
					final Spannable span = (Spannable) text;
					span.setSpan(new ForegroundColorSpan(color), textLength, span.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				builder.setValue(text);
			}
		}
		return builder;
	}

	@Override
	protected final String getParameterText() {
		String text = null;
		final JsonObject parameters = getFieldType().getModel().getParameters();
		// Returns null when there is no parameter entry; an empty list yields an empty string.
		if (parameters.has("parameter")) {
			final Type parameterType = new TypeToken<ArrayList<NameValue>>() {
			}.getType();
			final List<NameValue> nameValues = GsonHolder.getGson().fromJson(parameters.get("parameter"),
					parameterType);
			final StringBuilder stringBuilder = new StringBuilder();
			boolean isFirst = true;
			// Entries are joined with newlines, each as name: value. A hidden name drops the name
			// and colon, and a hidden value drops the value.
			for (NameValue nameValue : nameValues) {
				if (!isFirst) {
					stringBuilder.append("\n");
				}
				if (!nameValue.isNameHidden()) {
					stringBuilder.append(nameValue.getName()).append(": ");
				}
				if (!nameValue.isValueHidden()) {
					stringBuilder.append(nameValue.getValue());
				}
				isFirst = false;
			}
			text = stringBuilder.toString();
		}

		return text;
	}

	@Override
	protected final void applyStatus(FieldViewHolder viewHolder, String message, int validationType) {
		// Type 1 shows the message as normal text and clears any error. Type 2 shows it as an
		// error below. Other types change only the enabled styling.
		switch (validationType) {
		case 1:
			viewHolder.setText(message);
			viewHolder.setTextColor(ViewUtils.getThemeColor(getContext(),
					android.R.attr.textColorPrimary));
			viewHolder.setErrorText(null);
			viewHolder.setErrorVisibility(View.GONE);
			break;
		case 2:
			viewHolder.setErrorColor(ViewUtils.getThemeColor(getContext(),
					R.attr.rentero_text_color_error));
			viewHolder.setErrorText(message);
			viewHolder.setErrorVisibility(View.VISIBLE);

			break;
		}

		// apply custom disabled text color
		if (enabled) {
			// Because this runs after the switch, the enabled state sets the final text colour
			// whatever the status type.
			viewHolder.getView().setEnabled(true);
			viewHolder.setTextColor(ViewUtils.getThemeColor(getContext(),
					android.R.attr.textColorPrimary));
		} else {
			viewHolder.getView().setEnabled(false);
			viewHolder.setTextColor(ViewUtils.getThemeColor(getContext(),
					R.attr.rentero_text_color_disabled));
		}
	}

	/**
	 * Writes nothing, since a summary row contributes no value to the request parameters.
	 */
	@Override
	public final void writeValue(JsonObject params, boolean checkRequired, boolean useDefaultValue) {

	}

	@Override
	public final void reset() {

	}

}
