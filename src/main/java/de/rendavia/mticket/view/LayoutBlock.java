/*
 * Builds the on-screen block for one layout block model: it inflates a frame chosen by the
 * backend's layout prefix, creates a LayoutFieldView per field model, and adds an optional hint
 * and headline. The constructor fixes the order: field views first, then the hint below them, then
 * the headline and the bottom-margin change, which depend on hasFilledField and so need the field
 * list, and last one refresh of every field. Callers reach the fields through getFieldViews,
 * findFieldView and setFieldsEditable, and each field asks this block for its personalization
 * field.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.helpers.ResourceUtils;
import de.rendavia.mticket.model.layout.BlockModel;
import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.view.field.PersonalizationView;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class LayoutBlock extends LinearLayout {

    private static final String TAG = LayoutBlock.class.getSimpleName();
    /**
     * Returned by both getSession and getFragment, and handed to every field view this block
     * creates.
     */
    private final BaseFragment session;
    private final LinearLayout contentArea;
    private BlockModel model;
    private FrameLayout headLineArea;
    /**
     * Holds only the visible field views, in model order; it stays null only until
     * createFieldViews runs in the constructor.
     */
    private ArrayList<LayoutFieldView> fieldViews = null;
    /**
     * The last field whose view type is a PersonalizationView, kept even when that field is not
     * visible; null when there is none.
     */
    private PersonalizationView personalizationField = null;

    public LayoutBlock(Context context, BlockModel model, BaseFragment session, boolean fullWidth) {
        super(context);
        this.model = model;
        this.session = session;

        // A freshly constructed view has no layout params yet, so this normally takes the
        // fallback; width and height are forced either way.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.WRAP_CONTENT;
        setLayoutParams(params);

        setClipToPadding(false);

        if (fullWidth) {

            // Full width uses the prefix plus "_no_bg". A resource id of 0 means there is no such
            // layout, so the default no-background layout is used instead.
            String layoutName = BackendConfig.getInstance().getLayoutPrefix();
            int layoutId;
            layoutId = ResourceUtils.getResourceId(getResources(), layoutName + "_no_bg", "layout");
            if (layoutId == 0) {
                layoutId = ResourceUtils.getResourceId(getResources(), "rentero_layoutblock_default_no_bg", "layout");
            }

            // Here the inflated root itself is the content area, and its headline area starts
            // hidden.
            contentArea = (LinearLayout) LayoutInflater.from(context).inflate(layoutId, null, false);
            headLineArea = (FrameLayout) contentArea.findViewById(R.id.rentero_layoutblock_headLine);
            headLineArea.setVisibility(View.GONE);

            addView(contentArea);
        } else {

            String layoutName = BackendConfig.getInstance().getLayoutPrefix();
            int layoutId;
            layoutId = ResourceUtils.getResourceId(getResources(), layoutName, "layout");
            if (layoutId == 0) {
                layoutId = ResourceUtils.getResourceId(getResources(), "rentero_layoutblock_default", "layout");
            }

            LinearLayout v = (LinearLayout) LayoutInflater.from(context).inflate(layoutId, null, false);
            // In the framed variant only the inner inflation area receives fields, while the whole
            // inflated tree is added to this block.
            contentArea = (LinearLayout) v.findViewById(R.id.rentero_layoutblock_inflation_area);
            headLineArea = (FrameLayout) v.findViewById(R.id.rentero_layoutblock_headLine);

            addView(v);
        }

        // create field views
        createFieldViews(context, model);

        // hint
        String hint = this.model.getHint();

        // The hint lands after the field views because createFieldViews has already filled the
        // content area.
        if (this.model.isHintEnabled()) {
            TextView hintView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.rentero_layoutblock_default_hint, this, false);
            hintView.setText(hint);
            contentArea.addView(hintView);
        }

        // hasFilledField reads the field views created above, so this check must stay after
        // createFieldViews.
        if (this.model.hasHeadline() || hasFilledField()) {

            if (model.hasHeadline()) {

                String headlineLayoutName = BackendConfig.getInstance().getLayoutPrefix();
                int headlineLayoutId;
                headlineLayoutId = ResourceUtils.getResourceId(getResources(), headlineLayoutName + "_headline", "layout");
                if (headlineLayoutId == 0) {
                    headlineLayoutId = ResourceUtils.getResourceId(getResources(), "rentero_layoutblock_default_headline", "layout");
                }

                AppCompatTextView headlineView = (AppCompatTextView) LayoutInflater.from(context).inflate(headlineLayoutId, null, false);
                headlineView.setText(model.getHeadline());

                // add as first view
                if (headLineArea != null) {
                    // Index 0 puts the headline before anything already in the target. Without a
                    // headline area, it lands above the fields in the content area.
                    headLineArea.addView(headlineView, 0);
                } else {
                    contentArea.addView(headlineView, 0);
                }
            }

            // use half of the end margin as bottom margin
            if (Build.VERSION.SDK_INT >= 17) {

                LinearLayout.LayoutParams myParams = (LinearLayout.LayoutParams) getLayoutParams();
                // This uses integer division: an end margin of 16 px gives a bottom margin of 8,
                // and 15 gives 7. The params were set earlier in the constructor, so the cast has
                // a value.
                myParams.bottomMargin = myParams.getMarginEnd() / 2;
                setLayoutParams(myParams);
            }
        }

        // update values for all views once
        refreshFields();
    }

    /**
     * Returns true as soon as one attached field reports itself filled. Fields without an attached
     * view are skipped, and an unbuilt list gives false.
     */
    public final boolean hasFilledField() {

        if (fieldViews == null) {
            return false;
        }

        for (LayoutFieldView fieldView : fieldViews) {

            if (!fieldView.isViewAttached()) {
                continue;
            }

            if (fieldView.getViewType().isFilled()) {
                return true;
            }
        }

        return false;
    }

    private void createFieldViews(Context context, BlockModel model) {

        // initialize list for block's field's views
        fieldViews = new ArrayList<>(model.getFields().size());

        // Null field models are skipped. A field view that is not visible is neither kept nor
        // added, yet it can still become the personalization field.
        for (FieldModel fieldModel : model.getFields()) {

            if (fieldModel == null) {
                continue;
            }

            LayoutFieldView fieldView = new LayoutFieldView(context, session, fieldModel, this);

            if (fieldView.getViewType().isVisible()) {
                fieldViews.add(fieldView);
                contentArea.addView(fieldView);
            }

            if (fieldView.getViewType() instanceof PersonalizationView) {
                // remember personalization field view
                personalizationField = (PersonalizationView) fieldView.getViewType();
            }
        }

        // hide divider of the last relevant field
        ListIterator<LayoutFieldView> i = fieldViews.listIterator(fieldViews.size());

        // Walks backwards to find the last field that is shown, is not waiting on an incomplete
        // personalization, and does not have hide condition "never"; only that field loses its
        // divider. With fields A, B and C where C is gone, B's divider is hidden and the loop
        // stops.
        while (i.hasPrevious()) {

            LayoutFieldView fieldView = i.previous();

            if (fieldView.getVisibility() != View.VISIBLE) {
                continue;
            }

            if (fieldView.isPersonalizationIncomplete()) {
                continue;
            }

            if ("never".equals(fieldView.getModel().getHideCondition())) {
                continue;
            }

            View divider = fieldView.findViewById(R.id.rentero_layout_field_divider);

            if (divider != null) {
                divider.setVisibility(View.INVISIBLE);
                // INVISIBLE rather than GONE keeps the divider's space in the layout while it
                // draws only the fallback pixel.
                divider.setBackgroundResource(R.drawable.fallback_pixel);
            }
            break;
        }
    }

    public final BlockModel getModel() {
        return this.model;
    }

    public final BaseFragment getSession() {
        return session;
    }

    public final BaseFragment getFragment() {
        return session;
    }

    public final List<LayoutFieldView> getFieldViews() {
        return fieldViews;
    }

    private void refreshFields() {

        // Asks each kept field's view type to refresh once; the constructor calls this only after
        // fieldViews is built.
        for (LayoutFieldView fieldView : fieldViews) {
            fieldView.getViewType().refresh();
        }
    }

    // set fields editable/not editable
    public final void setFieldsEditable(boolean editable) {

        if (fieldViews == null) {
            return;
        }

        for (LayoutFieldView fieldView : fieldViews) {
            fieldView.getViewType().setEditable(editable);
        }
    }

    public final PersonalizationView getPersonalizationField() {
        return personalizationField;
    }

    /**
     * Linear search by model name. The first match wins, null entries and entries without a model
     * are skipped, and no match gives null.
     */
    public final LayoutFieldView findFieldView(String fieldName) {

        final int size = fieldViews.size();

        for (int i = 0; i < size; i++) {

            LayoutFieldView fieldView = fieldViews.get(i);

            if (fieldView == null) {
                continue;
            }

            FieldModel defaultModel = fieldView.getModel();

            if (defaultModel == null) {
                continue;
            }

            if (fieldName.equals(defaultModel.getName())) {
                return fieldView;
            }
        }

        return null;
    }
}
