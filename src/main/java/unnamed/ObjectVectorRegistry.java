/*
 * A static map from a Displayable's hashCode to a Vector of objects kept for that screen. create
 * replaces any earlier list under the same hash, find returns null when there is none, and remove
 * drops the entry. Keys are hash codes, so displayables with equal hashes share one slot.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ObjectVectorRegistry extends Vector
{
    private static Hashtable registry = new Hashtable();

    public static ObjectVectorRegistry find( Displayable displayable )
    {
        Integer key = new Integer( displayable.hashCode() );
        return (ObjectVectorRegistry) registry.get( key );
    }

    public static ObjectVectorRegistry create( Displayable displayable )
    {
        Integer key = new Integer( displayable.hashCode() );
        ObjectVectorRegistry list = new ObjectVectorRegistry();
        registry.put( key, list );
        return list;
    }

    public static void remove( Displayable displayable )
    {
        Integer key = new Integer( displayable.hashCode() );
        registry.remove( key );
    }
}
