/*
 * Lets the user enter a voucher code, either typed or taken from a scanned or stored link, and
 * prices it against the cart to find which product it unlocks. A link URI in shared preferences is
 * the handoff: onActivityResult stores a scanned barcode there, onStart reads it into the text
 * field, and onStop removes it. A proceed click swaps the cart's product entries for one voucher
 * entry and starts a ProductVoucherTask. The task calls handleCartPriceResponse, which either
 * restores the old entries and shows the server errors, or passes the matching entry to
 * handleCartItems. handleCartItems then opens the summary, a product screen or a product chooser.
 */
package de.rendavia.mticket.buyticket.voucher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.rendavia.mticket.BuyFragment;
import de.rendavia.mticket.ServiceTask;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.barcode.BarcodeScannerFragment;
import de.rendavia.mticket.buyticket.credit.ProductFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PreferenceUtils;
import de.rendavia.mticket.common.UrlUtils;
import de.rendavia.mticket.dao.ManifestCleaner;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.cart.CartPriceRequestBody;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.model.cart.CartProductEntry;
import de.rendavia.mticket.model.cart.CartProductRequest;
import de.rendavia.mticket.model.cart.ProductInfo;
import de.rendavia.mticket.model.error.FieldError;
import de.rendavia.mticket.request.price.PriceRequest;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.view.ThemeButton;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment to show the product voucher UI.
 */
public class ProductVoucherFragment extends BuyFragment implements View.OnClickListener {

    /**
     * Log tag for the LogCat calls in this class.
     */
    public static final String TAG = "a";

    /**
     * Request code set as the scanner's target request code and matched again in onActivityResult.
     */
    private static int barcodeRequestCode = 30;

    /**
     * Cart request body fetched on each proceed click; it is changed in place before the request
     * and restored on error.
     */
    CartPriceRequestBody cartPriceRequestBody;
    /**
     * Response as it stood before the current request, put back through setCartPriceResponse when
     * the server reports errors.
     */
    CartPriceResponse cartPriceResponse;
    /**
     * The cart's product entries from before the voucher entry replaced them; put back when the
     * server reports errors.
     */
    List<CartProductEntry> previousProductEntries;
    /**
     * Task currently running; the task sets this to null when it finishes, but only if it is still
     * the current one.
     */
    ServiceTask<CartPriceResponse> priceTask;
    /**
     * Created on the first proceed click and reused after that; it is dismissed by the response
     * handler, by the task's finish, or in onDestroy.
     */
    ProgressDialog progressDialog;
    /**
     * Last code from a link or the text field; handleCartPriceResponse uses it to pick the
     * matching cart entry when several come back.
     */
    String voucherCode;

    private ThemeButton proceedButton;
    private TextView textWithQr;
    private TextView textWithoutQr;
    private TextView scanCreditCardText;
    private TextView voucherEditText;
    private View rootView;

    /**
     * Android recreates fragments through a public no-argument constructor.
     */
    public ProductVoucherFragment(){}

    public ProductVoucherFragment(CartContextProvider conFragment) {
        super(conFragment);
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Views are inflated and wired only once; when the view is recreated, the cached rootView
        // is returned with its listeners and entered text intact.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_product_voucher, container, false);
            proceedButton = (ThemeButton) rootView.findViewById(R.id.button_product_voucher_button_proceed);
            textWithQr = (TextView) rootView.findViewById(R.id.text_product_voucher_with_qr);
            textWithoutQr = (TextView) rootView.findViewById(R.id.text_product_voucher_without_qr);
            scanCreditCardText = (TextView) rootView.findViewById(R.id.rentero_scan_credit_card);
            voucherEditText = (TextView) rootView.findViewById(R.id.rentero_product_voucher_edittext);
            voucherEditText.setSingleLine();
            voucherEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

            // "Done" on the keyboard acts like the proceed button
            voucherEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Consumes only the Done action, so other editor actions keep their default
                    // handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (proceedButton != null) {
                            proceedButton.performClick();
                        }
                        return true;
                    }
                    return false;
                }
            });

            proceedButton.setOnClickListener(this);
            scanCreditCardText.setOnClickListener(this);

            BackendConfig.getInstance();
            Backend.getDefault();
            // Starting visibility: only the no-QR text shows and the scan link is hidden.
            textWithQr.setVisibility(View.GONE);
            textWithoutQr.setVisibility(View.VISIBLE);
            scanCreditCardText.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().clear();
        getNavigationController().setBackEnabled(false);
        getNavigationController().setTitle(R.string.headline_product_voucher);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Picks up a link stored by onActivityResult after a scan; onStart runs again when this
        // fragment comes back from the scanner.
        String mBarcodeUri = PreferenceUtils.getString(getContext(), MobileShopPrefKey.VOUCHER_LINK_URI, null);
        if (mBarcodeUri != null) {
            Uri uri =  Uri.parse(mBarcodeUri);
            // Only links whose host equals the backend host are accepted; any other link gets an
            // error dialog and leaves the field untouched.
            boolean uriOK = UrlUtils.hasHost(uri, BackendConfig.getInstance().getHost());
            if (!uriOK) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getContext().getResources().getString(R.string.error));
                builder.setMessage(getString(R.string.rentero_barcode_contains_no_voucher));
                builder.setPositiveButton(R.string.dialog_set, null);
                builder.setCancelable(true);
                builder.create().show();
            } else {
                voucherCode = UrlUtils.extractVoucherCode(uri);
                voucherEditText.setText(voucherCode);
            }

        }
    }

    @Override
    public void onStop() {
        // Removing the link on stop means a stored link fills the field once and is not applied
        // again on a later start.
        PreferenceUtils.remove(getContext(), MobileShopPrefKey.VOUCHER_LINK_URI);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when its activity goes away would leak its window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == barcodeRequestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The scanned text is only stored here; onStart parses it and checks its host.
                String barcode = data.getStringExtra(BarcodeScannerFragment.EXTRA_RESULT);
                Uri uri =  Uri.parse(barcode);
                PreferenceUtils.putString(getContext(), MobileShopPrefKey.VOUCHER_LINK_URI, uri.toString());
            }
        } else {
            // Results for other request codes go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_product_voucher_button_proceed) {
            String voucherCode = voucherEditText.getText().toString();

            if (voucherCode != null) {
                this.voucherCode = voucherCode;
                // Request body and response are read before the body is changed below, so the
                // error path can restore both.
                cartPriceRequestBody = getCartPriceRequestBody();
                cartPriceResponse = getCartPriceResponse();

                if (cartPriceRequestBody == null) {
                    throw new IllegalStateException("body == null");
                }

                // Not cancelable, so the user cannot leave while the price request is running.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle(R.string.dialog_progress_wait_title);
                    progressDialog.setMessage(getString(R.string.dialog_cart_udpate));
                    progressDialog.setCancelable(false);
                }

                progressDialog.show();

                List<CartProductEntry> cartProductEntries = new ArrayList<>(1);
                cartProductEntries.add(new CartProductEntry(voucherCode));

                // The old entries must be saved before they are replaced; the error branch of
                // handleCartPriceResponse puts them back.
                previousProductEntries = cartPriceRequestBody.getCart().getProductEntries();
                cartPriceRequestBody.getCart().setProductEntries(cartProductEntries);
                // 1 only when the session is logged in and also holds credentials; otherwise 0.
                int logedIn = MobileShopSession.isLoggedIn(getContext()) && MobileShopSession.hasCredentials(getContext()) ? 1 : 0;
                PriceRequest priceRequest = new PriceRequest(getActivity(), cartPriceRequestBody, logedIn);
                // mActivity serves as both authentication and error listener; on success the task
                // calls back into handleCartPriceResponse.
                priceTask = new ProductVoucherTask(this, getActivity(), mActivity, mActivity).execute(priceRequest);
            }
        } else if (view.getId() == R.id.rentero_scan_credit_card) {
            // Opens the scanner straight away if camera permission is held; otherwise it asks with
            // request code 250, which onRequestPermissionsResult matches.
            int hasCameraPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
            if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                startBarcodeScanner();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 250);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.product_voucher, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void startBarcodeScanner() {
        LogCat.v(TAG, "startBarcodeScannerFragment requestCode= " + barcodeRequestCode);
        BarcodeScannerFragment barcodeScannerFragment = new BarcodeScannerFragment();
        barcodeScannerFragment.setTargetFragment(this, barcodeRequestCode);
        startFragment(barcodeScannerFragment, BarcodeScannerFragment.TAG);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 250) {
            // An empty result (request interrupted) or a denial leaves the scanner closed, with no
            // message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startBarcodeScanner();
            }
        }
    }

    /**
     * Decides where to go from the products a voucher entry unlocks. With one product: the summary
     * if it is already in the cart, its product screen if the local product data knows it, else an
     * error. With several: the summary if any is in the cart, else a chooser among those known
     * locally. With none: a dialog that pops the back stack on OK.
     */
    private void handleCartItems(CartProductEntry cartProductEntry) {
        final List<ProductInfo> products = cartProductEntry.getProducts();

        int numberOfProducts = products.size();
        if (numberOfProducts == 1) {
            if (isProductInCart(products.get(0))) {
                showSummaryFragment();
            } else if (hasProductDetails(products.get(0))) {
                openBuyTicketFragment(products.get(0).getProductId());
            } else {
                String errorMessage = getContext().getResources().getString(R.string.text_product_voucher_product_not_found_error_message);
                String errorTitle = getContext().getResources().getString(R.string.text_product_voucher_dialog_error_title);
                showErrorDialog(errorTitle, errorMessage);
            }
        } else if (numberOfProducts > 1) {
            // Holds the index of the last product found in the cart; it is only compared with -1,
            // so any match leads to the summary.
            int IdOfProductInCart = -1;
            int i = 0;
            for(ProductInfo product : products) {
                if (isProductInCart(product)) {
                    IdOfProductInCart = i;
                }
                i++;
            }
            if (IdOfProductInCart != -1) {
                showSummaryFragment();
            } else {
                // Only products with local details can be opened, so unknown products are left out
                // of the chooser. For example, with products A, B and C where only A and C are
                // known, the chooser lists A and C.
                final List<ProductInfo> filteredProducts = new ArrayList<>();
                for (ProductInfo product : products) {
                    if(hasProductDetails(product)) {
                        filteredProducts.add(product);
                    }
                }

                if (filteredProducts.isEmpty()) {
                    String errorMessage = getContext().getResources().getString(R.string.text_product_voucher_product_not_found_error_message);
                    String errorTitle = getContext().getResources().getString(R.string.text_product_voucher_dialog_error_title);
                    showErrorDialog(errorTitle, errorMessage);
                } else {
                    // Names come back in filteredProducts order, so the chooser's item index maps
                    // straight back to filteredProducts.
                    List<String> productStrings = getProductNames(filteredProducts);

                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, productStrings);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getContext().getResources().getString(R.string.text_product_voucher_dialog_choose_product_title));
                    builder.setCancelable(true);
                    // Item 0 starts checked; tapping any item opens that product and closes the
                    // chooser.
                    builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            ProductInfo productInfo = filteredProducts.get(item);
                            openBuyTicketFragment(productInfo.getProductId());
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getResources().getString(R.string.text_no_product_voucher_dialog_title));
            builder.setCancelable(true);
            builder.setMessage(getContext().getResources().getString(R.string.text_no_product_voucher_dialog_message));
            // After the no-product message is confirmed, the back stack is popped to leave this
            // screen.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    mActivity.getEosFragmentManager().popBackStack();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Callers pass only products that passed hasProductDetails, so getProduct has an entry for
     * each of them here.
     */
    private List<String> getProductNames(List<ProductInfo> products) {
        List<String> productStrings = new ArrayList<>();
        for(ProductInfo product : products) {
            productStrings.add(ManifestCleaner.getProduct(getActivity().getApplicationContext(), product.getProductId()).getName());
        }
        return productStrings;
    }

    /**
     * Compares product ids with the items of the current cart body; an empty item list gives
     * false.
     */
    private boolean isProductInCart(ProductInfo product) {
        CartPriceRequestBody body = getCartPriceRequestBody();
        List<CartItemInfo> cartItems = body.getCart().getItems();
        for(CartItemInfo cartItem : cartItems) {
            if (cartItem.getProductId() == product.getProductId()) {
                return true;
            }
        }

        return false;
    }

    private boolean hasProductDetails(ProductInfo product) {
        return ManifestCleaner.getProduct(getActivity().getApplicationContext(), product.getProductId()) != null;
    }

    private void openBuyTicketFragment(int productIdentifier) {
        // The product screen gets origin "direct"; the back stack is popped before the product
        // fragment is added.
        ProductFragment productFragment = new ProductFragment(getConFragment(), productIdentifier, null);
        productFragment.initArguments().putString("origin", "direct");
        mActivity.getEosFragmentManager().popBackStack();
        mActivity.getEosFragmentManager().addFragment(productFragment, ProductFragment.TAG);
    }

    final void showErrorDialog(String title, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(errorMessage);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            // Hides the soft keyboard of whatever view still has focus, so it does not stay open
            // after this view is gone.
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Runs on the task's success. It stores the new response and auth type, and merges the
     * returned product entries into the cart body. It then closes the progress dialog and
     * branches: server errors restore the saved state, and otherwise the entry for the voucher
     * goes to handleCartItems.
     */
    void handleCartPriceResponse(CartPriceResponse cartPriceResponse) {
        setCartPriceResponse(cartPriceResponse);
        setCartAuthType(MobileShopSession.getAuthType(getContext()));
        // Reads the response just stored, which is the same object as the parameter.
        final CartProductRequest cartProductRequest = getCartPriceResponse().getCart();
        if (cartProductRequest != null) {
            getCartPriceRequestBody().getCart().updateProductEntries(cartProductRequest.getProductEntries());
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Exactly one error shows its own message; two or more show the generic voucher error
        // text.
        if (cartPriceResponse.getCart().getSummary().getErrors() != null && cartPriceResponse.getCart().getSummary().getErrors().size() != 0) {
            LogCat.e(TAG, "handleCartPriceResponse cartResponse.getCart().getSummary().getErrors() != null");
            List<FieldError> errors = cartPriceResponse.getCart().getSummary().getErrors();
            String errorMessage = getContext().getResources().getString(R.string.text_product_voucher_dialog_error_message);
            String errorTitle = getContext().getResources().getString(R.string.text_product_voucher_dialog_error_title);
            if (errors.size() == 1) {
                errorMessage = errors.get(0).getMessage();
            }

            showErrorDialog(errorTitle, errorMessage);

            // restore the cart state from before the request
            this.cartPriceRequestBody.getCart().setProductEntries(previousProductEntries);
            setCartPriceRequestBody(this.cartPriceRequestBody);
            setCartPriceResponse(this.cartPriceResponse);
        } else {
            // Counts entries after the merge above, not the single voucher entry that was sent.
            int numberOfCartProductEntries = getCartPriceRequestBody().getCart().getProductEntries().size();
            if (numberOfCartProductEntries == 1) {
                CartProductEntry entry = getCartPriceRequestBody().getCart().getProductEntries().get(0);
                handleCartItems(entry);
            } else if (numberOfCartProductEntries > 1) {
                List<CartProductEntry> cartProductEntries = getCartPriceRequestBody().getCart().getProductEntries();
                String vouchercode = voucherCode;
                CartProductEntry targetCartEntry = null;
                // With several entries, the first one whose code equals the voucher code is used.
                for(CartProductEntry cartProductEntry : cartProductEntries) {
                    if (vouchercode.equals(cartProductEntry.getCode())) {
                        targetCartEntry = cartProductEntry;
                        break;
                    }
                }

                handleCartItems(targetCartEntry);
            } else {
                // Reached only when the error list is null or empty; a dialog is shown only for an
                // empty list, with the generic message, because its size is not 1.
                if (cartPriceResponse.getCart().getSummary().getErrors() != null) {
                    List<FieldError> errors = cartPriceResponse.getCart().getSummary().getErrors();
                    String errorMessage = getContext().getResources().getString(R.string.text_product_voucher_dialog_error_message);
                    String errorTitle = getContext().getResources().getString(R.string.text_product_voucher_dialog_error_title);
                    if (errors.size() == 1) {
                        errorMessage = errors.get(0).getMessage();
                    }
                    showErrorDialog(errorTitle, errorMessage);
                }
            }
        }
    }
}
