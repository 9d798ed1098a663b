/*
 * Reads one Android contact from the contacts provider into a flat map from form field names to
 * strings, and moves values from that map into a form block. getContactData runs one Data-table
 * query per kind of data (postal address, organisation, phone, email, name, event) through
 * queryData. Each query is keyed by the contact ID taken from the URI, and the first usable row of
 * each kind is stored; the contact URI itself goes under URI_KEY. The static helpers read that
 * map: applyPhotoUri loads the photo from the stored URI into the block's image field, and
 * copyMobileToPhone moves a lone mobile number into a phone field. hasPostalAddress is set during
 * the address step and decides whether the company step runs.
 */
package de.rendavia.mticket;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.field.FieldIdentifier;
import de.rendavia.mticket.view.BaseBlock;
import de.rendavia.mticket.view.FieldItem;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.ProfileImageField;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Liest die Kontaktdaten aus einem Android-Kontakt aus.
 */
public class ContactReader {

    private static final String TAG = "e";

    /**
     * Prefixing the class name keeps this key apart from plain field keys such as "street";
     * applyPhotoUri reads the URI back through it.
     */
    public static final String URI_KEY = ContactReader.class.getName() + ".URI";

    /**
     * Identifies the block's phone field; copyMobileToPhone looks up both this and the mobile
     * phone field below.
     */
    private static final FieldIdentifier PHONE_FIELD = new FieldItem(0, "customer", "phone");

    private static final FieldIdentifier MOBILE_PHONE_FIELD = new FieldItem(0, "customer", "mobile_phone");

    /**
     * Set from whether the address cursor holds a row after the first one read; when true,
     * getContactData skips the company query.
     */
    private boolean hasPostalAddress = false;

    private final String contactId, contactUri;

    private final ContentResolver resolver;

    /**
     * Initialisiert den Contact Reader mit der Kontakt-URI.
     * 
     * @param contactUri Die Kontakt-URI.
     * @param ctx Der Context der Anwendung.
     */
    public ContactReader(Uri contactUri, Context ctx) {
        resolver = ctx.getContentResolver();
        // The contact ID is the last path segment, so a URI ending in "/42" yields "42", which
        // queryData binds as contact_id.
        contactId = contactUri.getLastPathSegment();
        this.contactUri = contactUri.toString();
    }

    /**
     * Liest die Daten aus dem Kontakt aus.
     * Außerdem wird ein Eintrag {@link #URI_KEY} hinzugefügt, in dem
     * die Kontakt-URI gespeichert ist.
     */
    public final HashMap<String, String> getContactData() {
        // A key is added only when the provider returns a non-null value, so callers must expect
        // any field key to be absent; only URI_KEY is always present.
        HashMap<String, String> data = new HashMap<String, String>();
        Cursor cursor = null;

        // Adressdaten
        try {
            cursor = queryData(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                    new String[] {
                        CommonDataKinds.StructuredPostal.CITY,
                        CommonDataKinds.StructuredPostal.STREET,
                        CommonDataKinds.StructuredPostal.POSTCODE,
                        CommonDataKinds.StructuredPostal.COUNTRY
                    },
                    CommonDataKinds.StructuredPostal.TYPE
                        + " != "
                        + CommonDataKinds.StructuredPostal.TYPE_HOME);

            // Only the first row is read; moveToFirst is false for an empty result, which leaves
            // the map without address keys.
            if (cursor != null && cursor.moveToFirst()) {
                String street = cursor.getString(cursor.getColumnIndex(
                        CommonDataKinds.StructuredPostal.STREET));
                if (street != null) {
                    street = street.trim();

                    String streetNumber = "";

                    // Splits a trailing house number off the street. For "Hauptstraße 12a", the
                    // last token "12a" matches digits plus an optional letter, giving street
                    // "Hauptstraße" and number "12a". Without any blank, the whole string stays
                    // the street and the number is empty.
                    int i = street.lastIndexOf(' ');
                    if (i >= 0) {
                        streetNumber = street.substring(i + 1, street.length());
                        if (streetNumber.matches("[0-9]+[a-zA-Z]?")) {
                            street = street.substring(0, i).trim();
                        } else if (streetNumber.matches("[a-zA-Z]")) {
                            // Hausnummer mit abgetrenntem Buchstaben, z. B. "12 a"
                            String streetName = street.substring(0, i).trim();
                            // For a lone letter, the token before it is checked too. "Hauptstraße
                            // 12 a" gives streetName "Hauptstraße 12"; the suffix "12 a" matches
                            // digits, blanks and a letter, so street becomes "Hauptstraße" and
                            // number "12 a".
                            i = streetName.lastIndexOf(' ');
                            if (i >= 0) {
                                // The suffix is cut from street rather than streetName; both share
                                // the same leading characters, so index i points to the same place
                                // in either.
                                String suffix = street.substring(
                                        i + 1, street.length());
                                if (suffix.matches("[0-9]+\\s+[a-zA-Z]")) {
                                    street = streetName.substring(0, i).trim();
                                    streetNumber = suffix;
                                } else {
                                    streetNumber = "";
                                }
                            } else {
                                streetNumber = "";
                            }
                        } else {
                            // Any other last token, as in "Am Markt", stays part of the street and
                            // the number is left empty.
                            streetNumber = "";
                        }
                    }

                    // Both keys are written whenever the street column is non-null, street_number
                    // possibly as an empty string.
                    data.put("street", street);
                    data.put("street_number", streetNumber);
                }

                String postalCode = cursor.getString(cursor.getColumnIndex(
                        CommonDataKinds.StructuredPostal.POSTCODE));
                if (postalCode != null) {
                    data.put("postal_code", postalCode);
                }

                String city = cursor.getString(cursor.getColumnIndex(
                        CommonDataKinds.StructuredPostal.CITY));
                if (city != null) {
                    data.put("city", city);
                }

                String country = cursor.getString(cursor.getColumnIndex(
                        CommonDataKinds.StructuredPostal.COUNTRY));
                if (country != null) {
                    data.put("country", country);
                }

                // moveToNext is true only if a second address row exists, and that result alone
                // decides whether the company lookup below runs.
                hasPostalAddress = cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Firma
        if (!hasPostalAddress) {
            // Resetting cursor before each step means a failing queryData leaves null rather than
            // the earlier, already closed cursor for the finally block.
            cursor = null;

            try {
                cursor = queryData(CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                        new String[] { CommonDataKinds.Organization.COMPANY }, null);

                if (cursor != null && cursor.moveToFirst()) {
                    String company = cursor.getString(cursor.getColumnIndex(
                            CommonDataKinds.Organization.COMPANY));
                    if (company != null) {
                        data.put("company", company);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Phone numbers are filled by a separate method with its own cursor handling.
        putPhoneNumbers(data);

        // E-Mail-Adresse
        cursor = null;

        try {
            cursor = queryData(CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    new String[] { CommonDataKinds.Email.ADDRESS },
                    CommonDataKinds.Email.TYPE + " != " + CommonDataKinds.Email.TYPE_HOME);

            if (cursor != null && cursor.moveToFirst()) {
                String email = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.ADDRESS));
                if (email != null) {
                    // The same address is stored under both "email" and "email2".
                    data.put("email", email);
                    data.put("email2", email);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Name
        cursor = null;

        try {
            cursor = queryData(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, new String[] {
                        CommonDataKinds.StructuredName.PREFIX,
                        CommonDataKinds.StructuredName.FAMILY_NAME,
                        CommonDataKinds.StructuredName.GIVEN_NAME
                    }, null);

            if (cursor != null && cursor.moveToFirst()) {
                String prefix = cursor.getString(cursor.getColumnIndex(
                        CommonDataKinds.StructuredName.PREFIX));
                if (prefix != null) {
                    // The prefix is stored as "title", the given name as "first_name" and the
                    // family name as "last_name".
                    data.put("title", prefix);
                }

                String firstName = cursor.getString(cursor.getColumnIndex(
                        CommonDataKinds.StructuredName.GIVEN_NAME));
                if (firstName != null) {
                    data.put("first_name", firstName);
                }

                String lastName = cursor.getString(cursor.getColumnIndex(
                        CommonDataKinds.StructuredName.FAMILY_NAME));
                if (lastName != null) {
                    data.put("last_name", lastName);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Geburtstag
        cursor = null;

        try {
            // The first event row is taken whatever its event type, since only mime type and
            // contact ID restrict the query.
            cursor = queryData(CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                    new String[] { CommonDataKinds.Event.START_DATE },
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                String birthday = cursor.getString(cursor.getColumnIndex(
                        CommonDataKinds.Event.START_DATE));
                if (birthday != null) {
                    data.put("birthday", formatBirthday(birthday));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Written last and unconditionally, so even a contact with no readable data yields a map
        // holding this key.
        data.put(URI_KEY, contactUri);
        return data;
    }

    // The third parameter is passed to the query as its sort order.
    private Cursor queryData(String mimeType, String[] columns, String selection) {
        // The mime type and contact ID are bound to the two placeholders rather than joined into
        // the SQL text. Every step reads the shared Data table, so the mime type is what separates
        // addresses from phones, emails and names.
        String[] selectionArgs = new String[] { mimeType, contactId };
        return resolver.query(Data.CONTENT_URI, columns,
                "mimetype = ? AND contact_id = ?",
                selectionArgs, selection);
    }

    /**
     * The annotation permits the API 16 column NORMALIZED_NUMBER here; each use is guarded by a
     * runtime SDK check, so older systems request and read only TYPE and NUMBER.
     */
    @TargetApi(16)
    private void putPhoneNumbers(HashMap<String, String> data) {
        Cursor cursor = null;
        int previousType = -1;

        try {
            cursor = queryData(CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
                            new String[] {
                                CommonDataKinds.Phone.TYPE,
                                CommonDataKinds.Phone.NUMBER,
                                CommonDataKinds.Phone.NORMALIZED_NUMBER
                            }
                        : new String[] {
                                CommonDataKinds.Phone.TYPE,
                                CommonDataKinds.Phone.NUMBER
                            },
                    CommonDataKinds.Phone.TYPE
                            + " NOT IN ("
                            + CommonDataKinds.Phone.TYPE_HOME
                            + ", "
                            + CommonDataKinds.Phone.TYPE_MOBILE
                            + ")");

            if (cursor != null) {
                // Reads at most two rows and stores at most one number per kind. Rows work "111"
                // then mobile "222" give phone "111" and mobile_phone "222". Rows mobile then
                // mobile give only the first as mobile_phone, because the loop stops at the
                // second.
                for (int i = 0; i < 2; i++) {
                    if (cursor.moveToNext()) {
                        String number = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // The normalized form is preferred; the raw NUMBER is used when it is
                            // null or the system is older.
                            number = cursor.getString(cursor.getColumnIndex(
                                    CommonDataKinds.Phone.NORMALIZED_NUMBER));
                        }
                        if (number == null) {
                            number = cursor.getString(cursor.getColumnIndex(
                                    CommonDataKinds.Phone.NUMBER));
                        }
                        if (number == null) {
                            // A row without a number still uses up one of the two passes, and
                            // previousType then stays -1, which the check below counts as not
                            // mobile.
                            continue;
                        }

                        int type = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Phone.TYPE));

                        // Stop at a second number of the same kind (mobile or not)
                        if (i > 0 && (previousType == CommonDataKinds.Phone.TYPE_MOBILE)
                                == (type == CommonDataKinds.Phone.TYPE_MOBILE)) {
                            break;
                        }

                        // TYPE_MOBILE goes to "mobile_phone" and every other type to "phone".
                        data.put(type == CommonDataKinds.Phone.TYPE_MOBILE ? "mobile_phone" : "phone",
                                number);
                        previousType = type;
                    } else {
                        break;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // "2013-02-28" -> "2013-02-28 00:00:00"
    private static String formatBirthday(String birthday) {
        // Parsing uses the default locale and time zone, and SimpleDateFormat is lenient by
        // default, so "2013-02-30" rolls over to "2013-03-02 00:00:00". On a ParseException the
        // input is logged and returned unchanged.
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
            Date date = parser.parse(birthday);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // %tT prints hours, minutes and seconds, which are 00:00:00 because the parsed date
            // carries no time.
            return String.format("%tY-%tm-%td %tT", cal, cal, cal, cal);
        } catch (ParseException e) {
            LogCat.stackTrace(TAG, e.getMessage(), e);
            return birthday;
        }
    }

    /**
     * Returns null when the block has no such field; otherwise the field's view type is cast to
     * ProfileImageField, which throws ClassCastException for any other view type.
     */
    public static ProfileImageField getPhotoField(BaseBlock block, FieldIdentifier field) {
        final LayoutFieldView fieldView = block.getField(field);
        return fieldView == null ? null : (ProfileImageField) fieldView.getViewType();
    }
    
    public static void applyPhotoUri(HashMap<String, String> data, BaseBlock block,
            FieldIdentifier field) {
        final LayoutFieldView fieldView = block.getField(field);
        if (fieldView != null) {
            // Reads the URI stored by getContactData; without it nothing is loaded.
            final String contactUri = data.get(URI_KEY);
            final ProfileImageField imageView = (ProfileImageField) fieldView.getViewType();
            if (contactUri != null) {
                Uri uri = Uri.parse(contactUri);
                boolean notFound = false;
                try {
                    // A FileNotFoundException skips the reload step below. When loading succeeds
                    // and reloadImage(false, null) returns true, the image is cleared.
                    imageView.loadContactPhoto(uri);
                } catch (FileNotFoundException e) {
                    notFound = true;
                }
                if (!notFound) {
                    if (imageView.reloadImage(false, null)) {
                        imageView.clearImage();
                    }
                }
            }
        }
    }

    public static void copyMobileToPhone(HashMap<String, String> data, BaseBlock block) {
        final String phoneValue = data.get("phone");
        final String mobileValue = data.get("mobile_phone");

        // Copies only when the contact has a mobile number but no other phone, and the block
        // offers a phone field but no mobile field, so the number still reaches the form; the map
        // itself is not changed.
        if (phoneValue == null && mobileValue != null) {
            final LayoutFieldView phoneField = block.getField(PHONE_FIELD);
            final LayoutFieldView mobileField = block.getField(MOBILE_PHONE_FIELD);
            if (phoneField != null && mobileField == null) {
                phoneField.getViewType().setValue(mobileValue);
            }
        }
        
    }

}
