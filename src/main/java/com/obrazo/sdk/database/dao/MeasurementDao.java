package com.obrazo.sdk.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.obrazo.sdk.database.MetricsRecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes MetricsRecord rows, a column per public field.
 */
public class MeasurementDao {

  public static final String TABLE = "metrics";

  private final SQLiteOpenHelper helper;

  public MeasurementDao(SQLiteOpenHelper helper) {
    this.helper = helper;
  }

  public List<MetricsRecord> getAll() throws IllegalAccessException {
    List<MetricsRecord> records = new ArrayList<>();
    try (Cursor cursor = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, "id")) {
      while (cursor.moveToNext()) {
        MetricsRecord record = new MetricsRecord();
        for (Field field : MetricsRecord.class.getFields()) {
          field.setLong(record, cursor.getLong(cursor.getColumnIndexOrThrow(field.getName())));
        }
        records.add(record);
      }
    }
    return records;
  }

  public void insert(MetricsRecord record) throws IllegalAccessException {
    ContentValues values = new ContentValues();
    for (Field field : MetricsRecord.class.getFields()) {
      values.put(field.getName(), field.getLong(record));
    }
    helper.getWritableDatabase().insert(TABLE, null, values);
  }

  public void deleteAll() {
    helper.getWritableDatabase().delete(TABLE, null, null);
  }
}
