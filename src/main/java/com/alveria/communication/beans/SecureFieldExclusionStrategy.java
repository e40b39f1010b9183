/*
 * Gson exclusion rule that drops every field marked @SecureField and never excludes a whole class.
 */
package com.alveria.communication.beans;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

class SecureFieldExclusionStrategy implements ExclusionStrategy {
	
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			return f.getAnnotation(SecureField.class) != null;
		}

		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
}
