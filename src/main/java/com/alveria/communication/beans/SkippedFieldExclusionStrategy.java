/*
 * Gson exclusion rule that drops every field marked @SkippedField and never excludes a whole
 * class.
 */
package com.alveria.communication.beans;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class SkippedFieldExclusionStrategy implements ExclusionStrategy {
	
	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		return f.getAnnotation(SkippedField.class) != null;
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}
}
