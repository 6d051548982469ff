package storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A list of items kept as JSON in SharedPreferences, so that what waits to be sent outlives the process. */
public class JsonListStore<T> {
    private static final String PREFS = "teragence_queues";

    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
    private final SharedPreferences prefs;
    private final String key;
    private final Class<T[]> type;

    public JsonListStore(Context context, String key, Class<T[]> type) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.key = key;
        this.type = type;
    }

    public synchronized void addAll(T[] items) {
        List<T> all = new ArrayList<>(Arrays.asList(read()));
        all.addAll(Arrays.asList(items));
        prefs.edit().putString(key, gson.toJson(all.toArray(newArray(all.size())))).commit();
    }

    public synchronized T[] takeAll() {
        T[] items = read();
        prefs.edit().remove(key).commit();
        return items;
    }

    private T[] read() {
        String json = prefs.getString(key, null);
        return json == null ? newArray(0) : gson.fromJson(json, type);
    }

    @SuppressWarnings("unchecked")
    private T[] newArray(int size) {
        return (T[]) Array.newInstance(type.getComponentType(), size);
    }
}
