/*
 * On a click, asks the text item's menu peer for its selected command and dispatches it with the
 * form item; with none selected nothing happens.
 */
package unnamed;

import android.view.View;
import android.view.View.OnClickListener;

final class TextClickListener implements OnClickListener {

    private FormItem item;
    private TextItem owner;

    TextClickListener(TextItem owner, FormItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        OptionsMenuManager peer = owner.getPeer();

        Command command = peer.getSelected();
        if (command != null) {
            peer.dispatch(command, item);
        }
    }
}
