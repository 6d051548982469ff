package com.tm.consent.grouping;

import com.tm.json.JsonWritable;

/**
 * Base interface that is used to identify some sort of entry.
 */
public interface Key extends JsonWritable {

}
