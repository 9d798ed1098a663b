/*
 * Lets the user pick or photograph an image, then rotates it by its EXIF orientation and scales it
 * within the session's width and height bounds before showing it. The image is held either as raw
 * encoded bytes (`dataIsSource`, set by `setValue`) or as a bitmap (from decoding). Each form is
 * produced lazily from the other by `getImageBytes` and `getBitmap`. A tap in `bindView` starts
 * the gallery pick (request 11) or `launchCamera` (request 10, or a CAMERA permission request 12);
 * results come back through `onActivityResult` into `storeScaledBitmap` and `updateIconAndHint`. A
 * storage-permission retry parks the URI in `selectedUri`, which `PermissionRetryListener` can
 * also set, and `onResume` loads it again.
 */
package de.rendavia.mticket.view.field;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.RenteroFileProvider;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.HashUtil;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PermissionUtil;
import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rendavia.mticket.view.holder.ImageViewHolder;
import de.rendavia.mticket.view.validation.RuleList;
import de.rendavia.mticket.view.validation.SizeRule;
import de.rentero.mobile.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A field showing an image and allowing to edit it.
 */
public class ProfileImageField extends BaseField {

    private static final String TAG = "ai";
    private Uri tempUri = null;
    private String tempFilePath = null;
    /**
     * Raw encoded image bytes: the source when `dataIsSource` is true, otherwise a JPEG cache
     * built from `bitmap` by `getImageBytes`.
     */
    private byte[] imageData = null;
    /**
     * True after `setValue` stored bytes, false after `storeScaledBitmap`; it decides whether
     * `saveState` persists the bytes or a recompressed bitmap.
     */
    private boolean dataIsSource;
    /**
     * When false, `writeValue` sends the "keep" marker instead of the image bytes.
     */
    private boolean valueModified;
    private Bitmap bitmap;
    /**
     * {@code true} if {@link #bitmap} needs to be redrawn.
     */
    private boolean needsRedraw = true;
    private ImageView iconView;

    /**
     * {@code true} if the user selected or captured an image.
     */
    private boolean userSetValue = false;

    /**
     * {@code true} if {@link #applyToJson(JsonObject, boolean, boolean)} will submit a value,
     * {@code false} otherwise.
     */
    private boolean submitEnabled = true;
    /**
     * Set from EXIF before a captured or picked image is decoded; `storeScaledBitmap` reads it to
     * rotate the next stored bitmap.
     */
    private int exifOrientation;
    /**
     * A URI waiting to be loaded on the next `onResume` after a storage permission request;
     * package-private so `PermissionRetryListener` can set it.
     */
    Uri selectedUri = null;
    /**
     * The hint view displaying the instruction to edit the image.
     */
    private TextView hintView;

    public ProfileImageField(LayoutFieldView model) {
        super(model);
    }

    @Override
    protected FieldViewHolder createView(final LayoutInflater inflater, FieldModel type) {
        // `iconView` and `hintView` are kept here for `updateIconAndHint`, which dereferences
        // them, so this must run before any image update.
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.rentero_layoutfield_icon, getFieldType(), false);

        iconView = (ImageView)v.findViewById(R.id.img_icon);
        hintView = ((TextView)v.findViewById(R.id.tv_hint));

        return new ImageViewHolder(v);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        // The keys mirror `saveState`; the bundle holds only a preference key for the image, and
        // the encoded image itself is read from shared preferences.
        tempUri = savedInstanceState.getParcelable(bundleKey(ProfileImageField.class, "TEMP_URI"));

        tempFilePath = savedInstanceState.getString(bundleKey(ProfileImageField.class, "TEMP_FILE"));

        if(savedInstanceState.getBoolean(bundleKey(ProfileImageField.class, "HAS_BITMAP"))) {
            SharedPreferences incomingImage = getContext().getSharedPreferences("viewTypeProfileImage", Context.MODE_PRIVATE);
            dataIsSource = savedInstanceState.getBoolean(bundleKey(ProfileImageField.class, "DATA_IS_SOURCE"));
            if(dataIsSource) {
                imageData = Base64.decode(incomingImage.getString(savedInstanceState.getString(bundleKey(ProfileImageField.class, "IMAGE_DATA")), null), Base64.NO_WRAP);
            }
            else {
                byte[] data = Base64.decode(incomingImage.getString(savedInstanceState.getString(bundleKey(ProfileImageField.class, "BITMAP")), null), Base64.NO_WRAP);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            // This field's entry is removed after reading, so a saved image can be restored only once
            // and entries do not pile up.
            incomingImage.edit().remove(savedInstanceState.getString(bundleKey(ProfileImageField.class, dataIsSource ? "IMAGE_DATA" : "BITMAP"))).apply();
        }

        userSetValue = savedInstanceState.getBoolean(bundleKey(ProfileImageField.class, "USER_SET_VALUE"));
        valueModified = savedInstanceState.getBoolean(bundleKey(ProfileImageField.class, "VALUE_IS_MODIFIED"));

        selectedUri = (Uri)savedInstanceState.getParcelable(bundleKey(ProfileImageField.class, "SELECTED_URI"));

        // Forces `updateIconAndHint` to push the restored image into the view, even if a redraw
        // had already been done.
        needsRedraw = true;

        updateIconAndHint();
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);

        outState.putParcelable(bundleKey(ProfileImageField.class, "TEMP_URI"), tempUri);

        outState.putString(bundleKey(ProfileImageField.class, "TEMP_FILE"), tempFilePath);

        // Restore reads image data only when this flag is true, so a field without an image stores
        // nothing in preferences.
        outState.putBoolean(bundleKey(ProfileImageField.class, "HAS_BITMAP"), hasImage());

        if(hasImage()) {
            outState.putBoolean(bundleKey(ProfileImageField.class, "DATA_IS_SOURCE"), dataIsSource);
            SharedPreferences.Editor ed = getContext().getSharedPreferences("viewTypeProfileImage", Context.MODE_PRIVATE).edit();
            if(dataIsSource) {
                if(imageData == null) {
                    throw new IllegalStateException("data == null");
                }
                // Source bytes are persisted unchanged, while a decoded bitmap is recompressed as
                // JPEG at quality 100; this differs from the quality of 80 used for submission.
                String base64 = Base64.encodeToString(imageData, Base64.NO_WRAP);
                // The key is a hash of the content, so identical images map to the same
                // preferences entry.
                String id = HashUtil.hash(base64);
                ed.putString(id, base64);
                outState.putString(bundleKey(ProfileImageField.class, "IMAGE_DATA"), id);
            }
            else {
                if(bitmap == null) {
                    throw new IllegalStateException("bitmap == null");
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                String base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                String id = HashUtil.hash(base64);
                ed.putString(id, base64);
                outState.putString(bundleKey(ProfileImageField.class, "BITMAP"), id);
            }
            ed.apply();
        }

        outState.putBoolean(bundleKey(ProfileImageField.class, "USER_SET_VALUE"), userSetValue);
        outState.putBoolean(bundleKey(ProfileImageField.class, "VALUE_IS_MODIFIED"), valueModified);

        outState.putParcelable(bundleKey(ProfileImageField.class, "SELECTED_URI"), selectedUri);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(selectedUri != null) {
            // `selectedUri` is cleared before loading, and `canRetry` is false, so a second
            // failure cannot start another permission request loop.
            Uri u = selectedUri;
            selectedUri = null;
            loadExternalImage(u, false);
        }
    }

    @Override
    protected void bindView(FieldViewHolder itemViewHolder) {
        // The delete button is added only when an image exists; pick and capture are always
        // offered.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                .setMessage(R.string.rentero_msg_pick_or_capture_profileimage)
                .setNeutralButton(R.string.rentero_btn_profileimage_pick, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent pick = new Intent(Intent.ACTION_PICK);
                        pick.setType("image/*");
                        try {
                            // Handled as request 11 in `onActivityResult`.
                            startActivityForResult(pick, 11);
                        }
                        catch(ActivityNotFoundException e) {
                            ErrorDialog.createErrorBuilder(getContext())
                                    .setMessage(R.string.rentero_msg_image_pick_activity_not_found)
                                    .show();
                        }
                    }
                })
                .setPositiveButton(R.string.rentero_btn_profileimage_capture, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchCamera();
                    }
                });
        if(hasImage()) {
            dialog.setNegativeButton(R.string.rentero_btn_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearImage();
                }
            });
        }
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the camera permission request. The camera is launched only if the permission
        // was granted.
        if(requestCode == 12) {
            if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            }
        }
        else if(requestCode == 10) {
            // The camera app's URI grant is revoked whatever the result, including when the user
            // cancels.
            revokeTempUriPermission();

            if(resultCode == Activity.RESULT_OK) {
                userSetValue = true;
                try {
                    // An EXIF read failure is only printed, so `exifOrientation` keeps its
                    // previous value.
                    ExifInterface exifInterface = new ExifInterface(tempFilePath);
                    exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    LogCat.v(TAG, "mOrientation: " + exifOrientation);
                }
                catch(IOException e) {
                    e.printStackTrace();
                }

                // The full-size file is decoded, and `storeScaledBitmap` keeps a scaled copy, so
                // the decoded original is recycled afterwards.
                Bitmap captureBitmap = BitmapFactory.decodeFile(tempFilePath);
                if(captureBitmap != null) {
                    storeScaledBitmap(captureBitmap);
                    captureBitmap.recycle();
                }
                else {
                    LogCat.e(TAG, "onActivityResult: failed to decode captured image");
                }
                // The temp file is deleted only on success; a cancelled capture leaves it until
                // the next `launchCamera` call.
                deleteTempFile();
            }
        }
        else if(requestCode == 11) {
            if(resultCode == Activity.RESULT_OK) {
                userSetValue = true;
                Uri u = data.getData();
                if(u != null) {
                    try {
                        // Reading EXIF from a stream needs API 24, so on older devices picked
                        // images are not rotated by their own orientation.
                        if(Build.VERSION.SDK_INT >= 24) {
                            InputStream exifStream = getContext().getContentResolver().openInputStream(u);
                            try {
                                ExifInterface exifInterface = new ExifInterface(exifStream);
                                exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                LogCat.v(TAG, "mOrientation: " + exifOrientation);
                            }
                            finally {
                                exifStream.close();
                            }
                        }
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                    }
                    // `canRetry` is true so that a SecurityException here may lead to a storage
                    // permission request.
                    loadExternalImage(u, true);
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A missing file is only logged. On a SecurityException with the permission already granted, a
     * toast is shown and loading stops. Otherwise, if retry is allowed, a rationale dialog or a
     * direct permission request is used, and the URI is reloaded later through `onResume`.
     */
    private void loadExternalImage(Uri u, final boolean canRetry) {
        try {
            loadStreamFromUri(u);
        }
        catch(FileNotFoundException e) {
            LogCat.stackTrace(TAG, e);
        }
        catch(SecurityException e) {
            LogCat.w(TAG, "tryLoadExternalImage: SecurityException");

            if(!PermissionUtil.isPermissionGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                LogCat.e(TAG, "tryLoadExternalImage: permission READ_EXTERNAL_STORAGE is not enabled");
            }

            if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                LogCat.e(TAG, "tryLoadExternalImage: permission is enabled but load failed");
                Toast.makeText(getContext(), R.string.rentero_msg_image_pick_permission_denied, Toast.LENGTH_LONG).show();
                return;
            }

            if(canRetry) {
                boolean showRationale = getModel()
                        .shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                if(showRationale) {
                    // The URI is parked only when the user confirms the dialog, and
                    // `PermissionRetryListener` does that.
                    selectedUri = null;
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.rentero_title_need_permission_storage)
                            .setMessage(R.string.rentero_msg_permission_required_profilepicture)
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .setPositiveButton(R.string.dialog_set, new PermissionRetryListener(this, u))
                            .show();
                }
                else {
                    selectedUri = u;
                    getModel().notifyFieldPermissionRequired(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
        }
    }

    @Override
    public void writeValue(JsonObject m, boolean includeAdminOnly, boolean includeInputOnly) {
        // No key is written at all without an image, so a cleared image submits nothing; an
        // unchanged image submits "keep".
        if(submitEnabled && hasImage()) {
            if(!valueModified) {
                this.putValue(m, "keep");
            }
            else {
                this.putValue(m, Base64.encodeToString(getImageBytes(), Base64.NO_WRAP));
            }
        }
    }

    /**
     * A null value or "keep" leaves the current image in place. Identical bytes are ignored, so
     * re-applying the same value does not reset the bitmap.
     */
    @Override
    public void setValue(String data) {
        resetValidation();
        notifyValueChanged();
        if(data != null && !"keep".equals(data)) {
            byte[] bytes = Base64.decode(data, 0);
            if(imageData == null || !Arrays.equals(bytes, imageData)) {
                JsonElement v = getJsonValue();
                // The value counts as modified only if it differs from the field's stored JSON
                // string. For example, loading the stored value itself gives false, so
                // `writeValue` later sends "keep".
                valueModified = !data.equals(v instanceof JsonPrimitive ? v.getAsString() : "");
                dataIsSource = true;
                imageData = bytes;
                bitmap = null;
                needsRedraw = true;
                getFieldType().notifyListeners();
            }
        }

        updateIconAndHint();
    }

    @Override
    protected void onItemEvent(FieldViewHolder holder, String event, int offset) {

        // Only events at offset 1 refresh the icon and hint before the base class handles the
        // event.
        if(offset == 1) {
            updateIconAndHint();
        }
        super.onItemEvent(holder, event, offset);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void loadContactPhoto(Uri u) throws FileNotFoundException {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            InputStream stream = null;
            try {
                stream = ContactsContract.Contacts.openContactPhotoInputStream(getContext().getContentResolver(), u, true);
                if(stream != null) {

                    decodeStreamImage(stream);
                }
                else {

                    throw new FileNotFoundException();
                }
            }
            finally {
                if(stream != null) {
                    try {
                        stream.close();
                    }
                    catch(IOException e) {
                        LogCat.stackTrace(TAG, e);
                    }
                }
            }
        }
        else {
            loadStreamFromUri(ContentUris.appendId(
                    ContactsContract.Contacts.CONTENT_URI.buildUpon(),
                    Long.parseLong(u.getLastPathSegment()))
                    .appendEncodedPath("photo")
                    .build());
        }
    }

    /**
     * Can throw FileNotFoundException or SecurityException from the resolver, and
     * `loadExternalImage` handles both. The stream is closed here because `decodeStreamImage`
     * leaves it open.
     */
    private void loadStreamFromUri(Uri u) throws FileNotFoundException {
        InputStream stream = null;
        try {
            stream = getContext().getContentResolver().openInputStream(u);
            decodeStreamImage(stream);
        }
        finally {
            if(stream != null) {
                try {
                    stream.close();
                }
                catch(IOException e) {
                    LogCat.stackTrace(TAG, e);
                }
            }
        }
    }

    /**
     * Receives an image stream and tries to decode it.
     * This method does not close the stream.
     *
     * @param stream the image stream
     */
    private void decodeStreamImage(InputStream stream) {
        // On a decoding failure the failure is only logged and the current image stays unchanged.
        Bitmap lo = BitmapFactory.decodeStream(stream);
        if(lo != null) {
            storeScaledBitmap(lo);
            lo.recycle();
        }
        else {
            LogCat.e(TAG, "loadImage: failed to decode image");
        }
    }

    /**
     * Scales and rotates the given <code>bitmap</code> and stores it in {@link #bitmap}.
     * Additionally fires an event to update the image.
     *
     * @param b the input bitmap
     */
    private void storeScaledBitmap(Bitmap b) {
        // Both bounds come from session attributes. If neither is set, 512×512 is used, and a
        // single missing bound copies the other; for example, width 300 alone gives 300×300.
        int w = 0, h = 0;
        JsonElement width = getSession().getAttributes().get("width");

        if(!GsonHolder.isNull(width)) {
            w = width.getAsInt();
        }

        JsonElement height = getSession().getAttributes().get("height");

        if(!GsonHolder.isNull(height)) {
            h = height.getAsInt();
        }

        if(w == 0 && h == 0) {
            w = h = 512;
        }
        else {
            if(w == 0) {
                w = h;
            }
            else {
                if(h == 0) {
                    h = w;
                }
            }
        }

        // `imageData` is cleared so that `getImageBytes` re-encodes the new bitmap instead of
        // returning the stale cached bytes.
        this.dataIsSource = false;
        if(bitmap != null) {
            bitmap.recycle();
        }
        imageData = null;

        // Rotation happens before scaling so that the bounds apply to the upright image;
        // `rotateBitmap` recycles the bitmap it receives.
        switch(exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                b = rotateBitmap(b, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                b = rotateBitmap(b, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                b = rotateBitmap(b, 270);
                break;
        }

        // The bounds are clamped to the source size, the larger of the two ratios is taken, and
        // the result is capped at 1. For example, with a 2000×1000 source and 512 bounds, the
        // ratios are 0.256 and 0.512, so the output is 1024×512: the shorter side meets its bound
        // and the longer side may exceed it.
        w = Math.min(w, b.getWidth());
        h = Math.min(h, b.getHeight());

        float factor = (float)w / b.getWidth();
        float factorY = (float)h / b.getHeight();
        if(factorY > factor) {
            factor = factorY;
        }
        if(factor > 1.0) {
            factor = 1.0f;
        }

        Bitmap out = Bitmap.createBitmap((int)(b.getWidth() * factor), (int)(b.getHeight() * factor), Bitmap.Config.ARGB_8888);
        out.setDensity(b.getDensity());
        Canvas c = new Canvas(out);

        // The canvas is filled with opaque red first, and the scaled image is drawn over it from
        // the origin.
        c.drawColor(0xFFFF0000);
        c.scale(factor, factor);
        c.drawBitmap(b, 0, 0, null);

        this.bitmap = out;
        this.needsRedraw = true;
        // Marks the new bitmap for submission by `writeValue` and tells listeners that the value
        // changed.
        this.valueModified = true;
        this.notifyValueChanged();
        updateIconAndHint();
        getFieldType().notifyListeners();
    }

    /**
     * Without an image the default drawable is shown. Otherwise the bitmap is set only when
     * `needsRedraw` is true; `getBitmap` may decode it lazily from `imageData`. The hint comes
     * from the model if it has one, otherwise a default text is used.
     */
    private void updateIconAndHint() {
        if(!hasImage()) {
            iconView.setImageResource(R.drawable.rentero_default_user_image);
        }
        else {
            if(needsRedraw) {
                iconView.setImageBitmap(getBitmap());
                needsRedraw = false;
            }
        }

        if(getFieldType() != null && getFieldType().getModel() != null && getFieldType().getModel().getHint() != null) {
            hintView.setText(getFieldType().getModel().getHint());
        }
        else {
            hintView.setText(R.string.rentero_fieldhint_profileimage_edit);
        }
    }

    @Override
    public boolean hasValue(boolean validationToo) {
        return hasImage();
    }

    /**
     * Any previous temp file and URI grant are cleared first. Then a timestamped JPEG in a cache
     * subfolder is exposed through the app's file provider as the capture output.
     */
    public void launchCamera() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        deleteTempFile();
        File tmp = new File(getContext().getCacheDir(), "rentero_cache");
        if(!tmp.exists()) {
            tmp.mkdirs();
        }

        File out = new File(tmp, "profile_" + System.currentTimeMillis() + ".jpg");
        tempFilePath = out.getAbsolutePath();
        tempUri = RenteroFileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".rentero_fileprovider", out);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
        camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // so we can now explicitly grant permissions
        ComponentName act = camera.resolveActivity(getContext().getPackageManager());
        if(act != null) {
            boolean declaresCameraPermission = hasRequestedPermission(getContext(), Manifest.permission.CAMERA);
            boolean hasCameraPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

            // An app that declares CAMERA without holding it is refused `ACTION_IMAGE_CAPTURE` by
            // Android, so the permission is requested first; request 12 in `onActivityResult`
            // calls this method again once it is granted.
            if(declaresCameraPermission && !hasCameraPermission) {
                getModel().requestPermissions(new String[]{Manifest.permission.CAMERA}, 12);
            }
            else {
                getContext().grantUriPermission(act.getPackageName(), tempUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                camera.setComponent(act);
                startActivityForResult(camera, 10);
            }
        }
        else {
            ErrorDialog.createErrorBuilder(getContext())
                    .setMessage(R.string.rentero_msg_capture_activity_not_found)
                    .show();
        }
    }

    /**
     * Checks whether the app's manifest requests the given permission.
     */
    private static boolean hasRequestedPermission(Context ctx, String permission) {
        // Returns false when the package info cannot be found or when no permissions are
        // requested.
        String packageName = ctx.getPackageName();
        try {
            final PackageInfo pi = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if(pi.requestedPermissions != null && pi.requestedPermissions.length > 0) {
                for(String reqPerm : pi.requestedPermissions) {
                    if(reqPerm.equals(permission)) {
                        return true;
                    }
                }
            }
        }
        catch(PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    /**
     * Rotates the source bitmap by the specified degrees and destroys the source bitmap;
     * the source bitmap can't be used anymore afterwards
     */
    private static Bitmap rotateBitmap(Bitmap source, int degrees) {
        // The `filter` flag is true, so the rotated copy is filtered; the source is recycled
        // immediately after copying.
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return bitmap;
    }

    /**
     * Creates the validation rules from the field's "validators" attribute.
     */
    @Override
    protected RuleList createValidators() {
        // Null entries are skipped, and only entries whose "type" passes `SizeRule.isValidSpec`
        // become rules; other types are ignored.
        JsonElement validators = getSession().getAttributes().get("validators");
        RuleList list = new RuleList();

        if(!GsonHolder.isNull(validators)) {
            JsonArray validatorsArray = validators.getAsJsonArray();

            for(JsonElement validator : validatorsArray) {
                if(GsonHolder.isNull(validator)) {
                    continue;
                }

                JsonObject param = validator.getAsJsonObject();
                String type = param.get("type").getAsString();
                SizeRule rule = null;

                if(SizeRule.isValidSpec(type)) {
                    rule = new SizeRule(this, type, param);
                }

                if(rule != null) {
                    list.add(rule);
                }
            }
        }
        return list;
    }

    /**
     * Shows the image again and checks it against the field's rules.
     *
     * @param silently true to check without showing an error
     * @param message  the error to show instead of the failed rule's, or null
     * @return true if the image breaks a rule
     */
    public boolean reloadImage(boolean silently, String message) {
        // Forces the view to reload the current image before validating it.
        needsRedraw = true;
        updateIconAndHint();
        if (isValid(true)) {
            return false;
        }
        if (!silently) {
            setError(message != null ? message : getRules().formatMessage(this));
        }
        return true;
    }

    /**
     * Compresses the bitmap lazily as JPEG at quality 80 and caches the result. The cache stays
     * valid because `storeScaledBitmap` and `clearImage` null `imageData` whenever the bitmap
     * changes. Returns null when there is no image.
     */
    public byte[] getImageBytes() {
        if(imageData == null && bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            imageData = baos.toByteArray();
        }
        return imageData;
    }

    /**
     * Decodes `imageData` lazily and caches the bitmap; it stays null when there is no image or
     * the bytes cannot be decoded.
     */
    public Bitmap getBitmap() {
        if(bitmap == null && imageData != null) {
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        }
        return bitmap;
    }

    public boolean hasImage() {
        // True if either form of the image is present, so data set by `setValue` counts even
        // before it is decoded.
        return imageData != null || bitmap != null;
    }

    public void clearImage() {
        if(this.bitmap != null) {
            this.bitmap.recycle();
        }
        this.imageData = null;
        this.bitmap = null;
        this.needsRedraw = true;
        // `valueModified` is set, but `writeValue` writes nothing once `hasImage` is false.
        this.valueModified = true;
        notifyValueChanged();
        updateIconAndHint();
    }

    private void deleteTempFile() {
        // The camera grant is revoked before the file is removed, and the path is nulled so
        // repeated calls do nothing.
        revokeTempUriPermission();
        if(tempFilePath != null) {
            File f = new File(tempFilePath);
            f.delete();
            tempFilePath = null;
        }
    }

    private void revokeTempUriPermission() {
        if(tempUri != null) {
            // Clears `tempUri` after revoking so that later calls skip the revoke.
            getContext().revokeUriPermission(tempUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            tempUri = null;
        }
    }
}
