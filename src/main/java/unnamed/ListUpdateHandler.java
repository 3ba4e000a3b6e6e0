/*
 * Applies queued edits to choice lists and layout requests on the thread that owns this handler.
 * Message 1 carries an operation code in arg1, an index in arg2 and an array holding the element
 * and its adapter; message 2 carries a view group to lay out again.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import java.util.Vector;

public final class ListUpdateHandler extends Handler {

    @Override
    public final void handleMessage(Message m) {
        switch (m.what) {
            case 1:
                int operation = m.arg1;
                int index = m.arg2;

                Object[] args = (Object[]) m.obj;

                ListElement element = (ListElement) args[0];
                ChoiceAdapter adapter = (ChoiceAdapter) args[1];

                Vector<ListElement> entries = adapter.getEntries();


                // 1000 appends, 1001 inserts at the index, 1002 replaces at the index, and 1003
                // removes at it.
                switch (operation) {
                    case 1000:
                        entries.add(element);
                        break;
                    case 1001:
                        entries.insertElementAt(element, index);
                        break;
                    case 1002:
                        entries.setElementAt(element, index);
                        break;
                    case 1003:
                        // a negative index clears the whole list
                        if (index < 0) {
                            entries.clear();
                        } else {
                            entries.removeElementAt(index);
                        }
                        break;

                }
                // Runs after every message 1, even for an unknown operation code, so the list view
                // redraws from the entries.
                adapter.notifyDataSetChanged();

                break;
            case 2:
                ViewGroup view = (ViewGroup) m.obj;
                view.requestLayout();
                break;
        }
    }
}
