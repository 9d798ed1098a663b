/*
 * Lets the user enter zones in a dialog through a ZoneEditor. The number of zones, required count,
 * content type and length limits are read from zone parameters. These come first from the session
 * parameters and again from each newly selected product, which rebuilds the editor, relabels the
 * field and tries to keep the previous entry. Confirming stores the entry and warns once when too
 * few zones were given, and cancelling restores the last committed value. The entry is written as
 * a JSON array of trimmed strings.
 */
package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.field.Product;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rendavia.mticket.view.edittext.zone.ZoneEditor;
import de.rendavia.mticket.view.field.requirement.FieldRequirement;
import de.rendavia.mticket.view.validation.ValidationRule;
import de.rendavia.ticketkauf.common.CallerInfo;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Collections;

public class ZoneField extends DialogField implements ZoneEditor.ZoneEditorListener,
		LayoutFieldView.ValueListener {

	private static String TAG = "ao";

	public enum ZoneKey {
		NUMBER("number"), NUMBER_REQUIRED("number_required"), LABEL("label"), CONTENT_TYPE(
				"content_type"), MIN_LENGTH("min_length"), MAX_LENGTH("max_length");

		public String key = null;

		ZoneKey(String key) {
			this.key = key;

		}
	};

	/**
	 * zoneCount is reset on every parse, while the other settings keep their previous value when a
	 * key is absent. maxLength starts at 100 and minLength at 0.
	 */
	private int zoneCount = 0;
	private int numberRequired = 0;
	private String contentType = "";
	private int minLength = 0;
	private int maxLength = 100;

	/**
	 * Set the first time the too-few-zones warning is shown and never cleared in this class, so
	 * the warning appears at most once per field.
	 */
	private AlertDialog zoneDialog = null;
	/**
	 * The product whose zone parameters were last applied; a repeated selection of the same id is
	 * ignored.
	 */
	private Product lastProduct;

	private final class ZoneRequirement extends FieldRequirement {

		public ZoneRequirement(BaseField fieldType) {
			super(fieldType);
		}

		@Override
		public final boolean isRequired() {
			// The field counts as required whenever zones are expected at all.
			return zoneCount > 0;
		}

	}

	private final class ZoneCountValidator extends ValidationRule {

		public ZoneCountValidator(BaseField field, String message) {
			super(field, message);
		}

		@Override
		public final boolean validate(BaseField field, boolean checkRequired) {
			// A hidden field, or one with no required count, always passes. Otherwise the editor
			// must hold at least numberRequired zones, so 2 required and 1 entered fails.
			if (ZoneField.this.getFieldType().getVisibility() == View.GONE) {
				return true;
			}

			if (numberRequired == 0) {
				return true;
			}

			return (getZoneEditText().getZones().size() >= numberRequired);
		}
	};

	public ZoneField(LayoutFieldView fieldType) {
		super(fieldType);
		parseZoneContent(getSession().getParameters());
		final String zoneMessage = getContext().getString(R.string.validator_zone);

		getValidationRules().add(new ZoneCountValidator(this, zoneMessage));

		getFieldType().getModel().getModel().load();
	}

	@Override
	public final FieldRequirement createValidator() {
		return new ZoneRequirement(this);
	}

	private String defaultValue = null;
	private String committedValue = "";

	@Override
	protected final String getDefaultText() {
		if (defaultValue != null) {
			return defaultValue;
		}
		return getContext().getString(R.string.choice_default_value);
	}

	@Override
	public final String getValue() {
		return getZoneEditText().getText();
	}

	@Override
	public final FieldChangeListener createEditor() {
		ZoneEditor zoneEditText = new ZoneEditor(getContext());
		// The editor starts without a window; onValueSelected reinitialises it with the dialog's
		// window.
		zoneEditText.initialize(null, numberRequired, zoneCount, minLength, maxLength, contentType);
		zoneEditText.setListener(this);

		return zoneEditText;
	}

	public final ZoneEditor getZoneEditText() {
		return ((ZoneEditor) super.getEditor());
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		LogCat.v(TAG, "onClick");
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			if (getZoneEditText() != null) {

				final String text = getZoneEditText().getText();

				final int count = getZoneEditText().getZones().size();

				// An empty entry leaves the stored value unchanged.
				if (text.length() > 0) {
					setValue(text);

					// Warns when fewer zones than the zone count were entered, such as 1 of 2, but
					// only while no warning dialog exists.
					if (count < zoneCount && zoneDialog == null) {
						final Resources resources = getContext().getResources();
						final String title =
								resources.getString(R.string.field_zones_required_title);
						String message =
								String.format(
										resources.getString(R.string.field_zones_required),
										String.valueOf(zoneCount));

						zoneDialog = ErrorDialog.createErrorBuilder(getContext())
								.setTitle(title).setMessage(message).create();
						zoneDialog.show();
					}
				}
			}
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			// Rebuilds the editor from the committed value. Whitespace is removed and the rest
			// split on commas, so A, B becomes A and B; an empty value clears all zones.
			final ArrayList<String> valueList = new ArrayList<String>();
			final String value = committedValue.replaceAll("\\s+", "");
			if (value.length() > 0) {
				Collections.addAll(valueList, value.split(","));
			}
			getZoneEditText().setValues(valueList, true);
			break;

		default:
		}
		// The parent handling runs for every button after the zone-specific steps.
		super.onClick(dialogInterface, which);
	}

	@Override
	public final void onValueSelected(Product product) {
		// Clears any error first, even when the product is null or unchanged.
		clearError();

		if (product == null) {
			return;
		}

		if (lastProduct != null && lastProduct.getId() == product.getId()) {
			// don't reset zone fields
			LogCat.v(TAG, "onRefreshZoneFieldCount NO refresh required");
			LogCat.v(TAG, "Called by " + CallerInfo.getCallerClass() + "." + CallerInfo.getCallerMethodName());
			return;
		} else {
			LogCat.v(TAG, "onRefreshZoneFieldCount refresh for product id  " + product.getId() + " " + product.getName());
		}

		// save old value
		final String oldValue = getZoneEditText().getText();

		parseZoneContent(product.getParameters());
		getZoneEditText().removeAllViews();

		getZoneEditText().initialize(getDialog().getWindow(), numberRequired, zoneCount, minLength,
				maxLength, contentType);

		String label = "";
		if (product != null) {
			final JsonObject parameters = product.getParameters();
			// A non-empty label parameter names the field; otherwise the product's zone name is
			// used. The result becomes both the field label and the dialog title.
			if (parameters.has(ZoneKey.LABEL.key)
					&& parameters.get(ZoneKey.LABEL.key).getAsString().length() > 0) {
				label = parameters.get(ZoneKey.LABEL.key).getAsString();
			} else {
				label = product.getZone().getName();
			}
		} else {
			label = getSession().getLabel();
		}
		getLabelView().setLabel(label);
		getDialog().setTitle(label);

		// restore value
		if (oldValue != null && oldValue.length() > 0 && zoneCount >  0) {
			// The old entry is restored only when it was non-empty and the new product still
			// expects zones.
			LogCat.v(TAG, "setting old value: " + oldValue);
			getZoneEditText().setText(oldValue);
			setValue(getZoneEditText().getText());
		}
		
		lastProduct = product;

	}

	private void parseZoneContent(JsonObject content) {
		if (content == null) {
			return;
		}
		LogCat.v(TAG, "handleZoneContent content: " + content.toString());
		zoneCount = 0;
		if (content.has(ZoneKey.NUMBER.key)) {
			zoneCount = content.get(ZoneKey.NUMBER.key).getAsInt();
		}

		if (content.has(ZoneKey.NUMBER_REQUIRED.key)) {
			numberRequired = content.get(ZoneKey.NUMBER_REQUIRED.key).getAsInt();
		}

		if (content.has(ZoneKey.CONTENT_TYPE.key)) {
			contentType = content.get(ZoneKey.CONTENT_TYPE.key).getAsString();
		}

		if (content.has(ZoneKey.MIN_LENGTH.key)) {
			minLength = content.get(ZoneKey.MIN_LENGTH.key).getAsInt();
		}
		if (content.has(ZoneKey.MAX_LENGTH.key)) {
			maxLength = content.get(ZoneKey.MAX_LENGTH.key).getAsInt();
		}
		
		refresh();
	}

	@Override
	public final void bindView(FieldViewHolder viewHolder) {
		super.bindView(viewHolder);
		clearError();

		getZoneEditText().reset();
	}

	@Override
	public final void hide() {
		// Hiding sets visibility to GONE, which the zone validator treats as valid.
		getFieldType().setVisibility(View.GONE);
	}

	@Override
	public final void show() {
		getFieldType().setVisibility(View.VISIBLE);
	}

	@Override
	public final void enableConfirm() {
		Button okButton;
		if (getDialog() != null && (okButton = getDialog().getButton(DialogInterface.BUTTON_POSITIVE)) != null) {
			okButton.setEnabled(true);
		}
	}

	@Override
	public final void disableConfirm() {
		Button okButton;
		if (getDialog() != null && (okButton = getDialog().getButton(DialogInterface.BUTTON_POSITIVE)) != null) {
			okButton.setEnabled(false);
		}
	}

	@Override
	public final void confirm() {
		getDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Override
	public final void setValue(String value) {
		boolean text = true;
		// Zone parsing applies only to a non-empty value when zones are expected. Otherwise the
		// committed value is cleared and the default choice text is shown.
		if (value != null && value.length() > 0 && zoneCount >  0) {
			try {
				JsonElement valueJson = new JsonParser().parse(value);
				
				// A JSON array such as ["A","B"] loads each element as a zone. A value that parses
				// to something else, or fails with a syntax error, is used as plain text.
				if (valueJson.isJsonArray()) {
					text = false;
					final JsonArray json = valueJson.getAsJsonArray();

					ArrayList<String> zoneList = new ArrayList<String>();
					for (JsonElement curObject : json) {
						zoneList.add(curObject.getAsString());
					}
					getZoneEditText().setValues(zoneList, false);
					super.setDisplayValue(getZoneEditText().getText());
				}
			} catch (JsonSyntaxException e) {
				// not JSON, the value is used as plain text below
			}

			if (text) {
				getZoneEditText().setText(value);
				super.setValue(getZoneEditText().getText());
			}
			// The committed value is the editor's text after either path, and is what cancelling
			// restores.
			committedValue = getZoneEditText().getText();
		} else {
			committedValue = "";
			super.setValue(getAppContext().getString(R.string.choice_default_value));
		}
	}

	@Override
	public final void writeValue(JsonObject params, boolean clear, boolean setDefaults) {
		// Splits the editor text on commas and trims each part, so A, B is written as ["A","B"];
		// empty text writes nothing.
		JsonArray array = new JsonArray();
		final String text = getZoneEditText().getText();
		if (text.length() > 0) {
			String zones[] = text.split(",");
			for (int i = 0; i < zones.length; i++) {
				array.add(GsonHolder.getGson().toJsonTree(zones[i].trim()));
			}
			putValue(params, array);
		}
	}

}
