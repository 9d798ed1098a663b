/*
 * Builds a product form under Robolectric from a block list parsed with Gson and checks what
 * BlockManager and ProductBlock make of it. setUp sets a fixed ANDROID_ID, runs
 * BackendConfig.init, parses BLOCKS into BlockModel objects and hands them to a BlockManager. It
 * then wraps the manager's root block in a ProductBlock for product id 7, whose listener logs the
 * names of changed fields. The tests find single fields by model name among the manager's field
 * views and drive their view types directly, then read back validity, values and the JSON the form
 * writes.
 */
package de.rendavia.mticket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.layout.BlockModel;
import de.rendavia.mticket.view.field.PersonalizationView;
import de.rendavia.mticket.view.field.TextField;
import de.rendavia.mticket.view.field.ZoneField;
import de.rentero.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The form of a product, built by BlockManager from the product's blocks: the inputs its fields
 * get, the tariff that sets up the zone field, and the cart item JSON it reads and writes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductFormTest {

    /**
     * Written in the relaxed syntax Gson accepts (unquoted names, single quotes). The first block
     * holds four fields: a fixed tariff, a tariff product whose parameters ask for 2 zones with 2
     * required, the zone field and a quantity. The second block holds a switch and a field in the
     * personalization category, so 6 fields in all.
     */
    private static final String BLOCKS = "[{fields:["
            + "{name:'tariff',type:'fixed',value:'A'},"
            + "{name:'tariff_product',label:'Tarif',formType:'tariff',model:{id:5,name:'Stadt',"
            + "parameters:{number:2,number_required:2,label:'Zonen'}}},"
            + "{name:'zones',label:'Zonen',formType:'zone',model:{id:5}},"
            + "{name:'quantity',label:'Anzahl'}]},"
            + "{headline:'Inhaber',fields:["
            + "{name:'personal',label:'Persönlich',formType:'switch',definition:{group:'fields',name:'personalization_switch'}},"
            + "{name:'holder',label:'Name',category:'personalization',definition:{group:'fields',name:'holder'}}]}]";

    private ProductBlock form;
    private BlockManager manager;
    /**
     * Model names of changed fields in call order, duplicates kept.
     */
    private final List<String> changes = new ArrayList<>();

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID is set before BackendConfig.init, so every run starts from the same
        // device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        BackendConfig.init(app);
        Context context = new ContextThemeWrapper(app, R.style.ThemeDefault);
        List<BlockModel> blocks = GsonHolder.getGson().fromJson(BLOCKS, new TypeToken<List<BlockModel>>() {
        }.getType());
        manager = new BlockManager(null, new LinearLayout(context), false);
        manager.setBlocks(blocks);
        form = new ProductBlock(context, manager.getRootBlock(), 7, new LayoutFieldView.FieldChangeListener() {
            @Override
            public void onFieldChanged(LayoutFieldView fieldView) {
                changes.add(fieldView.getModel().getName());
            }
        });
    }

    /**
     * Fails the test with the missing name as message rather than returning null.
     */
    private LayoutFieldView field(String name) {
        for (LayoutFieldView fieldView : manager.getFieldViews()) {
            if (name.equals(fieldView.getModel().getName())) {
                return fieldView;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void blocksBecomeFieldsWithTheirInputs() {
        assertEquals(6, form.getFieldViews().size());
        // The fixed tariff field gets no view of its own, though it is still counted among the
        // six.
        assertFalse(field("tariff").isViewAttached());
        assertTrue(field("quantity").getViewType() instanceof TextField);
        assertTrue(field("personal").getViewType() instanceof PersonalizationView);
        // The tariff product sets the zone field up for two zones, both required.
        ZoneField zones = (ZoneField) field("zones").getViewType();
        assertEquals(View.VISIBLE, field("zones").getVisibility());
        // setValue takes a JSON array; one zone is short of number_required 2, so it is invalid,
        // and two zones are valid.
        zones.setValue("[\"101\"]");
        assertFalse(zones.isValid(true));
        zones.setValue("[\"101\",\"102\"]");
        assertTrue(zones.isValid(true));
    }

    @Test
    public void cancelledZoneEditsAreDropped() {
        ZoneField zones = (ZoneField) field("zones").getViewType();
        zones.getZoneEditText().setText("101");
        zones.onClick(zones.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        // BUTTON_NEGATIVE drops the typed "101", so the value stays empty; with two zones set it
        // stays "101, 102", the comma-separated form getValue returns.
        assertEquals("", zones.getValue());
        zones.setValue("[\"101\",\"102\"]");
        zones.getZoneEditText().setText("103");
        zones.onClick(zones.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("101, 102", zones.getValue());
    }

    @Test
    public void cartItemIsAppliedAndWrittenWithTheProductId() {
        form.applyValues(new JsonParser().parse("{product_id:7,tariff:'A',quantity:'2',zones:['101','102'],"
                + "fields:{personalization_switch:'true',holder:'Anna'}}").getAsJsonObject());
        // Applying values goes through the listener for each field it sets, so quantity is logged.
        assertTrue(changes.contains("quantity"));
        // The applied values count as the favourite's state: quantity 3 differs from them, and it
        // is set back to 2 before writing.
        assertFalse(form.hasFavoriteChanges());
        field("quantity").getViewType().setValue("3");
        assertTrue(form.hasFavoriteChanges());
        field("quantity").getViewType().setValue("2");

        JsonObject item = new JsonObject();
        // The new item starts empty, so product_id comes from the form and is written as the
        // string '7' though it was applied as the number 7. JsonObject equality ignores key order.
        form.writeValues(item, false, false);
        assertEquals(new JsonParser().parse("{tariff:'A',zones:['101','102'],quantity:'2',"
                + "fields:{personalization_switch:'true',holder:'Anna'},product_id:'7'}"), item);
    }

    @Test
    public void personalizationNeedsItsFieldsWhileSwitchedOn() {
        field("personal").getViewType().setValue("true");
        assertTrue(field("holder").isPersonalizationIncomplete());
        field("holder").getViewType().setValue("Anna");
        assertFalse(field("holder").isPersonalizationIncomplete());
        // Once the switch is off, an empty holder no longer counts as incomplete.
        field("personal").getViewType().setValue("false");
        field("holder").getViewType().setValue(null);
        assertFalse(field("holder").isPersonalizationIncomplete());
    }
}
