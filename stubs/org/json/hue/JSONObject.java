/*
 * Stand-in for the server's bundled JSON class: hands on to org.json.
 */
package org.json.hue;

import java.util.Iterator;

public class JSONObject {
	private final org.json.JSONObject json;

	public JSONObject(String source) {
		this(new org.json.JSONObject(source));
	}

	private JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	public JSONObject getJSONObject(String key) {
		return new JSONObject(json.getJSONObject(key));
	}

	public String getString(String key) {
		return json.getString(key);
	}

	public Iterator<String> keys() {
		return json.keys();
	}
}
