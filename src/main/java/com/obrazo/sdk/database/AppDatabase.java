package com.obrazo.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obrazo.sdk.database.dao.MeasurementDao;

import java.lang.reflect.Field;

/**
 * The SDK's database: one table whose columns are MetricsRecord's fields. Opened once with a context, then shared.
 */
public class AppDatabase extends SQLiteOpenHelper {

  private static volatile AppDatabase database;

  private final MeasurementDao metricsDao = new MeasurementDao(this);

  private AppDatabase(Context context) {
    super(context, "obrazo.db", null, 1);
  }

  public static AppDatabase getDatabase() {
    return database;
  }

  public static synchronized AppDatabase getDatabase(Context context) {
    if (database == null) {
      database = new AppDatabase(context.getApplicationContext());
    }
    return database;
  }

  public MeasurementDao metricsDao() {
    return metricsDao;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    StringBuilder sql = new StringBuilder("CREATE TABLE " + MeasurementDao.TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
    for (Field field : MetricsRecord.class.getFields()) {
      sql.append(", ").append(field.getName()).append(" INTEGER NOT NULL DEFAULT 0");
    }
    db.execSQL(sql.append(')').toString());
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS " + MeasurementDao.TABLE);
    onCreate(db);
  }
}
