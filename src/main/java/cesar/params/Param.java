/*
 * Base for shader parameters. It holds the settings shared by every kind (name, label, uniform
 * name, adjust mode, formula string, scale, visibility) and leaves copying, typing, amount
 * setting, texture creation and description to subclasses. The nested enums name the adjust modes,
 * interpolation kinds and parameter types, and ParamType keeps lookup maps by label and by code.
 * toLines renders the subclass description as one indented line.
 */
package cesar.params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Param {
	
	
	public enum AdjustMode {
		NONE,
		UNIFORM;
		
		public static AdjustMode[] allValues() {
			return new AdjustMode[] { NONE, UNIFORM};
		}
		
		/**
		 * Only a case-insensitive match of UNIFORM gives UNIFORM; any other string, null included,
		 * gives NONE.
		 */
		public static AdjustMode parse(String mode) {
			return AdjustMode.UNIFORM.toString().equalsIgnoreCase(mode) ? AdjustMode.UNIFORM : AdjustMode.NONE;
		}
	}	
	
	public enum Interpolation {
		NONE,
		LINEAR,
		BEZIER;
		
		public static Interpolation[] allValues() {
			return new Interpolation[] { NONE, LINEAR, BEZIER};
		}
	}
	
	
	public enum ParamType {
		
		INT("INT", 4),
		
		COLOR("COLOR", 7),
		
		COLORPICKER("COLORPICKER", 17),
		
		TEXTURE("TEXTURE", -2),
		
		FLOAT("FLOAT", 5),
		
		BOOLEAN("BOOLEAN", 8),
		
		SELECTION("SELECTION", 3),
		
		BOUNDINGBOX("BOUNDINGBOX", 13),	

		POSITION("POSITION", 15),

        KEYFRAMELIST("KEYFRAMELIST", 16);
	
        public static Map byName = new HashMap();
		public static Map byId = new HashMap();
		
		static {
			ParamType[] all = values();
			for (ParamType p : all) {
				byName.put(p.label, p);
				byId.put(p.code, p);
			}
		}
		
		
		public final String label;
		public final int code;
		
		private ParamType(String label, int code) {
			this.label = label;
			this.code = code;
		}

		public static ParamType[] allValues() {
			return new ParamType[] { INT, COLOR, COLORPICKER, TEXTURE, FLOAT, BOOLEAN, SELECTION, BOUNDINGBOX, POSITION, KEYFRAMELIST};
		}
		
		public static ParamType fromName(String name) {
			return (ParamType) byName.get(name);
		}
	}

	public final int index;

	public AdjustMode mode = AdjustMode.NONE;
	
	public String label = null;
	
	/**
	 * Stored as a string and defaults to the name of Interpolation.NONE; setFormula maps null back
	 * to that default.
	 */
	public String formula = Interpolation.NONE.toString();
	
	public String uniformName = null;
	
	public float scale = 1f;
	
	public String name = null;
	
	public boolean adjustable = false;
	
	public boolean hidden = false;
	
	
	public Param(int index) {
		this.index = index;
	}
	
	/**
	 * Copies every base field, including the final index, so subclass copy constructors start from
	 * an equal base.
	 */
	public Param(Param p) {
		this.name = p.name;
		this.mode = p.mode;
		this.uniformName = p.uniformName;
		this.formula = p.formula;
		this.scale = p.scale;
		this.index = p.index;
		this.adjustable = p.adjustable;
		this.hidden = p.hidden;
		this.label = p.label;
	}
	
	public String getName() {
		return this.name;
	}
	
	public abstract Param copy();
	
	public abstract ParamType getType();
	
	public abstract void setAmount(float v);
	
	public abstract TextureBase createTexture();
	
	public AdjustMode getMode() {
		return mode;
	}
	
	public String getUniformName() {
		return uniformName;
	}
	
	public String getFormula() {
		return formula;
	}
	
	public boolean isAdjustable() {
		return adjustable;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public void setAdjustable(boolean adjustable) {
		this.adjustable = adjustable;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setMode(AdjustMode mode) {
		this.mode = mode;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setUniformName(String uniformName) {
		this.uniformName = uniformName;
	}
	
	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setFormula(String formula) {
		if (formula == null) {
			this.formula = Interpolation.NONE.toString();
		} else {
			this.formula = formula;
		}
	}
	
	public abstract String describe();
	
	/**
	 * The prefix is one dot per indent level, so indent 2 turns description D into "..D" followed
	 * by a newline; indent 0 or less adds no prefix.
	 */
	public List toLines(int indent) {
		List lines = new ArrayList();
		String prefix = "";
		for (int ii = 0; ii < indent; ++ii) prefix += '.';
		lines.add(prefix + describe() + '\n');
		return lines;
	}
}
