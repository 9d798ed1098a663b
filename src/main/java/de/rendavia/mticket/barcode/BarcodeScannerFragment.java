/*
 * Builds a one-field form in code, without a layout file, and turns an OK click into a result for
 * the target fragment. The click trims the typed text, ignores it when nothing is left, then pops
 * this screen off the back stack and only after that delivers the text with RESULT_OK.
 */
package de.rendavia.mticket.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.rendavia.mticket.BaseFragment;
import de.rentero.mobile.android.R;

/**
 * Reads the content of a voucher's code. This device has no camera to scan with, so the content is
 * typed; OK hands it to the target fragment under {@link #EXTRA_RESULT} and closes the screen.
 */
public class BarcodeScannerFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = BarcodeScannerFragment.class.getSimpleName();
    /**
     * Prefixed with the fully qualified class name, so the key cannot collide with shorter extra
     * names in the same intent.
     */
    public static final String EXTRA_RESULT = BarcodeScannerFragment.class.getName() + ".RESULT";

    private EditText contentText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        contentText = new EditText(getActivity());
        // Single-line mode keeps line breaks out of the content.
        contentText.setSingleLine(true);
        contentText.setHint(R.string.rentero_barcode_content_hint);
        root.addView(contentText);
        Button okButton = new Button(getActivity());
        okButton.setText(R.string.dialog_set);
        okButton.setOnClickListener(this);
        root.addView(okButton);
        return root;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setTitle(R.string.headline_product_voucher);
    }

    @Override
    public void onClick(View v) {
        String content = contentText.getText().toString().trim();
        // Whitespace-only input such as "  " trims to length 0, so the click does nothing and the
        // screen stays open.
        if (content.length() == 0) {
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, content);
        // The screen is removed before the result is delivered, in this order.
        getEosFragmentManager().popBackStack();
        deliverResult(Activity.RESULT_OK, data);
    }
}
