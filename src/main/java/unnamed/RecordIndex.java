/*
 * Stores field layouts under numbers 0, 1, 2, … in order of addition, and get looks one up by that
 * number, giving null for numbers never added.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class RecordIndex
{
    private Hashtable indexMap;
    private Vector names;

    public final int add( String name, FormItem[] fields )
    {
        // The collections are created lazily on the first add.
        if( names == null )
        {
            names = new Vector();
            indexMap = new Hashtable();
        }

        names.addElement( name );
        int index = names.size() - 1;
        indexMap.put( new Integer( index ), fields );
        return index;
    }

    public final FormItem[] get( int index )
    {
        return (FormItem[]) indexMap.get( new Integer( index ) );
    }
}
