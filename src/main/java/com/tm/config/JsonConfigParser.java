package com.tm.config;

import com.tm.consent.DataCodec;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Builds a {@link CoreConfig} from a plain JSON config: each "core.*" key of
 * {@link CoreConfig#defaults} found in the JSON is read with the type of its default,
 * and the "flag.*" and "mode.*" keys go to the config's {@link com.tm.config2.FlagConfig}.
 */
public class JsonConfigParser {

	/**
	 * @param json the config
	 * @return a new config holding the values of the JSON
	 */
	public CoreConfig parse(JSONObject json) throws JSONException {
		return apply(json, new CoreConfig());
	}

	/**
	 * @param json the config
	 * @param base the config whose values stand where the JSON has none
	 * @return a copy of the base config with the values of the JSON
	 */
	public CoreConfig parse(JSONObject json, CoreConfig base) throws JSONException {
		CoreConfig config;
		try {
			config = (CoreConfig) base.copy();
		} catch (CloneNotSupportedException e) {
			config = new CoreConfig();
		}
		return apply(json, config);
	}

	private CoreConfig apply(JSONObject json, CoreConfig config) throws JSONException {
		for (Map.Entry<String, CoreConfig.ValueType> entry : CoreConfig.defaults.entrySet()) {
			String key = entry.getKey();
			if (!json.has(key)) {
				continue;
			}
			switch (entry.getValue()) {
				case BOOLEAN:
					config.put(key, readBoolean(json, key));
					break;
				case INT:
					config.put(key, json.getInt(key));
					break;
				case LONG:
					config.put(key, json.getLong(key));
					break;
				case DOUBLE:
					config.put(key, json.getDouble(key));
					break;
				case STRING_ARRAY:
					config.put(key, DataCodec.getStringArray(json, key, new String[0]));
					break;
				default:
					config.put(key, json.getString(key));
					break;
			}
		}
		config.getSettingsStore().update(json);
		return config;
	}

	/**
	 * Flags are written as true/false or, like the "flag.*" keys, as 0/1.
	 */
	private static boolean readBoolean(JSONObject json, String key) throws JSONException {
		Object value = json.get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		return json.getBoolean(key);
	}
}
