package unnamed;

import java.util.Enumeration;

/**
 * Adapts an Enumeration of RecordId to ids. A wrong element type or running past the end
 * becomes InvalidRecordException.
 */
final class EnumerationRecordEnumeration implements RecordEnumeration
{
  private Enumeration elements;
  public EnumerationRecordEnumeration(Enumeration elements)
  {
    this.elements = elements;
  }
  @Override
  public final boolean hasNext()
  {
    return elements.hasMoreElements();
  }
  @Override
  public final int nextRecordId() throws InvalidRecordException 
  {
    try
    {
      return ((RecordId)elements.nextElement()).getValue();
    }
    catch(Exception ex)
    {
      throw new InvalidRecordException(ex.getMessage());
    }
  }
  @Override
  public final void finalize()
  {
    elements = null;
  }
}
