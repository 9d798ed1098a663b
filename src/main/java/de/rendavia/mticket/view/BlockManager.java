package de.rendavia.mticket.view;

import android.view.ViewGroup;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.model.layout.BlockModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the layout blocks of a form from its block models into a container view.
 */
public class BlockManager {

    private final BaseFragment session;
    private final ViewGroup container;
    private final boolean fullWidth;
    private final List<LayoutBlock> blocks = new ArrayList<>();

    /**
     * @param session   the screen that shows the form, or null for a form without one
     * @param container the view the blocks are added to
     * @param fullWidth whether the blocks take the whole width, without a background
     */
    public BlockManager(BaseFragment session, ViewGroup container, boolean fullWidth) {
        this.session = session;
        this.container = container;
        this.fullWidth = fullWidth;
    }

    /**
     * Adds one layout block per model after the blocks already built.
     */
    public final void setBlocks(List<BlockModel> models) {
        if (models == null) {
            return;
        }
        for (BlockModel model : models) {
            LayoutBlock block = new LayoutBlock(container.getContext(), model, session, fullWidth);
            blocks.add(block);
            container.addView(block);
        }
    }

    /**
     * @return the blocks built, in order
     */
    public final List<LayoutBlock> getBlocks() {
        return blocks;
    }

    public final List<LayoutBlock> getRootBlock() {
        return blocks;
    }

    /**
     * @return the fields of all blocks, in order
     */
    public final List<LayoutFieldView> getFieldViews() {
        List<LayoutFieldView> fieldViews = new ArrayList<>();
        for (LayoutBlock block : blocks) {
            fieldViews.addAll(block.getFieldViews());
        }
        return fieldViews;
    }

    /**
     * While loading, the fields cannot be edited.
     */
    public final void setLoading(boolean loading) {
        for (LayoutBlock block : blocks) {
            block.setFieldsEditable(!loading);
        }
    }

    /**
     * Removes the blocks built, from the container as well.
     */
    public final void reset() {
        for (LayoutBlock block : blocks) {
            container.removeView(block);
        }
        blocks.clear();
    }
}
