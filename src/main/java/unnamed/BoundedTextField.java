/*
 * An EditItem subclass built from a label, value, columns and rows.
 */
package unnamed;

public final class BoundedTextField extends EditItem {

	public BoundedTextField(String label, String val, int columns, int rows) {
		super(label, val, columns, rows);
	}
}
