package de.rendavia.mticket.model.credit;

import de.rendavia.mticket.model.layout.BlockModel;

import java.util.List;

/**
 * The customer's credit page, as layout blocks.
 */
public class CreditSummary {
    private List<BlockModel> blocks;

    public List<BlockModel> getBlocks() {
        return blocks;
    }
}
