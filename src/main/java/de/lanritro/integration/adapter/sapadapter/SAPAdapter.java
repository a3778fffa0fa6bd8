package de.lanritro.integration.adapter.sapadapter;

import de.lanritro.integration.adapter.XadManInterface;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.project.ProjectExplorer;

import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

@RequiresLicense(violationReaction = Reaction.Log)
public class SAPAdapter implements XadManInterface
{
    /**
     * Reported by getStatus; execute switches it to ERROR when any step throws.
     */
    private int status = OK;

    public X4Document execute(Hashtable params)
    {
        try
        {
	        Properties sapSettings = new Properties();
	        // use default settings from predefined properies-file, if possible
	        String propertiesUrl = X4ConfigFactory.get().getValue("x4.sapadapter.propertiesURL");
	        if (propertiesUrl != null && !propertiesUrl.trim().equalsIgnoreCase(""))
	        {
	        	InputStream propertiesStream = null;
	        	try
	        	{
		        	if (propertiesUrl.startsWith("res://"))
					{
		        		propertiesStream = SAPAdapter.class.getClassLoader().getResourceAsStream(
		        				propertiesUrl.substring("res://".length()));
					}
		        	else
		        	{
						propertiesStream = new URL(propertiesUrl).openStream();
		        	}
		        	// getResourceAsStream returns null for a missing resource; in that case the
		        	// parameters are used as the whole settings.
		        	if (propertiesStream != null)
		        	{
			        	String propertiesUrlStreamHandler = X4ConfigFactory.get().getValue("x4.sapadapter.streamHandlerClass");
			        	if (propertiesUrlStreamHandler != null)
			        		propertiesStream = X4ConfigFactory.wrapStreamRequired(propertiesStream, propertiesUrlStreamHandler);
			        	sapSettings.load(propertiesStream);
			            // overwrite some settings with configuration
	        	        for (Iterator it = params.keySet().iterator(); it.hasNext();)
	        	        {
	        	        	String name = (String) it.next();
	    	        		Object value = params.get(name);
	        	        	// A null or empty value leaves the file's setting in place, so the
	        	        	// marker "{EMPTY}" is how a caller forces an empty string.
	        	        	if (value != null && value.toString().length() > 0)
	        	        	{
	        	        		if (value.toString().equals("{EMPTY}"))
	        	        			value = "";
	        	        		sapSettings.put(name, value);
	        	        	}
	        	        }
		        	}
		        	else
		        	{
		        		// no sap properties-file found: put all parameters on.
		        		sapSettings.putAll(params);
		        	}
	        	}
	        	finally
	        	{
	        		// Closing in finally releases the stream even when loading or the override
	        		// loop fails.
	        		if (propertiesStream != null)
	        			propertiesStream.close();
	        	}
	        }
	        else
	        {
	        	// no sap properties-filename anywhere:
	        	// put all configured parameters on anyway.
	        	sapSettings.putAll(params);
	        }
    		RequestExecutor exec = new RequestExecutor(sapSettings);
            // The "input" parameter must hold an X4Document; if it is absent, the resulting
            // exception is caught below and reported as an error document.
            return X4DocumentFactory.createX4Document(
            		exec.execute(DOM4jUtils.readDocument(((X4Document)params.get("input")).getAsInputStream())));
	    }
        catch (Throwable e)
        {
        	LogHelper.generalError(e);
	        status = ERROR;
	        // Encodes the exception text as UTF-8 so callers still get a document back.
	        return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
	    }
    }

    /**
     * Activate and Passivate do nothing and always report success.
     */
    public boolean Activate()
    {
        return true;
    }

    public boolean Passivate()
    {
        return true;
    }

    public void init(ProjectExplorer projectExplorer)
    {
        //nothing to do here...
    }

    public int getStatus()
    {
        return status;
    }

    private static final int OK = 1;
    private static final int ERROR = -1;
}
