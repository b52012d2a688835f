/*
 * Reads effect and folder definitions from XML in application assets and builds Effect,
 * EffectFolder and Param objects from them. loadEffects and loadEffectFolders parse a list file,
 * build one object per element and file it in a map keyed by category. Each Effect then reads its
 * own ParameterList.xml through loadParameters, where createParameter picks a typed builder from
 * parameter_type and applies the shared names and attributes. Missing required text makes a
 * builder return null and the element is skipped, while missing or unparsable numbers fall back to
 * 0 or a stated default. createEffect also resolves the owning package's resources and may load a
 * class from that package or from a bundled dex jar.
 */
package app.effect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import cesar.params.BooleanParameter;
import cesar.params.BoundingBoxParameter;
import cesar.params.ColorParam;
import cesar.params.ColorParameter;
import cesar.params.Effect;
import cesar.params.FloatParam;
import cesar.params.IntParam;
import cesar.params.Param;
import cesar.params.PositionParam;
import cesar.params.SelectionParam;
import cesar.params.TextureParam;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.util.IoUtils;

/**
 * Simple parser for xml
 */
public abstract class EffectXmlParser {
	public static final String TAG = "b";

    /**
     * Convert the text to a float, or 0 if the text is invalid.
     * @param text the text to convert
     * @return the float value
     */
    public static float toFloat(String text) {
        if (text == null) {
            return 0f;
        }

        // The 0 default survives a parse failure, so "abc" logs and yields 0, the same as a real
        // "0".
        float value = 0;
        try {
            value = Float.parseFloat(text);
        } catch (NumberFormatException e) {
            Log.e(TAG, "parse float fail: " + e);
        }
        return value;
    }

    /**
     * Convert the text to an integer, or 0 if the text is invalid.
     * @param text the text to convert
     * @return the integer value
     */
    public static int toInt(String text) {
        if (text == null) {
            return 0;
        }

        // Integer.parseInt rejects decimals, so "1.5" logs and yields 0 rather than 1.
        int value = 0;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            Log.e(TAG, "parse int fail: " + e);
        }
        return value;
    }

    /**
     * Returns the parsed DOM, or null after logging when the factory, the builder or the parse
     * fails; callers treat null as their only failure signal. The stream is left open for the
     * caller to close.
     */
    public static Document parseDocument(InputStream inputStream) {
        Document document = null;

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        if (documentBuilderFactory == null){
            Log.e(TAG, "DocumentBuilderFactory create fail");
            return null;
        }

        DocumentBuilder documentBuilder = null;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "newDocumentBuilder fail: " + e);
        }
        if (documentBuilder == null){
            Log.e(TAG, "newDocumentBuilder fail");
            return null;
        }

        try {
            document = documentBuilder.parse(inputStream);
        } catch (SAXException e){
            Log.e(TAG, "parse fail: " + e);
        } catch (IOException e){
            Log.e(TAG, "parse fail: " + e);
        }
        if (document == null){
            Log.e(TAG, "Document parse fail");
            return null;
        }

        // normalize merges adjacent text nodes, so getTextContent on a child returns one joined
        // string.
        document.getDocumentElement().normalize();
        return document;
    }

    /**
     * Returns null for a package that is not installed; createEffect passes that null on as the
     * data directory.
     */
    public static String getPackageDataDir(Context context, String pkgName) {
        try {
            return context.getPackageManager().getPackageInfo(pkgName, 0)
                               .applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {}
        return null;
    }

    /**
     * Returns null for a package that is not installed, and createEffect then drops the effect.
     */
    public static Resources getResourcesForPackage(Context context, String pkgName) {
        try {
            return context.getPackageManager().getResourcesForApplication(pkgName);
        } catch (PackageManager.NameNotFoundException e) {}
        return null;
    }

    public static String getChildText(Element e, String name) {
        // getElementsByTagName searches all descendants, not only direct children, so the first
        // match in document order wins even if nested deeper.
        NodeList nodeList = e.getElementsByTagName(name);
        if ((nodeList != null) && (nodeList.getLength() > 0)) {
            return nodeList.item(0).getTextContent();
        }
        return null;
    }

    public static boolean toBoolean(String s) {
        if (s == null) {
            return false;
        }
        boolean result = false;
        try {
            // parseBoolean yields true only for "true" in any letter case, so "yes" or "1" give
            // false.
            result = Boolean.parseBoolean(s);
        } catch (NumberFormatException e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    public static String getChildTextOrDefault(Element e, String name,
                                                       String defaultValue) {
        String text = getChildText(e, name);
        // A present but empty element counts as missing, e.g. an empty range element gives the
        // default "1".
        return !TextUtils.isEmpty(text) ? text : defaultValue;
    }

    public static void loadParameters(Effect effect) throws IOException {
        InputStream inputStream = null;
        try {
            String filePath = effect.getFilePath() + File.separator + "ParameterList.xml";
            Resources res = effect.getResources();
            // The file is opened through the effect's own Resources, so for an effect from another
            // package its ParameterList.xml comes from that package's assets.
            inputStream = res.getAssets().open(filePath);
            final Document document = parseDocument(inputStream);

            if (document == null) {
                // Log in parseDocument()
                return;
            }

            // Get Param instances
            Element e;
            // Each effect_parameter element becomes at most one Param, added in document order;
            // elements for which createParameter returns null are skipped without notice.
            NodeList nList = document.getElementsByTagName("effect_parameter");
            for (int temp = 0; temp < nList.getLength(); ++temp) {
                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    e = (Element) nNode;
                    Param param =  createParameter(effect, e);
                    if (param != null) {
                        effect.addParameter(param);
                    }
                }
            }
        } finally {
            // Runs even when opening the asset throws; that IOException still propagates to the
            // caller.
            IoUtils.closeQuietly(inputStream);
        }
    }

    //
    // All levels load methods.
    //
    public static boolean loadEffectFolders(Context context, Map foldersMap) {
        // A null context only returns false, but a null map throws, since there is nowhere to put
        // results.
        if (context == null) {
            return false;
        }
        if (foldersMap == null) {
            throw new IllegalArgumentException("No map arguments.");
        }

        InputStream inputStream = null;
        try {
            // The folder list always comes from the application's own assets, not from any effect
            // package.
            String folderListFileName = "Effects" + File.separator + "EffectFolderList.xml";
            Resources res = context.getResources();
            inputStream = res.getAssets().open(folderListFileName);
            Document document = parseDocument(inputStream);
            if (document == null) {
                return false;
            }

            Node nNode;
            NodeList nList = document.getElementsByTagName("folder");
            for (int temp = 0; temp < nList.getLength(); ++temp) {
                nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    EffectFolder folder = createEffectFolder(context,
                                                             (Element) nNode);
                    if (folder != null) {
                        // Folders are grouped by category and keyed by id, so a later folder with
                        // the same category and id replaces the earlier one.
                        HashMap folderMap = (HashMap) foldersMap.get(folder.category);
                        if (folderMap == null) {
                            folderMap = new HashMap<String, EffectFolder>();
                            foldersMap.put(folder.category, folderMap);
                        }
                        folderMap.put(folder.id, folder);
                    }
                }
            }
        } catch (IOException e) {
            // Only opening the asset can throw IOException here, because parseDocument reports its
            // own failures as null.
            return false;
        } finally {
            IoUtils.closeQuietly(inputStream);
        }

        // True even when no folder element was usable; false only for a null context, a missing or
        // unreadable file, or a failed parse.
        return true;
    }

    public static boolean loadEffects(Context context, Map effectsMap) {
        if (context == null) {
            return false;
        }
        if (effectsMap == null) {
            throw new IllegalArgumentException("No map arguments.");
        }

        InputStream inputStream = null;
        try {
            String effectListFileName = "Effects" + File.separator + "EffectList.xml";
            Resources res = context.getResources();
            inputStream = res.getAssets().open(effectListFileName);
            Document document = parseDocument(inputStream);
            if (document == null) {
                return false;
            }

            // Get Effect instance
            Node nNode;
            NodeList nList = document.getElementsByTagName("effect");
            for (int temp = 0; temp < nList.getLength(); ++temp) {
                nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Effect effect =  createEffect(context, (Element) nNode);
                    if (effect != null) {
                        // Effects are keyed by name within a category, not by id, so a later
                        // effect with the same category and name replaces the earlier one.
                        HashMap effectMap = (HashMap) effectsMap.get(effect.getCategory());
                        if (effectMap == null) {
                            effectMap = new HashMap<String, Effect>();
                            effectsMap.put(effect.getCategory(), effectMap);
                        }
                        effectMap.put(effect.getName(), effect);
                    }
                }
            }
        } catch (IOException e) {
            return false;
        } finally {
            IoUtils.closeQuietly(inputStream);
        }

        return true;
    }

    /**
     * When subEffect is true the class comes from a context created for packageName; otherwise it
     * comes from plugin_dex.jar in the application's private dex directory. Returns null when the
     * package or class cannot be found.
     */
    public static Class loadForeignClass(Context context, String packageName,
                                          String className, boolean subEffect) {
        Class cls = null;

        if (subEffect) {
            ClassLoader cl = null;
            try {
                // CONTEXT_INCLUDE_CODE is what lets the package context's class loader load that
                // package's classes.
                int flags = Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY;
                Context friendContext = context.createPackageContext(packageName, flags);
                cl = friendContext.getClassLoader();
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (cl == null) {
                return null;
            }

            try {
                // Passing true runs the class's static initializers now; a missing class leaves
                // cls null.
                cls = Class.forName(className, true, cl);
            } catch (ClassNotFoundException e) {
            }
        } else {
            File file = new File(context.getDir("dex", Context.MODE_PRIVATE),
                                 "plugin_dex.jar");
            // The jar is copied from assets only when absent, so an existing copy is reused as it
            // stands.
            if (!file.exists()) {
                if (!copyPluginDex(context, file)) {
                    // MissingResourceException is unchecked, so it passes through createEffect and
                    // loadEffects, which catches only IOException, and stops the rest of the
                    // effect list from loading.
                    throw new MissingResourceException("Try to load " + className +
                                                       ", but cannot find " + file.getAbsolutePath() + "!",
                                                       className, className);
                }
            }
            File fileDir = context.getDir("outdex",Context.MODE_PRIVATE);
            // outdex is the optimized-output directory, and the application's class loader is the
            // parent, so classes it already knows are resolved there first.
            DexClassLoader loader = new DexClassLoader(file.getAbsolutePath(),
                                                       fileDir.getAbsolutePath(), null, context.getClassLoader());
            try {
                cls = loader.loadClass(className);
            } catch (Exception e) {
                // Any failure here is logged and the method returns null instead of throwing.
                Log.e(TAG, "load foreign class fail because exception happened: " + e);
            }
        }

        return cls;
    }

    //
    // All default create methods.
    //
    public static void applyParameterAttributes(Param parameter, Element e) {
        // getAttribute returns an empty string for an absent attribute, so only exact lowercase
        // "true" switches these flags on; "TRUE" does not.
        boolean adjustable = "true".equals(e.getAttribute("adjustable"));
        parameter.setAdjustable(adjustable);

        boolean hidden = "true".equals(e.getAttribute("is_link"));
        parameter.setHidden(hidden);

        // Range and label are applied only to adjustable parameters; an absent link_parameter
        // attribute gives an empty label, not null.
        if (adjustable) {
            // Only int and float parameters take a visual range.
            if (parameter instanceof IntParam || parameter instanceof FloatParam) {
                applyRange(parameter, e);
            }

            String labelValue = e.getAttribute("link_parameter");
            parameter.setLabel(labelValue);
        }
    }

    public static Param createBooleanParameter(Element e) {
        // value is required; a missing data_type becomes 0 through toInt.
        String valueText = getChildText(e, "value");
        if (TextUtils.isEmpty(valueText)) {
            return null;
        }
        boolean value = toBoolean(valueText);
        int dataType = toInt(getChildText(e, "data_type"));
        return new BooleanParameter(value, dataType);
    }

    public static Param createBoundingBoxParameter(Element e) {
        // Missing sides default to the unit box, top 0, left 0, bottom 1, right 1.
        String bottomText = getChildTextOrDefault(e, "bottom_value", "1");
        String rightText = getChildTextOrDefault(e, "right_value", "1");
        String topText = getChildTextOrDefault(e, "top_value", "0");
        String leftText = getChildTextOrDefault(e, "left_value", "0");
        float bottom = toFloat(bottomText);
        float right = toFloat(rightText);
        float top = toFloat(topText);
        float left = toFloat(leftText);
        int dataType = toInt(getChildText(e, "data_type"));
        return new BoundingBoxParameter(bottom, right, top, left, dataType);
    }

    public static Param createColorParameter(Element e) {
        // Red, green and blue are required and alpha defaults to "1"; every channel goes through
        // toInt, so "0.5" becomes 0.
        String redText = getChildText(e, "red_value");
        if (TextUtils.isEmpty(redText)) {
            return null;
        }
        String greenText = getChildText(e, "green_value");
        if (TextUtils.isEmpty(greenText)) {
            return null;
        }
        String blueText = getChildText(e, "blue_value");
        if (TextUtils.isEmpty(blueText)) {
            return null;
        }
        String alphaText = getChildTextOrDefault(e, "alpha_value", "1");

        int alpha = toInt(alphaText);
        int red = toInt(redText);
        int green = toInt(greenText);
        int blue = toInt(blueText);
        int dataType = toInt(getChildText(e, "data_type"));
        return new ColorParameter(alpha, red, green, blue, dataType);
    }

    public static Param createColorPickerParameter(Element e) {
        // The same rules as createColorParameter, but the result is a ColorParam.
        String redText = getChildText(e, "red_value");
        if (TextUtils.isEmpty(redText)) {
            return null;
        }
        String greenText = getChildText(e, "green_value");
        if (TextUtils.isEmpty(greenText)) {
            return null;
        }
        String blueText = getChildText(e, "blue_value");
        if (TextUtils.isEmpty(blueText)) {
            return null;
        }
        String alphaText = getChildTextOrDefault(e, "alpha_value", "1");

        int alpha = toInt(alphaText);
        int red = toInt(redText);
        int green = toInt(greenText);
        int blue = toInt(blueText);
        int dataType = toInt(getChildText(e, "data_type"));
        return new ColorParam(alpha, red, green, blue, dataType);
    }

    public static Effect createEffect(Context context, Element e) {
        // Name, category and id are all required; folder id and only-support text may be null.
        String name = getChildText(e, "effect_name");
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String category = getChildText(e, "effect_category");
        if (TextUtils.isEmpty(category)) {
            return null;
        }
        String id = getChildText(e, "effect_id");
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        String folderId = getChildText(e, "effect_folder_id");
        String onlySupport = getChildText(e, "effect_only_support");

        // If the package name is not defined, consider it is same as application package name.
        String pkgName = getChildText(e, "effect_package");
        if (TextUtils.isEmpty(pkgName)) {
            pkgName = context.getPackageName();
        }
        // subEffect is true exactly when the effect's package is the application's own, including
        // when effect_package is missing.
        boolean subEffect = context.getPackageName().equals(pkgName);

        Resources friendResources = getResourcesForPackage(context, pkgName);
        if (friendResources == null) {
            return null;
        }

        String dataDir = getPackageDataDir(context, pkgName);

        Class friendClass = null;
        String className = getChildText(e, "foreign_class");
        if (!TextUtils.isEmpty(className)) {
            friendClass = loadForeignClass(context, pkgName, className, subEffect);
        }

        // E.g. category "Filter" and name "Blur" give "Effects/Filter/Blur" with the "/"
        // separator, the folder that loadParameters and createTextureParameter read from.
        String path = "Effects" + File.separator + category + File.separator + name;

        Effect effect = new Effect(name, id, category, pkgName, dataDir,
                                   friendResources, friendClass, path, folderId, onlySupport,
                                   subEffect);

        try {
            // A missing or unreadable ParameterList.xml is ignored, so the effect is still
            // returned, with no parameters.
            loadParameters(effect);
        } catch (IOException ex) {}
        return effect;
    }

    public static EffectFolder createEffectFolder(Context context, Element e) {
        // Name, category and id are required; sku and video URL may be null.
        String name = getChildText(e, "folder_name");
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String category = getChildText(e, "effect_category");
        if (TextUtils.isEmpty(category)) {
            return null;
        }
        String id = getChildText(e, "folder_id");
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        String sku = getChildText(e, "folder_sku");
        String videoUrl = getChildText(e, "folder_video_url");
        ArrayList<String> thumbnails = new ArrayList<String>();
        // Thumbnails are gathered from all descendants in document order; none gives an empty
        // list, not null.
        NodeList nList = e.getElementsByTagName("folder_thumbnail");
        for (int temp = 0; temp < nList.getLength(); ++temp) {
            Node nNode = nList.item(temp);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                thumbnails.add(nNode.getTextContent());
            }
        }
        EffectFolder folder = new EffectFolder(name, id, category, sku, thumbnails, videoUrl);
        return folder;
    }

    public static Param createFloatParameter(Element e) {
        // value is required; range defaults to 1 and offset to 0, so value "0.5" alone gives
        // FloatParam(1, 0, 0.5, 0).
        String valueText = getChildText(e, "value");
        if (TextUtils.isEmpty(valueText)) {
            return null;
        }
        String rangeText = getChildTextOrDefault(e, "range", "1");
        String offsetText = getChildTextOrDefault(e, "offset", "0");
        float range = toFloat(rangeText);
        float offset = toFloat(offsetText);
        float value = toFloat(valueText);
        int dataType = toInt(getChildText(e, "data_type"));
        return new FloatParam(range, offset, value, dataType);
    }

    public static Param createIntParameter(Element e) {
        // The same defaults as the float builder but parsed as ints, so value "2.5" gives 0.
        String valueText = getChildText(e, "value");
        if (TextUtils.isEmpty(valueText)) {
            return null;
        }
        String rangeText = getChildTextOrDefault(e, "range", "1");
        String offsetText = getChildTextOrDefault(e, "offset", "0");
        int range = toInt(rangeText);
        int offset = toInt(offsetText);
        int value = toInt(valueText);
        int dataType = toInt(getChildText(e, "data_type"));
        return new IntParam(range, offset, value, dataType);
    }

    public static void applyRange(Param parameter, Element e) {
        String minValue = e.getAttribute("min");
        String maxValue = e.getAttribute("max");
        // A range is applied only when both min and max attributes are non-empty; one bound alone
        // is ignored.
        if (!TextUtils.isEmpty(minValue) && !TextUtils.isEmpty(maxValue)) {
            if (parameter instanceof IntParam) {
                IntParam p = (IntParam)parameter;
                p.setVisualRange(toInt(minValue), toInt(maxValue));
            } else if (parameter instanceof FloatParam) {
                FloatParam p = (FloatParam)parameter;
                p.setVisualRange(toInt(minValue), toInt(maxValue));
            }
        }
    }

    public static Param createParameter(Effect effect, Element e) {
        // Checks run in order: parameter name, typed value, glsl_name, glsl_type. A failure at any
        // step discards the parameter even if it was already built.
        String uName = getChildText(e, "parameter_name");
        if (TextUtils.isEmpty(uName)) {
            return null;
        }

        Param parameter = createParameterByType(effect, e);
        if (parameter == null) {
            return null;
        }

        String fRequest = getChildText(e, "glsl_name");
        if (TextUtils.isEmpty(fRequest)) {
            return null;
        }

        String type = getChildText(e, "glsl_type");
        if (TextUtils.isEmpty(type)) {
            return null;
        }

        parameter.setUniformName(uName);
        parameter.setName(fRequest);
        // Param.AdjustMode.parse maps the glsl_type text to a mode.
        parameter.setMode(Param.AdjustMode.parse(type));

        // progress_mode may be null; a missing progress_cycle gives a scale of 0.
        String formula = getChildText(e, "progress_mode");
        parameter.setFormula(formula);
        String scaleText = getChildText(e, "progress_cycle");
        parameter.setScale(toFloat(scaleText));

        // Attributes are applied last, so applyRange acts on the already typed parameter.
        applyParameterAttributes(parameter, e);

        return parameter;
    }

    public static Param createParameterByType(Effect effect, Element e) {
        String parameterType = getChildText(e, "parameter_type");
        // Only an absent tag is caught here; an empty one reaches fromName, which rejects unknown
        // names by returning null.
        if (parameterType == null) {
            Log.e(TAG, "No parameter type for effect: " + effect.getName());
            return null;
        }

        Param.ParamType type = Param.ParamType.fromName(parameterType);
        if (type == null) {
            Log.e(TAG, "Invalid parameter type: " + parameterType);
            return null;
        }

        Param parameter = null;
        switch (type) {
        case INT:
            parameter = createIntParameter(e);
            break;
        case FLOAT:
            parameter = createFloatParameter(e);
            break;
        case BOOLEAN:
            parameter = createBooleanParameter(e);
            break;
        case BOUNDINGBOX:
            parameter = createBoundingBoxParameter(e);
            break;
        case COLOR:
            parameter = createColorParameter(e);
            break;
        case COLORPICKER:
            parameter = createColorPickerParameter(e);
            break;
        case POSITION:
            parameter = createPositionParameter(e);
            break;
        case SELECTION:
            parameter = createSelectionParameter(e);
            break;
        case TEXTURE:
            parameter = createTextureParameter(effect, e);
            break;
        case KEYFRAMELIST:
            // Key frame lists are a known type, but this parser refuses them and drops the
            // parameter.
            Log.e(TAG, "Unsupported parameter type: " + type.label);
            return null;
        default:
            Log.e(TAG, "Invalid parameter type: " + type.label);
            return null;
        }

        return parameter;
    }

    public static Param createPositionParameter(Element e) {
        // Missing coordinates default to 0, so an element with no x_value or y_value gives (0, 0).
        String xText = getChildTextOrDefault(e, "x_value", "0");
        String yText = getChildTextOrDefault(e, "y_value", "0");
        float x = toFloat(xText);
        float y = toFloat(yText);
        int dataType = toInt(getChildText(e, "data_type"));
        return new PositionParam(x, y, dataType);
    }

    public static Param createSelectionParameter(Element e) {
        String valueText = getChildText(e, "value");
        if (TextUtils.isEmpty(valueText)) {
            return null;
        }
        // Every selection element under the parameter is collected in document order, and at least
        // one is required.
        NodeList nodeList = e.getElementsByTagName("selection");
        if ((nodeList == null) || (nodeList.getLength() <= 0)) {
            return null;
        }
        String[] selections = new String[nodeList.getLength()];
        for (int i = 0; i < nodeList.getLength(); i++) {
            selections[i] = nodeList.item(i).getTextContent();
        }
        // value is read as an index into the selections, e.g. "1" with options A, B, C picks B.
        int index = toInt(valueText);
        int dataType = toInt(getChildText(e, "data_type"));
        return new SelectionParam(index, selections, dataType);
    }

    public static Param createTextureParameter(Effect effect, Element e) {
        // Only data_type is read from XML; the image is always texture.png in the effect's folder,
        // read through the effect's resources.
        int dataType = toInt(getChildText(e, "data_type"));
        TextureParam parameter = new TextureParam(effect.getResources(),
                                                  effect.getName(),
                                                  dataType);
        String textureFileName = effect.getFilePath() + File.separator + "texture.png";
        parameter.setPath(textureFileName);
        return parameter;
    }

    public static boolean copyPluginDex(Context context, File dest) {
        InputStream inputStream = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        boolean ok = true;
        try {
            // Copies the bundled asset to dest in 8 KB chunks and returns false on any
            // IOException.
            inputStream = context.getResources().getAssets().open("plugin_dex.jar");
            in = new BufferedInputStream(inputStream);
            out = new BufferedOutputStream(new FileOutputStream(dest));

            int c;
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; a 0 would end it too.
            while ((c = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, c);
            }
        } catch (IOException e) {
            ok = false;
        } finally {
            // The buffered output is closed first so its buffered bytes reach the file before the
            // input streams are closed.
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(inputStream);
            if (!ok) {
                // A partial file is deleted on failure so a later call copies again instead of
                // loading a truncated jar.
                dest.delete();
            }
        }
        return ok;
    }
}
