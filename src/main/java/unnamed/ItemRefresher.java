/*
 * Runnable posted to a view's queue so an item's pending refresh runs on the GUI thread.
 */
package unnamed;

final class ItemRefresher implements Runnable {
    private FormItem item;
    
    ItemRefresher(FormItem itemArg) {
        item = itemArg; 
    }
    
    @Override
    public final void run() {
        item.refreshView();
    }
}
