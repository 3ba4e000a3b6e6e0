/*
 * Callback that Form items use to report a changed value.
 */
package unnamed;

public interface ItemListener {
    void onItemChanged(FormItem item);
}
