/*
 * SQLiteOpenHelper for the one database shared by all record stores: the framework calls onCreate
 * the first time the named file is opened, and that makes the status table keyed by store name,
 * holding a version and a last-modified number per store.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that holds every record store. It creates only the RecordStoreStatus table;
 * each store's own table and triggers are made by SqliteRecordStore.
 */
public final class RecordStoreDbHelper extends SQLiteOpenHelper
{
  /**
   * Passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade on databases created
   * at the older version.
   */
  private static final int DATABASE_VERSION = 1;

  public RecordStoreDbHelper(Context context, String dbName)
  {
    super(context, dbName, null, DATABASE_VERSION);
  }

  @Override
  public final void onCreate(SQLiteDatabase db)
  {
    db.execSQL("CREATE TABLE RecordStoreStatus (RSNAME TEXT PRIMARY KEY, VERSION INTEGER, LASTMODIFIED INTEGER);");
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }
}
