/*
 * Callback that receives a command invoked on a particular form item.
 */
package unnamed;

public interface CommandListener {
    void onItemCommand(Command c, FormItem item);
}
