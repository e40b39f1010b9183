/*
 * Reads "/pctoken.properties" from the classpath once, at construction, into a string map and
 * answers key lookups from it. A missing file or a read error is logged and leaves the map empty,
 * so every lookup then finds no value.
 */
package com.teltatec.pingid.pctoken;

import com.teltatec.pingid.Configuration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.LoggerFactory;

public class PcTokenConfiguration implements Configuration {
	
	/**
	 * Holds a copy of every property from the file. It is empty when the file is missing or
	 * unreadable.
	 */
	private Map<String,String> propertiesMap;
	
	private static final String PROPERTIES_FILE = "/pctoken.properties";

	public PcTokenConfiguration() {
		loadProperties(PROPERTIES_FILE);
	}

	@Override
	public String getStringValue(final String key) {
		// Returns null when the key is absent.
		return this.propertiesMap.get(key);
	}

	@Override
	public int getIntValue(final String key) {
		// Throws NumberFormatException when the key is absent or the value is not an integer. "42"
		// gives 42.
		return Integer.valueOf(propertiesMap.get(key));
	}

	@Override
	public boolean getBooleanValue(final String key) {
		// An absent key gives false. Only "true", in any letter case, gives true.
		return Boolean.parseBoolean(propertiesMap.get(key));
	}
	
	private void loadProperties(final String filePath) 
	{
		// The map is created before the null check, so a missing file leaves it empty rather than
		// null.
		try (InputStream stream = this.getClass().getResourceAsStream(PROPERTIES_FILE)) {
			this.propertiesMap = new HashMap<String, String>();	
			if (stream == null) {
				throw new FileNotFoundException(PROPERTIES_FILE);
			}
			Properties props = new Properties();
	        props.load(stream);
	        props.entrySet().forEach((entry) ->
	        {
	        	String key = (String) entry.getKey();
	        	String value = (String) entry.getValue();
	        	propertiesMap.put(key, value);
	        });
		} catch (FileNotFoundException e) {
			LoggerFactory.getLogger(PcTokenConfiguration.class).error(String.format("Error loading properties %s", e.getMessage()), e);
		} catch (IOException e) {
			LoggerFactory.getLogger(PcTokenConfiguration.class).error(String.format("Error loading properties %s", e.getMessage()), e);
		}		
	}
}
