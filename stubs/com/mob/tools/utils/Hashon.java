/*
 * Stand-in for the maker's com.mob.tools.utils.Hashon (outside code, not fetched): HashMap <-> JSON over
 * org.json. Objects become HashMaps, arrays ArrayLists, and numbers keep org.json's types (small ints Integer).
 */
package com.mob.tools.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Hashon {

	/** Compact JSON of the map; nested maps and lists become objects and arrays. */
	public String fromHashMap(HashMap<String, Object> map) {
		return new JSONObject(map).toString();
	}

	/** The JSON object as a HashMap, or an empty map when the text is not a JSON object. */
	public HashMap<String, Object> fromJson(String json) {
		try {
			return toMap(new JSONObject(json));
		} catch (Throwable t) {
			return new HashMap<String, Object>();
		}
	}

	private HashMap<String, Object> toMap(JSONObject json) throws Throwable {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(json.get(key)));
		}
		return map;
	}

	private Object toValue(Object value) throws Throwable {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toValue(array.get(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
