package de.rendavia.mticket.view;

import android.content.Context;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.model.layout.BlockModel;

/**
 * One section of the summary screen: a layout block of the cart's form.
 */
public class BlockView extends LayoutBlock {

    public BlockView(Context context, BlockModel model, BaseFragment session, boolean fullWidth) {
        super(context, model, session, fullWidth);
    }
}
