/*
 * Loads a particle template from disk in two stages. getScriptFile reads an index XML and resolves
 * the SCRIPTNAME of the first TEMPLATE in the first TEMPLATE_LIST against the index file's
 * directory. parseTemplate parses the resulting script, records its directory in htmlDir, applies
 * the engine settings of the first MetaLayer, and hands that MetaLayer to Emitter.parseEmitters.
 * Failures are logged and absorbed rather than thrown, and loadScript parses only when a script
 * path was resolved.
 */
package particle;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TemplateLoader
{  
    public final static String TAG = "v";
    
    /**
     * Appends this instance's hash code to the tag so log lines from separate loaders can be told
     * apart.
     */
    public final String logTagWithId()
    {
    	return TAG + "[" + hashCode() + "]";
    }
    
    public final void logError(String format, Object...args)
    {
    	String errorInfo = String.format(format, args);
    	Log.e(logTagWithId(), errorInfo);
    }

    public final void logDebug(String format, Object...args)
    {
    }

	public TemplateLoader(ParticleSystem engine)
	{
		this.engine = engine;
	}  
	
	public String getScriptDir()
	{
		return htmlDir;
	}

    /**
     * Returns null on any failure: an unreadable file, a parse error, or a missing TEMPLATE_LIST
     * or TEMPLATE (the resulting NullPointerException is caught). For example, a/index.xml with
     * SCRIPTNAME star.xml resolves to a/star.xml.
     */
    public final String getScriptFile(String s)
    {
        String result = null;
        File file = new File(s);
        FileInputStream stream = null;
        try
        {
            stream = new FileInputStream(file);
        }
        catch (Exception e)
        {
        	logError("getScriptFile, exception at create FileInputStream: %s", e);
        }
        if(null != stream)
        {
            try
            {
                DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder(); 
                Document document = documentbuilder.parse(stream);
                Element script = document.getDocumentElement();
                Element templateList = (Element) script.getElementsByTagName("TEMPLATE_LIST").item(0);
                Element template = (Element) templateList.getElementsByTagName("TEMPLATE").item(0);
                
                result = file.getParent() + "/" + template.getAttribute("SCRIPTNAME");
            }
            catch (Exception exception)
            {
            	logError("getScriptFile, Exception at parse script: %s", exception);
            }
        }
        
        logDebug("getScriptFile, result %s", result);
        	
        return result;
    }
    
    public void loadScript(String s)
    {
        String scriptFile = getScriptFile(s);
    	if (null != scriptFile)
    	{
    		parseTemplate(scriptFile);
    	}
    }

	/**
	 * Of the four settings, only UpdateFPS reaches the engine, through setTimeScale; the others
	 * are parsed and logged only. If EngineAttrib is missing, the null element throws.
	 */
	public final void parseEngineAttrib(Element script)
	{
        NodeList nodeList =  script.getElementsByTagName("EngineAttrib");
        Element scriptAttirb = (Element) nodeList.item(0);

        long cacheInterval = 100;
        String rawValue = scriptAttirb.getAttribute("CacheInterval");
        if (!TextUtils.isEmpty(rawValue))
        {
        	cacheInterval = Long.parseLong(rawValue);
        }
        
        float playSpeed = 1;
        rawValue = scriptAttirb.getAttribute("PlaybackSpeed");
        if (!TextUtils.isEmpty(rawValue))
        {
        	playSpeed = Float.parseFloat(rawValue);
        }

        float updateFPS = 30;
        rawValue = scriptAttirb.getAttribute("UpdateFPS");
        if (!TextUtils.isEmpty(rawValue))
        {
        	updateFPS = Float.parseFloat(rawValue);
        }

        boolean randomAccess = true;
        rawValue = scriptAttirb.getAttribute("RandomAccess");
        if (!TextUtils.isEmpty(rawValue))
        {
        	// Any non-zero integer means true; non-numeric text throws NumberFormatException.
        	randomAccess = 0 != Integer.parseInt(rawValue);
        }
        
        engine.setTimeScale(updateFPS);
        
        logDebug("parseEngineAttrib, cacheInterval %d, playSpeed %f, updateFPS %f, randomAccess %b", cacheInterval, playSpeed, updateFPS, randomAccess);
	}
	
	public final void parseTemplate(String s)
	{
		File file = new File(s);

		logDebug("parseTemplate, %s", s);
		
        FileInputStream stream = null;
        try
        {
            stream = new FileInputStream(file);
        }
        catch (Exception e)
        {
        	logError("parseTemplate, Exception at create FileInputStream: %s", e);
        }
        if (null != stream)
        {
            try
            {
            	// Set before parsing, so getScriptDir reports this directory even when the parse
            	// below then fails.
            	htmlDir = file.getParent();
            	
                DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder(); 
                Document document = documentbuilder.parse(stream);
                Element script = document.getDocumentElement();
                Element layerList = (Element) script.getElementsByTagName("LayerList").item(0);
                Element metaLayer = (Element) layerList.getElementsByTagName("MetaLayer").item(0);
            
                // Engine settings are applied before the emitters. An exception here skips
                // parseEmitters entirely, because both calls share one catch.
                parseEngineAttrib(metaLayer);
                Emitter.parseEmitters(metaLayer, this.engine);
            }
            catch (Exception exception)
            {
            	logError("parseTemplate, Exception at parse script: %s", exception);
            }
        }
        
    	logDebug("parseTemplate, done");
	}
		
	public ParticleSystem engine;
		
	/**
	 * Stays null until parseTemplate opens a file successfully.
	 */
	public String htmlDir = null;
}
