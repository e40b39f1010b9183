/*
 * Gson exclusion rule used by the log serializers: it drops fields marked @SkippedForLoggingField
 * and any value of type SecurityHeader, writing a debug line for each exclusion.
 */
package com.alveria.communication.beans;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SkippedFieldForLoggingExclusionStrategy implements ExclusionStrategy {
	private static final Logger logger = LoggerFactory
            .getLogger(SkippedFieldForLoggingExclusionStrategy.class);

	@Override
	public boolean shouldSkipField(FieldAttributes f) {		
		if (f.getAnnotation(SkippedForLoggingField.class) != null) {
			logger.debug("Excluding field "+f.getName());
			return true; 
		}
		
		return false;
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		// Matches the exact class only, so a subclass of SecurityHeader is not excluded.
		if (SecurityHeader.class == clazz) {
			logger.debug("Excluding class "+clazz.getName());
			return true;
		}
		
		return false;
	}
}
