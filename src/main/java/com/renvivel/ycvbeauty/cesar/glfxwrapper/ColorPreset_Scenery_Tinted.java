/*
 * Configures a tinted scenery color preset. setEffectParameter leaves the table name empty and
 * uses the encoded 1D table array from CLTable, whitening before the lookup and applying vignette
 * post-processing after.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class ColorPreset_Scenery_Tinted extends ColorPreset {

    public ColorPreset_Scenery_Tinted(Map<String, Object> paramMap) {
        super(paramMap);
    }

    @Override
    public void setEffectParameter() {
        m_table_name = "";
        m_table_array = CLTable.scenery_tinted.m_scenery_tinted_table;
        m_table_lookup_mode = TableMode.TABLE_1D;
        m_is_table_encoded = true;
        m_pre_process_mode = PreProcessMode.PRE_WHITEN;
        m_post_process_mode = PostProcessMode.POST_VIGNETTE;
    }

}
