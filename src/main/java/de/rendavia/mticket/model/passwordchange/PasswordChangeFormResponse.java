package de.rendavia.mticket.model.passwordchange;

import de.rendavia.mticket.model.layout.BlockModel;

import java.util.List;

/**
 * The password change form, as layout blocks.
 */
public class PasswordChangeFormResponse {
    private List<BlockModel> blocks;

    public List<BlockModel> getBlocks() {
        return blocks;
    }
}
