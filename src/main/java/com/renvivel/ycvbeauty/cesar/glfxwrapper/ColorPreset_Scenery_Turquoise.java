/*
 * Configures a turquoise scenery color preset. setEffectParameter fills the inherited fields with
 * an encoded 3D lookup table file named scenery_turquoise under the GLFX file path, whitening
 * before the lookup and normal post-processing after.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class ColorPreset_Scenery_Turquoise extends ColorPreset {

    public ColorPreset_Scenery_Turquoise(Map<String, Object> paramMap) {
        super(paramMap);
    }

    @Override
    public void setEffectParameter() {
        m_table_name = mGLFX.getFilePath() + "/scenery_turquoise";
        m_table_array = null;
        m_table_lookup_mode = TableMode.TABLE_3D;
        m_is_table_encoded = true;
        m_pre_process_mode = PreProcessMode.PRE_WHITEN;
        m_post_process_mode = PostProcessMode.POST_NORMAL;
    }

}
