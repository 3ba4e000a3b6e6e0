/*
 * Holds one RecordStoreAccess in a public static field for shared use.
 */
package unnamed;

public final class StorageHolder {
  public static RecordStoreAccess storage; 
}
