/*
 * Describes one effect and its parameters. copy clones it with new parameter objects. addParameter
 * and the getters manage a map keyed by uniform name that keeps insertion order. readAsset loads
 * shader text from the effect's folder inside the assets of its Resources. Both shader getters go
 * through readAsset, so they return null under the same conditions.
 */
package cesar.params;

import android.content.res.Resources;
import android.util.Log;

import app.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A GLFX effect from the catalogue: its identity, where its files live (Effects/category/name in
 * the assets of its package's Resources) and its parameters, keyed by uniform name in the order
 * they were added.
 */
public class Effect {

    public static final String TAG = "Effect";

    public final String name;
    public final String id;
    public final String category;
    public final String packageName;
    public final String dataDir;
    public final Resources resources;
    public final Class foreignClass;
    public final String filePath;
    public final String folderId;
    public final String onlySupport;
    public final boolean subEffect;

    /**
     * A LinkedHashMap keeps the order that the index-based getter and getParameterList rely on.
     */
    public final Map<String, Param> parameters = new LinkedHashMap<String, Param>();

    public String scriptLocation;

    public Effect(String name, String id, String category, String packageName, String dataDir,
                  Resources resources, Class foreignClass, String filePath, String folderId,
                  String onlySupport, boolean subEffect) {
        this.name = name;
        this.id = id;
        this.category = category;
        this.packageName = packageName;
        this.dataDir = dataDir;
        this.resources = resources;
        this.foreignClass = foreignClass;
        this.filePath = filePath;
        this.folderId = folderId;
        this.onlySupport = onlySupport;
        this.subEffect = subEffect;
    }

    /**
     * Same identity and files, with every parameter copied, so edits to the copy leave the
     * catalogue's instance untouched.
     */
    public Effect copy() {
        Effect effect = new Effect(name, id, category, packageName, dataDir, resources,
                                   foreignClass, filePath, folderId, onlySupport, subEffect);
        for (Param param : parameters.values()) {
            // Each Param is copied through its own copy method and added again, so the new map has
            // the same keys in the same order.
            effect.addParameter(param.copy());
        }
        // scriptLocation is not a constructor argument, so it is carried over separately.
        effect.scriptLocation = scriptLocation;
        return effect;
    }

    public String getName() {
        return name;
    }

    public String getID() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public String getFilePath() {
        return filePath;
    }

    public Resources getResources() {
        return resources;
    }

    public Class getForeignClass() {
        return foreignClass;
    }

    public String getScriptLocation() {
        return scriptLocation;
    }

    public void setScriptLocation(String scriptLocation) {
        this.scriptLocation = scriptLocation;
    }

    /**
     * A later parameter with the same uniform name replaces the earlier one in its place.
     */
    public void addParameter(Param param) {
        // Putting an existing key replaces the value but keeps its original position in the
        // LinkedHashMap.
        parameters.put(param.getUniformName(), param);
    }

    public Param getParameter(String uniformName) {
        return parameters.get(uniformName);
    }

    /**
     * The parameter at this position in insertion order.
     */
    public Param getParameter(int index) {
        // Each call copies the values into a new list before indexing; an index outside 0..size-1
        // throws IndexOutOfBoundsException.
        return new ArrayList<Param>(parameters.values()).get(index);
    }

    public List<String> getParameterList() {
        return new ArrayList<String>(parameters.keySet());
    }

    public Collection<Param> getParameters() {
        // This is the map's live values view, so removing through it changes this effect.
        return parameters.values();
    }

    public int getParameterSize() {
        return parameters.size();
    }

    public List<Param> getAdjustableParameters() {
        List<Param> result = new ArrayList<Param>();
        for (Param param : parameters.values()) {
            if (param.isAdjustable()) {
                // Only adjustable parameters are kept, in insertion order.
                result.add(param);
            }
        }
        return result;
    }

    public String getVertexShaderCode(String fileName) {
        return readAsset(fileName);
    }

    public String getFragmentShaderCode(String fileName) {
        return readAsset(fileName);
    }

    /**
     * Reads filePath/fileName from the effect's assets as UTF-8 text; null when it can't be read.
     */
    public String readAsset(String fileName) {
        if (resources == null || filePath == null) {
            // Without Resources or a folder there is nothing to open, so null is returned, just as
            // when a read fails.
            return null;
        }
        InputStream in = null;
        try {
            in = resources.getAssets().open(filePath + File.separator + fileName);
            // All bytes are gathered before decoding, so a multi-byte UTF-8 character split across
            // two buffer reads stays whole.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A failure is logged with the file and effect name and turned into null; the stream
            // is closed in finally either way.
            Log.e(TAG, "read " + fileName + " of " + name + " fail: " + e);
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
