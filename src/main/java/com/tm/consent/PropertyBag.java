package com.tm.consent;

import java.util.HashMap;
import java.util.List;

/**
 * Manages the properties
 *
 */
public abstract class PropertyBag implements Cloneable {

    /**
     * Hash Map to store Key Value pairs
     */
    private HashMap<String, Object> map = new HashMap<String, Object>();

	/**
	 * Function to clone the Object
	 * Override
	 */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns a copy with its own map. Stored values themselves are shared.
        return copy();
    }

    /**
     * Stores properties in the map
     * @param key key
     * @param value value
     */
    public void put(String key, Object value) {
        map.put(key, value);
    }

    /**
     * Stores properties in the map (same as put)
     * @param key key
     * @param value value
     */
    protected void setValue(String key, Object value) {
        put(key, value);
    }

    protected String getValue(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    protected int getValue(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    protected long getValue(String key, long defaultValue) {
        return getLong(key, defaultValue);
    }

    protected boolean getValue(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    protected String[] getValue(String key, String[] defaultValue) {
        return getStringArray(key, defaultValue);
    }

    protected List<Integer> getValue(String key, List<Integer> defaultValues) {
        return getIntegerList(key, defaultValues);
    }

    /**
     * function to get String by key
     * @param key key
     * @return returns the value corresponding to the key
     */
    public String getString(String key, String defaultValue) {
        // This getter and the typed getters below return the default when the key is absent, its
        // value is null, or it holds another type. The ClassCastException is swallowed.
        Object obj = map.get(key);
        if (obj != null) {
            try {
                return (String) obj;
            } catch (Exception e) {
                //fall through
            }
        }
        return defaultValue;
    }

    /**
     * function to get integer by key
     * @param key key
     * @return returns the value corresponding to the key
     */
    public int getInt(String key, int defaultValue) {
        Object obj = map.get(key);
        if (obj != null) {
            try {
                // There is no numeric widening, so a stored Long returns the default here.
                return (Integer) obj;
            } catch (Exception e) {
                //fall through
            }
        }
        return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        Object obj = map.get(key);
        if (obj != null) {
            try {
                // A stored Integer is not a Long, so it returns the default.
                return (Long) obj;
            } catch (Exception e) {
                // fall through
            }
        }
        return defaultValue;
    }

    /**
     * function to get double by key
     * @param key key
     * @return returns the value corresponding to the key
     */
    protected double getDouble(String key, double defaultValue) {
        Object obj = map.get(key);
        if (obj != null) {
            try {
                return (Double) obj;
            } catch (Exception e) {
                // fall through
            }
        }
        return defaultValue;
    }

    /**
     * function to get boolean by key
     * @param key key
     * @return returns the value corresponding to the key
     */
    protected boolean getBoolean(String key, boolean defaultValue) {
        Object obj = map.get(key);
        if (obj != null) {
            try {
                return (Boolean) obj;
            } catch (Exception e) {
                //fall through
            }
        }
        return defaultValue;
    }

    /**
     * function to get String array by key
     * @param key key
     * @return returns the value corresponding to the key
     */
    protected String[] getStringArray(String key, String[] defaultValue) {
        Object obj = map.get(key);
        if (obj != null) {
            try {
                return (String[]) obj;
            } catch (Exception e) {
                // fall through
            }
        }
        return defaultValue;
    }

    /**
     * function to get Integer List by key
     * @param key key
     * @return returns the value corresponding to the key
     */
    protected List<Integer> getIntegerList(String key, List<Integer> defaultValues) {
        Object obj = map.get(key);
        if (obj != null) {
            try {
                // The cast is unchecked: any List passes, and wrong element types fail later at
                // the caller.
                return (List<Integer>) obj;
            } catch (Exception e) {
                //fall through
            }
        }
        return defaultValues;
    }

    /**
     * function to duplicate the properties (same as copy)
     */
    public PropertyBag duplicate() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * function to copy
     */
    public PropertyBag copy() throws CloneNotSupportedException {
        try {
            // Works because PropertyBag implements Cloneable. The copy gets a new map, but arrays
            // and lists inside are shared with the original.
            PropertyBag copy = (PropertyBag) super.clone();
            copy.map = new HashMap<String, Object>(map);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(); // should never happen
        }
    }
}
