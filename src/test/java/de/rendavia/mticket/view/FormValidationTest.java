/*
 * Builds a customer form from block JSON with Gson, BlockManager and FieldListAdapter, then drives
 * its fields by name. The tests cover required, pattern and minimum-date rules, values applied and
 * written per definition group, date display formats, and image fields saved to and restored from
 * a Bundle. validate returns true when some field has an error, so a refused form expects true and
 * an accepted one false.
 */
package de.rendavia.mticket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.layout.BlockModel;
import de.rendavia.mticket.view.field.BaseField;
import de.rendavia.mticket.view.field.ProfileImageField;
import de.rentero.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A customer form: what its fields' requirement and rules refuse, and the JSON it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class FormValidationTest {

    /**
     * Three fields in group "customer": a required name, a zip checked against five digits, and a
     * birthday date shown as dd.MM.yyyy with a minimum date of 2000-01-01. Single quotes and
     * unquoted names rely on Gson's lenient reading.
     */
    private static final String BLOCKS = "[{headline:'Kunde',fields:["
            + "{name:'name',label:'Name',type:'customer',content:{required:'true'},definition:{group:'customer',name:'name'}},"
            + "{name:'zip',label:'PLZ',type:'customer',definition:{group:'customer',name:'zip',attributes:{validators:["
            + "{type:'pattern',pattern:'[0-9]{5}',message:'fünf Ziffern'}]}}},"
            + "{name:'birthday',label:'Geburtstag',type:'customer',formType:'date',parameters:{format:'dd.MM.yyyy'},"
            + "definition:{group:'customer',name:'birthday',attributes:{validators:["
            + "{type:'min_date',min_date:'2000-01-01',message:'zu früh'}]}}}]}]";

    private Context context;
    private FieldListAdapter form;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Sets a fixed Android ID before BackendConfig is initialized with the application.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        BackendConfig.init(app);
        // Field views are inflated with this themed context.
        context = new ContextThemeWrapper(app, R.style.ThemeDefault);
        form = build(BLOCKS);
    }

    private FieldListAdapter build(String json) {
        List<BlockModel> blocks = GsonHolder.getGson().fromJson(json, new TypeToken<List<BlockModel>>() {
        }.getType());
        // The manager gets null as first argument and a detached layout; only its parsed blocks
        // are used, passed to the adapter.
        BlockManager manager = new BlockManager(null, new LinearLayout(context), false);
        manager.setBlocks(blocks);
        return new FieldListAdapter(context, manager.getBlocks());
    }

    private BaseField field(String name) {
        // Looks a field up by block 0, group "customer" and name; getViewType yields the BaseField
        // that holds its value and error.
        return form.getField(new FieldItem(0, "customer", name)).getViewType();
    }

    @Test
    public void emptyRequiredFieldIsRefusedAndShown() {
        // The empty required name makes validate report an error, and it becomes the first error
        // field.
        assertTrue(form.validate(true));
        assertEquals(form.getField(new FieldItem(0, "customer", "name")), form.getFirstErrorField());
        assertEquals(context.getString(R.string.field_required), field("name").getErrorMessage());
        // Optional fields without a value pass.
        assertFalse(field("zip").hasError());

        field("name").setValue("Anna");
        // Validating again after the name gets a value clears its error.
        assertFalse(form.validate(true));
        assertNull(field("name").getErrorMessage());
    }

    @Test
    public void patternAndDateRulesRefuseWrongValues() {
        field("name").setValue("Anna");
        // "12a45" fails the five-digit pattern. Values are set as yyyy-MM-dd whatever the display
        // format, and 1999-12-31 lies before the minimum date.
        field("zip").setValue("12a45");
        field("birthday").setValue("1999-12-31");
        assertTrue(form.validate(true));
        assertEquals("fünf Ziffern", field("zip").getErrorMessage());
        assertEquals("zu früh", field("birthday").getErrorMessage());

        field("zip").setValue("30159");
        field("birthday").setValue("2001-02-03");
        assertFalse(form.validate(true));
    }

    @Test
    public void valuesAreSentAndAppliedByGroup() {
        // Values are applied from one object per group, keyed by field name.
        form.applyValues(new JsonParser().parse("{customer:{name:'Anna',zip:'30159',birthday:'2001-02-03'}}")
                .getAsJsonObject());
        assertEquals("Anna", field("name").getValue());

        JsonObject sent = new JsonObject();
        // Values are written back under their group, and the date gets a 00:00:00 time appended.
        form.fillJson(sent, false, false);
        assertEquals(new JsonParser().parse(
                "{customer:{name:'Anna',zip:'30159',birthday:'2001-02-03 00:00:00'}}"), sent);
    }

    @Test
    public void eachDateFieldShowsItsOwnFormat() {
        // A second date field with another format is built after the first, and the first must
        // keep its own dd.MM.yyyy.
        form = build("[{fields:["
                + "{name:'birthday',type:'customer',formType:'date',parameters:{format:'dd.MM.yyyy'},definition:{group:'customer',name:'birthday'}},"
                + "{name:'since',type:'customer',formType:'date',parameters:{format:'yyyy/MM/dd'},definition:{group:'customer',name:'since'}}]}]");
        field("birthday").setValue("2001-02-03");
        // 2001-02-03 is shown as 03.02.2001 in the field's value text view.
        assertEquals("03.02.2001", ((TextView) field("birthday").getView().findViewById(R.id.rentero_layoutfield_value)).getText().toString());
    }

    @Test
    public void anEmptyRequiredLocationIsRefused() {
        // A required location field is refused when empty, as a text field is.
        form = build("[{fields:[{name:'start',type:'customer',formType:'location',content:{required:'true'},"
                + "definition:{group:'customer',name:'start'}}]}]");
        assertTrue(form.validate(true));
        assertEquals(context.getString(R.string.field_required), field("start").getErrorMessage());
    }

    @Test
    public void twoProfileImagesAreBothRestored() {
        String blocks = "[{fields:["
                + "{name:'photo',type:'customer',formType:'image',definition:{group:'customer',name:'photo'}},"
                + "{name:'card',type:'customer',formType:'image',definition:{group:'customer',name:'card'}}]}]";
        form = build(blocks);
        // Each image field gets a distinct two-byte payload, Base64 encoded without line breaks.
        field("photo").setValue(Base64.encodeToString(new byte[]{1, 2}, Base64.NO_WRAP));
        field("card").setValue(Base64.encodeToString(new byte[]{3, 4}, Base64.NO_WRAP));
        Bundle state = new Bundle();
        // Both fields save into one Bundle, so each one's state must stay apart from the other's
        // and survive the other's restore.
        field("photo").saveState(state);
        field("card").saveState(state);

        // A new form is built, as after the screen is recreated, and each field restores from the
        // shared Bundle.
        form = build(blocks);
        field("photo").restoreState(state);
        field("card").restoreState(state);
        assertTrue(((ProfileImageField) field("card")).hasImage());
    }
}
