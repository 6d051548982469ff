/*
 * Counts exceptions by the place where they pass through the app's own code, and turns those
 * counts into a JSON report. collect walks the stack trace to the first frame whose class name
 * contains either prefix. It builds a location key from that frame and keeps one counter and one
 * last-seen time per key. appendTo writes every entry through writeJson and then empties the map,
 * so each report covers only what was collected since the previous one. appendTo and the put in
 * collect both synchronize on the static lock.
 */
package com.tm.monitoring;

import android.util.Base64;

import com.tm.consent.Logger;
import com.tm.json.JsonBuilder;
import com.tm.json.JsonWritable;
import com.tm.location.SystemInfo;

import java.util.AbstractMap.SimpleEntry;
import java.util.HashMap;
import java.util.Map.Entry;

/**
 * For collecting exceptions.
 *
 */
public final class ExceptionCollector implements JsonWritable
{
	private static final String[] prefixes;

	static
	{
		prefixes = new String[] {"com.tm.", "com.vodafone.netperform."};
	}

	private final HashMap<String, Entry<String, ExceptionEntry>> entries;
	private static final Object lock = new Object();
	private boolean isObfuscated;

	ExceptionCollector()
	{
		super();
		entries = new HashMap<String, Entry<String, ExceptionEntry>>(10);
		isObfuscated = !(getClass().getSimpleName().equals("TMErrors"));
	}

	public void collect(Exception e)
	{
		try
		{
			int mSize = entries.size();

			StackTraceElement[] elements = e.getStackTrace();

			if (elements == null)
			{
				return;
			}

			for (StackTraceElement element : elements)
			{
				String className = element.getClassName();

				if (className == null)
				{
					continue;
				}

				if (isAppClass(className))
				{
					// Example key: "Foo.java#com.tm.a.Foo#run#java.io.IOException#42". A null file
					// name becomes the text "null" through string concatenation.
					String key = element.getFileName() + "#" + className + "#"
						+ element.getMethodName() + "#" + e.getClass().getName() + "#"
						+ element.getLineNumber();
					String value = e.toString();
					Entry<String, ExceptionEntry> entry = entries.get(key);
					ExceptionEntry entryValue;

					if (entry != null)
					{
						entryValue = entry.getValue();
					}
					else
					{
						entryValue = new ExceptionEntry();
					}

					// mSize is read before the loop. Once ten keys are stored, every later
					// exception is dropped, including repeats of a key that is already stored.
					if (mSize >= 10)
					{
						break;
					}

					entryValue.increment();

					if (entry != null)
					{
						entry.setValue(entryValue);
					}
					else
					{
						// The message is fixed at the first occurrence; later hits on the same key
						// only bump the counter and the time.
						entry = new SimpleEntry<String, ExceptionEntry>(value, entryValue);
					}

					synchronized (lock)
					{
						entries.put(key, entry);
					}

					break;
				}
			}
		}
		catch (Throwable error)
		{
			collect(new Exception("Could not collect exception: " + error.getMessage()));
			Logger.error("TMErrors", new Exception(error), "Could not collect error: ");
		}
	}

	private boolean isAppClass(String className)
	{
		for (String prefix : prefixes)
		{
			if (className.contains(prefix))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Appends the exception JSON to the StringBuilder in case there are exceptions to report.
	 *
	 * @param sb - StringBuilder to append to
	 */
	public void appendTo(StringBuilder sb)
	{
		synchronized (lock)
		{
			if (entries.size() > 0)
			{
				JsonBuilder json = new JsonBuilder();

				writeJson(json);

				String jsonKey = isObfuscated ? "exception_obfuscated" : "exception";

				JsonBuilder topJson = new JsonBuilder();

				topJson.putJsonObject(jsonKey, json);

				sb.append(topJson.toString());

				entries.clear();
			}
		}
	}

	@Override
	public void writeJson(JsonBuilder message)
	{
		message.putInt("v", 4);

		for (Entry<String, Entry<String, ExceptionEntry>> entry : entries.entrySet())
		{
			JsonBuilder json = new JsonBuilder();
			// NO_WRAP keeps each Base64 value on one line; the bytes come from the platform
			// default charset.
			json.putString("loc", Base64.encodeToString(entry.getKey().getBytes(), Base64.NO_WRAP));
			Entry<String, ExceptionEntry> mEntry = entry.getValue();
			json.putString("msg", Base64.encodeToString(mEntry.getKey().getBytes(), Base64.NO_WRAP));
			mEntry.getValue().writeJson(json);
			message.putJsonObject("e", json);
		}
	}

	private class ExceptionEntry implements JsonWritable
	{
		int count = 0;
		long lastTime = SystemInfo.getCurrentTime();

		public void increment()
		{
			++count;
			lastTime = SystemInfo.getCurrentTime();
		}

		@Override
		public void writeJson(JsonBuilder message)
		{
			message.putInt("cnt", count).putEncodedLong("dt", lastTime);
		}
	}
}
