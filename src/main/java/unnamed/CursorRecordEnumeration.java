package unnamed;

import android.database.Cursor;

/**
 * hasNext advances the cursor, so call it exactly once before each nextRecordId. The cursor is
 * closed when hasNext reaches its end, or else in finalize.
 */
final class CursorRecordEnumeration  implements RecordEnumeration
{
  private Cursor cursor;
  public CursorRecordEnumeration(Cursor cursor)
  {
    this.cursor = cursor;
  }
  @Override
  public final boolean hasNext()
  {
    if(cursor != null && cursor.moveToNext())
    {
      return true;
    }
    finalize();
    return false;
  }
  @Override
  public final int nextRecordId() throws InvalidRecordException 
  {
    try
    {
      return cursor.getInt(0);
    }
    catch(Exception ex)
    {
      throw new InvalidRecordException(ex.getMessage());
    }
  }
  @Override
  public final void finalize()
  {
    if(cursor != null)
    {
      cursor.close();
      cursor = null;
    }
  }
}
