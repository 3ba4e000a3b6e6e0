/*
 * Keeps byte-array records in SQLite, one table per store, all in the database of a shared static
 * RecordStoreDbHelper. openRecordStore caches stores in openStores under the activity's class name
 * plus the store name and counts opens, creating the table, its RecordStoreStatus row and its
 * change triggers on first use. Each operation checks the open count, and the last
 * closeRecordStore removes the entry and closes the database once no store remains. Checked
 * RecordStoreExceptions are thrown unchecked through sneakyThrow where the interface declares
 * none.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import java.util.Enumeration;
import java.util.HashMap;

public final class SqliteRecordStore implements RecordStore, RecordEncoder
{
  /**
   * Created on first need with the activity and its class name, and closed and cleared by
   * closeDatabaseIfUnused once openStores is empty.
   */
  private static RecordStoreDbHelper dbHelper = null;
  /**
   * Key to store; its lock also guards dbHelper.
   */
  private static HashMap openStores = new HashMap();
  private SQLiteDatabase database;
  private String name;
  /**
   * Raised by each open and lowered by each close; the data operations refuse to run at zero or
   * below.
   */
  private int openCount = 0;
  private String tableName;
  private BaseActivity owner;
  private SqliteRecordStore(BaseActivity owner, String storeName, SQLiteDatabase db)
  {
    this.owner = owner;
    this.name = storeName;
    this.tableName = this.name;
    this.database = db;
    // The new store counts as opened once.
    ++this.openCount;
  }

  /**
   * Returns the cached store for this activity and name, or builds one. When the table cannot be
   * counted, it creates the table, its status row and its triggers. A cached store is returned
   * with its open count raised, so each open needs its own close. Failures are thrown unchecked as
   * RecordStoreException.
   */
  public static SqliteRecordStore openRecordStore(BaseActivity activity, String recordStoreName)
  {
    SqliteRecordStore store;
    String result;
    String className = activity.getLocalClassName();

    // crop off inner class part
    int dollar = className.indexOf("$");
    if (dollar != -1)
    {
      className = className.substring(0, dollar);
    }

    // E.g. activity class "Main$Inner" and store "scores" give key "Mainscores".
    String key = className + recordStoreName;
    SQLiteDatabase db;
    // Lookup, creation and caching happen under one lock, so two callers cannot both create the
    // store for one key.
    synchronized (openStores)
    {
      store = (SqliteRecordStore) openStores.get(key);
      if (store != null)
      {
        synchronized (store)
        {
          // A cached store is shared; each caller owes one closeRecordStore.
          ++store.openCount;
        }
        return store;
      }

      try
      {
        String full = activity.getLocalClassName();
        int dollars = full.indexOf("$");
        if (dollars != -1)
        {
          full = full.substring(0, dollars);
        }
        synchronized (openStores)
        {
          if (dbHelper == null)
          {
            dbHelper = new RecordStoreDbHelper(activity, full);
          }
        }
        db = dbHelper.getWritableDatabase();
        store = new SqliteRecordStore(activity, recordStoreName, db);
        try
        {
          // The count is only a probe: if the query fails, the table is taken as missing and
          // created below.
          result = store.querySingleString("SELECT COUNT(*) FROM \"" + store.tableName + "\"");
          if (result != null)
          {
            Integer.parseInt(result);
          }
        }
        catch (Exception ex)
        {
          // Table is missing: create it with its status row and triggers
          String createTable = "CREATE TABLE \"" + recordStoreName + "\" (ID INTEGER PRIMARY KEY AUTOINCREMENT,DATA TEXT);";
          db.execSQL(createTable);
          try
          {
            // Clears any status row left under this name so the insert below leaves exactly one; a
            // failure here is ignored.
            String drop = "DELETE FROM RecordStoreStatus WHERE RSNAME = \"" + recordStoreName + "\";";
            db.execSQL(drop);
          }
          catch (Exception dbe)
          {
          }
          // Version starts at 1; LASTMODIFIED is Unix time in seconds.
          String createInfo = "INSERT INTO RecordStoreStatus (RSNAME,VERSION,LASTMODIFIED) values (\"" + recordStoreName + "\",1,strftime('%s','now'));";
          db.execSQL(createInfo);
          String[] triggers =
          {
            "INSERT", "DELETE", "UPDATE"
          };
          int i = 0;
          while (i < triggers.length)
          {
            String trigger = triggers[i++];
            // E.g. store "scores" gets trigger "scoresUPDATE", which after each update bumps its
            // status row's VERSION and LASTMODIFIED.
            String trigSql = "CREATE TRIGGER \"" + recordStoreName + trigger + "\" AFTER " + trigger + " ON \"" + recordStoreName + "\" BEGIN UPDATE RecordStoreStatus SET VERSION = VERSION+1, LASTMODIFIED=strftime('%s','now') WHERE RSNAME = \"" + recordStoreName + "\";" + "END;";
            db.execSQL(trigSql);
          }
        }
        // Cached only after the table is ready; a failure above leaves no entry.
        openStores.put(key, store);
      }
      catch (Exception ex)
      {
        // Any failure becomes a RecordStoreException, thrown without a throws clause.
        throw sneakyThrow(toRecordStoreException(ex));
      }
      return store;
    }
  }

// ------------------------------------------------------------------------------------------------------

  private static RecordStoreException toRecordStoreException(Throwable ex)
  {
    // Unwraps WrappedRecordException; a RecordStoreException cause passes through, a full disk
    // keeps the cause's text, anything else uses the outer exception's text.
    Throwable cause = ex;
    if (ex instanceof WrappedRecordException)
    {
      cause = ((WrappedRecordException)ex).getCause();
    }
    if (cause instanceof RecordStoreException)
    {
      return (RecordStoreException)cause;
    }
    else if (cause instanceof SQLiteFullException)
    {
      return new RecordStoreException(cause.toString());
    }
    else
    {
      return new RecordStoreException(ex.toString());
    }
  }

  /**
   * Runs a query under this store's lock and returns column 0 of its first row as a string; any
   * failure is thrown as RecordStoreNotOpenException.
   */
  private String querySingleString(String query, String... args)
  {
    String result;
    Cursor cursor = null;
    synchronized (this)
    {
      if (openCount <= 0)
      {
        throw sneakyThrow(new RecordStoreNotOpenException(name + " is not open"));
      }
      try
      {
        cursor = database.rawQuery(query, args);
        // Aggregates always give one row; a NULL value, as MAX over no rows, comes back as null.
        cursor.moveToFirst();
        result = cursor.getString(0);
      }
      catch (Exception ex)
      {
        throw sneakyThrow(new RecordStoreNotOpenException(ex.getMessage()));
      }
      finally
      {
        if (cursor != null)
        {
          cursor.close();
        }
      }
    }
    return result;
  }

  /**
   * Reads every name from RecordStoreStatus; returns null if any step throws, and closes the
   * database afterwards when no store is open.
   */
  public static String[] listRecordStoreNames(BaseActivity activity)
  {
    SQLiteDatabase db;
    String full;
    int dollars;
    Cursor result = null;
    String[] names = null;
    try
    {
      full = activity.getLocalClassName();
      dollars = full.indexOf("$");
      if (dollars != -1)
      {
        full = full.substring(0, dollars);
      }
      synchronized (openStores)
      {
        if (dbHelper == null)
        {
          dbHelper = new RecordStoreDbHelper(activity, full);
        }
      }
      db = dbHelper.getWritableDatabase();
      result = db.rawQuery("SELECT RSNAME FROM RecordStoreStatus", new String[0]);
      int size = result.getCount();
      names = new String[size];
      for (int i = 0; i < size; ++i)
      {
        result.moveToNext();
        names[i] = result.getString(0);
      }
    }
    catch (Exception ex)
    {
    }
    finally
    {
      if (result != null)
      {
        result.close();
      }
      closeDatabaseIfUnused();
    }
    return names;
  }

  /**
   * Copies only the first len bytes when len differs, e.g. a 10-byte array with len 4 stores 4
   * bytes. Null data gives empty values, so inserts rely on the DATA null-column hack and store
   * NULL.
   */
  private static ContentValues toContentValues(byte[] data, int len)
  {
    ContentValues out = null;

    byte[] convertValue = data;
    if (data != null)
    {
      if (len != data.length)
      {
        convertValue = new byte[len];
        System.arraycopy(data, 0, convertValue, 0, len);
      }
    }
    out = new ContentValues();
    if (data != null)
    {
      out.put("DATA", convertValue);
    }
    return out;
  }

  /**
   * Refuses while the store is cached as open, then probes it, drops the table and removes its
   * status row.
   */
  public static void deleteRecordStore(BaseActivity activity,
          String recordStoreName) throws RecordStoreException
  {
    SqliteRecordStore test;
    SQLiteDatabase db;
    StringBuilder sb = new StringBuilder();
    String cn = activity.getLocalClassName();
    int dollar = cn.indexOf("$");
    if (dollar != -1)
    {
      cn = cn.substring(0, dollar);
    }
    sb.append(cn);
    sb.append(recordStoreName);
    String key = sb.toString();
    synchronized (openStores)
    {
      test = (SqliteRecordStore) openStores.get(key);
      if (test != null)
      {
        synchronized (test)
        {
          if (test.openCount != 0)
          {
            throw new RecordStoreException("RecordStore still open");
          }
        }
      }
      String full = activity.getLocalClassName();
      int dollars = full.indexOf("$");
      if (dollars != -1)
      {
        full = full.substring(0, dollars);
      }
      synchronized (openStores)
      {
        if (dbHelper == null)
        {
          dbHelper = new RecordStoreDbHelper(activity, full);
        }
      }
      db = dbHelper.getWritableDatabase();
      try
      {
        try
        {
          // A throwaway store, open once by construction, so the probe query passes its open
          // check; it is not cached.
          test = new SqliteRecordStore(activity, recordStoreName, db);
          String result = test.querySingleString("SELECT COUNT(*) FROM \"" + test.tableName + "\"");
          if (result != null)
          {
            Integer.parseInt(result);
          }
          // it exists, so delete it
          db.execSQL("DROP TABLE \"" + recordStoreName + "\"");
          db.delete("RecordStoreStatus", "RSNAME = ?", new String[] { recordStoreName });
        }
        catch (Exception ex)
        {
          // A failed probe or drop is reported as not found.
          throw new RecordStoreNotFoundException(recordStoreName);
        }
        try
        {
          // Reclaims the file space freed by the drop; a failure is ignored.
          db.execSQL("VACUUM");

        }
        catch (Exception ex)
        {
        }
      }
      finally
      {
        closeDatabaseIfUnused();
      }
    }
  }

  /**
   * Only with no store cached is the shared helper closed and cleared, so the next open builds a
   * new one.
   */
  private static void closeDatabaseIfUnused()
  {
    synchronized (openStores)
    {
      if (openStores.size() == 0)
      {
        dbHelper.close();
        dbHelper = null;
      }
    }
  }

  @Override
  public final int addRecord(byte[] data, int len)
  {
    int id = 0;
    ContentValues values = toContentValues(data, len);
    synchronized (this)
    {
      if (openCount <= 0)
      {
        throw sneakyThrow(new RecordStoreNotOpenException(name + " is not open"));
      }
      try
      {
        // insertOrThrow returns the new row id, which is the ID column since it is INTEGER PRIMARY
        // KEY.
        id = (int) database.insertOrThrow("\"" + tableName + "\"", "DATA", values);
      }
      catch (Exception ex)
      {
        throw sneakyThrow(toRecordStoreException(ex));
      }
    }
    return id;
  }

  @Override
  public final RecordEnumeration enumerateRecords(RecordComparator comparator)
  {
    RecordEnumeration results;
    synchronized (this)
    {
      if (openCount <= 0)
      {
        throw sneakyThrow(new RecordStoreNotOpenException(name + " is not open"));
      }
      results = null;
      Cursor cursor = null;
      try
      {
        // The returned enumeration owns the cursor and closes it when hasNext runs out.
        cursor = this.database.rawQuery("SELECT ID FROM \"" + this.tableName + "\"", new String[0]);
        // Forces the query to run now, so its errors land in the catch below.
        cursor.getCount();
        results = new CursorRecordEnumeration(cursor);
        if (comparator != null)
        {
          // With a comparator, ids are sorted by ChainedRecordStore.sortedElements and handed back as a
          // plain enumeration.
          Enumeration enums = ChainedRecordStore.sortedElements(
                  this, new FilteredRecordEnumeration(results, 0), comparator);
          results = new EnumerationRecordEnumeration(enums);
        }
      }
      catch (Exception ex)
      {
        // On failure the cursor is closed here because no enumeration took it.
        if (cursor != null)
        {
          cursor.close();
        }
        throw sneakyThrow(new RecordStoreNotOpenException(ex.getMessage()));
      }
    }
    return results;
  }

  @Override
  public final void closeRecordStore()
  {
    // The map's lock is taken before the store's, in the order openRecordStore and
    // deleteRecordStore take them.
    synchronized (openStores)
    {
      synchronized (this)
      {
        // Closing more times than opened throws RecordStoreNotOpenException.
        if (openCount == 0)
        {
          throw sneakyThrow(new RecordStoreNotOpenException(name + " is not open"));
        }
        // The last close removes the cache entry and may close the shared database.
        if (--openCount == 0)
        {
          BaseActivity activity = owner;
          String recordStoreName = name;
          StringBuilder sb = new StringBuilder();
          String cn = activity.getLocalClassName();
          int dollar = cn.indexOf("$");
          if (dollar != -1)
          {
            cn = cn.substring(0, dollar);
          }
          sb.append(cn);
          sb.append(recordStoreName);
          String key = sb.toString();
          synchronized (openStores)
          {
            openStores.remove(key);
            closeDatabaseIfUnused();
            // A null helper means closeDatabaseIfUnused just closed it, so this store's handle is
            // closed too; errors are ignored.
            if (dbHelper == null)
            {
              try
              {
                if (this.database.isOpen())
                {
                  this.database.close();
                }
              }
              catch (Exception ex)
              {
              }
            }
          }
        }
      }
    }
  }

  @Override
  public final void setRecord(int recordId, byte[] newData, int newLen) throws RecordStoreException
  {
    int affected;
    ContentValues values = toContentValues(newData, newLen);
    synchronized (this)
    {
      if (openCount <= 0)
      {
        throw new RecordStoreNotOpenException(name + " is not open");
      }
      try
      {
        affected = database.update("\"" + tableName + "\"", values, "ID = ?", new String[]
                {
                  "" + recordId
                });
        // Exactly one row must change; zero means no record has this id.
        if (affected != 1)
        {
          throw new InvalidRecordException("" + recordId);
        }
      }
      catch (Exception ex)
      {
        // This method declares RecordStoreException, so it throws directly instead of through
        // sneakyThrow.
        throw toRecordStoreException(ex);
      }
    }
  }

  @Override
  public final byte[] getRecord(int recordId)
  {
    byte[] result = null;
    synchronized (this)
    {
      if (openCount <= 0)
      {
        throw sneakyThrow(new RecordStoreNotOpenException(name + " is not open"));
      }
      Cursor cursor = null;
      try
      {
        cursor = this.database.rawQuery("SELECT DATA FROM \"" + this.tableName + "\" WHERE ID = ?",
                                        new String[]
                                        {
                                          "" + recordId
                                        });
        // No row throws InvalidRecordException; a row whose DATA is NULL returns null.
        if (cursor.moveToFirst())
        {
          if (!cursor.isNull(0))
          {
            result = cursor.getBlob(0);
          }
        }
        else
        {
          throw new InvalidRecordException(recordId + " missing");
        }
      }
      catch (Exception ex)
      {
        throw sneakyThrow(toRecordStoreException(ex));
      }
      finally
      {
        if (cursor != null)
        {
          cursor.close();
        }
      }
    }
    return result;
  }

  @Override
  public final byte[] getRecord(RecordId recordId)
  {
    return getRecord(recordId.getValue());
  }

  @Override
  public final int getNextRecordId()
  {
    int result;
    synchronized (this)
    {
      // The table's AUTOINCREMENT sequence + 1, the id the next insert takes, or 1 when nothing
      // was ever inserted; e.g. ids 1, 2 and 3 with 3 deleted give 4.
      String record = querySingleString("SELECT MAX(seq) FROM sqlite_sequence WHERE name = ?", tableName);
      if (record == null)
      {
        // No sequence row yet gives 0, so the result below is 1.
        result = 0;
      }
      else
      {
        result = Integer.parseInt(record);
      }
      result++;
    }
    return result;
  }

  @Override
  public final void deleteRecord(int recordId) throws RecordStoreException
  {
    int affected;
    synchronized (this)
    {
      if (openCount <= 0)
      {
        throw new RecordStoreNotOpenException(name + " is not open");
      }
      try
      {
        String cmd = "ID = ?";
        affected = database.delete("\"" + tableName + "\"", cmd, new String[]
                {
                  "" + recordId
                });
        // No deleted row means the id was absent.
        if (affected == 0)
        {
          throw new InvalidRecordException("can not delete " + recordId);
        }
      }
      catch (Exception ex)
      {
        throw toRecordStoreException(ex);
      }
    }
  }

  @Override
  public final int getNumRecords()
  {
    // Goes through querySingleString, which performs the open check.
    String record = querySingleString("SELECT COUNT(*) FROM \"" + tableName + "\"");
    if (record == null)
    {
      return 0;
    }
    return Integer.parseInt(record);
  }

  @Override
  public final int getRecordSize(int recordId)
  {
    // Reads the whole record to measure it; NULL data counts as 0 bytes.
    byte[] bytes = getRecord(recordId);
    if (bytes == null)
    {
      return 0;
    }
    return bytes.length;
  }

  // Throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The return type lets callers write throw sneakyThrow(...); the cast to T is unchecked, so
    // the original exception leaves as is.
    throw (T) thrown;
  }
}
