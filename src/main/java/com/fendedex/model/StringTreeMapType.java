/*
 * Gson type token that keeps the generic type TreeMap<String, String> available for
 * deserialization.
 */
package com.fendedex.model;

import com.google.gson.reflect.TypeToken;

import java.util.TreeMap;

final class StringTreeMapType extends TypeToken<TreeMap<String, String>> {
	StringTreeMapType() {
		super();
	}
}
