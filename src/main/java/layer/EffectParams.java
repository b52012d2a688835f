package layer;

import cesar.params.Effect;
import cesar.params.FloatParam;
import cesar.params.IntParam;
import cesar.params.Param;

/**
 * Readers of a GLFX effect's parameter values by name, for the clip fields stored in the effect.
 */
public final class EffectParams {

    private EffectParams() {
    }

    /**
     * 0 when the effect or the parameter is missing.
     */
    public static int getInt(Effect effect, String name) {
        return getIntOrDefault(effect, name, 0);
    }

    public static int getIntOrDefault(Effect effect, String name, int defaultValue) {
        Param param = effect == null ? null : effect.getParameter(name);
        if (param instanceof IntParam) {
            return ((IntParam) param).getValue();
        }
        if (param instanceof FloatParam) {
            return (int) ((FloatParam) param).getValue();
        }
        return defaultValue;
    }

    /**
     * 0 when the effect or the parameter is missing.
     */
    public static float getFloat(Effect effect, String name) {
        Param param = effect == null ? null : effect.getParameter(name);
        if (param instanceof FloatParam) {
            return ((FloatParam) param).getValue();
        }
        if (param instanceof IntParam) {
            return ((IntParam) param).getValue();
        }
        return 0f;
    }
}
