/*
 * Drives a stack of screens for one LicenceManager host and lets a calling thread block until the
 * user picks a command. prepareDisplay turns mixed content into a Form, setCommands attaches its
 * commands and help keys, and pushDisplay shows it. The UI callbacks onCommand, onItemCommand and
 * onItemChanged store the choice and call notifyAll, while waitForCommand waits on the same
 * monitor to hand it back. runMenu and runMenuLoop resolve each chosen label through the
 * EventHandler, either opening a nested menu or asking it for the next command. restart moves the
 * help table and command cache to a fresh instance and marks this one aborted, so its waiters
 * unwind with AbortSignal.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class MenuManager implements CommandListener, ItemListener, Runnable, DisplayCommandListener {

    public static final Command okCommand = new Command("OK", 4, 1);
    public static final Command backCommand = new Command("Back", Command.BACK, 2);
    /**
     * Same label as okCommand but a distinct object: runMenu leaves its loop for this instance,
     * Back or Main, while okCommand is resolved like any other command.
     */
    public static final Command confirmCommand = new Command("OK", Command.BACK, 1);
    public static final Command cancelCommand = new Command("Cancel", Command.BACK, 2);
    public static final Command goCommand = new Command("Go", 8, 1);
    /**
     * setCommands adds it only when the screen has registered help keys; waitForCommand intercepts
     * it and shows showHelpFor instead of returning it.
     */
    private static Command helpCommand = new Command("Help", 5, 30);
    /**
     * Loading screen shared by all instances, built lazily by showLoading with four items: an
     * image or spacer, a spacer, busyGauge at index 2 and an extra item at index 3, which
     * showWaitMessage replaces in place.
     */
    private static Form mainForm;
    private static FormItem busyGauge;
    /**
     * Returned by waitForCommand when a wait ends with no pending command, and by waitForScreen
     * when the screen does not become visible within 5000 ms.
     */
    private static final Command timeoutCommand = new Command("Timeout", 4, 9);
    /**
     * Style for help headings in showHelpFor.
     */
    private static final TextStyle textFont;
    /**
     * One manager per LicenceManager host, as handed out by getInstance.
     */
    private static Hashtable instances;
    private LicenceManager displayHost;
    private EventHandler menuHandler;
    private Thread worker;
    /**
     * Set by restart and by runMenu on AbortSignal; once true, waitForCommand throws AbortSignal
     * and screens are no longer shown through displayBridge.
     */
    private boolean aborted;
    /**
     * Screen that delivered pendingCommand; cleared when a wait for another screen starts.
     */
    private Displayable currentDisplay;
    /**
     * Item that delivered the last item command; waitForCommand accepts its command whatever
     * screen is being waited on, and findMenuItem and runMenu copy it into MenuEntry.owner.
     */
    private FormItem commandItem;
    /**
     * Item changed since the last wait; waitForCommand turns it into an ItemStateChangeEvent and
     * clears it, and onItemChanged ignores further changes until then.
     */
    private FormItem changedItem;
    private Command pendingCommand;
    /**
     * Screens pushed by pushDisplay; popDisplay falls back to whatever is left on top.
     */
    private Stack displayStack;
    private RecordStoreAccess displayBridge;
    /**
     * Help title and text per key; restart hands the same table to the new instance.
     */
    private HelpTextTable helpTexts;
    /**
     * Last Command[] applied to each screen, keyed by the screen's hashCode, so setCommands can
     * skip unchanged sets; releaseDisplay drops the entry when flag 0x400 is set.
     */
    private Hashtable commandCache;

    static {

        textFont = TextStyle.create(64, 3, 0);
        new TextItem(null, "");
        instances = new Hashtable();
    }
    /**
     * Fetches the platform bridge from the host and applies the theme and colours once per
     * instance; callers go through getInstance.
     */
    private MenuManager(LicenceManager host) {

        aborted = false;
        commandCache = new Hashtable();
        displayStack = new Stack();
        displayHost = host;
        helpTexts = new HelpTextTable();
        displayBridge = displayHost.getPlatform();
        displayBridge.applyTheme();
        ColorScheme.initColors();
    }
    /**
     * Returns the cached manager for host, creating and storing one on first use; restart removes
     * the entry so the next call builds a new one.
     */
    public static MenuManager getInstance(LicenceManager host) {

        MenuManager manager = (MenuManager) instances.get(host);
        if (manager == null) {

            manager = new MenuManager(host);
            instances.put(host, manager);
        }
        return manager;
    }
    /**
     * Builds a short description: a readable class label, then the message on a second line when
     * it is non-empty. A NullPointerException is labelled just "Exception", and a label under four
     * characters gets "Exception " in front, so a three-letter label such as "Foo" becomes
     * "Exception Foo".
     */
    public static String describeException(Throwable ex) {

        StringBuffer result = new StringBuffer();
        String classLabel;
        if (ex instanceof NullPointerException) {

            classLabel = "Exception";
        } else {

            classLabel = NameFormatter.splitCamelCase(LicenceManager.getShortName(ex.getClass()));

            if (classLabel.length() < 4)
                classLabel = "Exception " + classLabel;
        }
        result.append(classLabel);
        String message = ex.getMessage();
        if (message != null && message.length() > 0)
            result.append("\n" + message);
        return result.toString();
    }
    /**
     * Registers object as a help key of screen only when helpTexts has an entry for it and it is
     * not registered yet; showHelpFor reads these keys back in insertion order.
     */
    private void addHelpEntry(Displayable screen, Object object) {

        if (object != null && helpTexts != null && helpTexts.containsKey(object)) {

            ObjectVectorRegistry keys = ObjectVectorRegistry.find(screen);
            if (keys == null)
                keys = ObjectVectorRegistry.create(screen);
            if (!keys.contains(object))
                keys.addElement(object);
        }
    }
    /**
     * Requires the four-item mainForm built by showLoading. Removes Cancel until dismissWait adds
     * it back, labels the gauge with message or "Please wait", restores the gauge at index 2 if
     * something else was put there, and puts extra, or an empty text item, at index 3.
     */
    public static void showWaitMessage(String message, FormItem extra) {

        mainForm.removeCommand(cancelCommand);
        String displayText = message == null ? "Please wait" : message;
        busyGauge.setLabel(displayText);
        if (mainForm.getItem(2) != busyGauge)
            mainForm.replace(2, busyGauge);
        FormItem extraToShow = extra == null ? new TextItem(null, "") : extra;
        mainForm.replace(3, extraToShow);
    }
    /**
     * True while the host is locked, except for a command whose label is the same String object as
     * the "Unlock" or "No" literal; a null command, as item changes pass, is always blocked while
     * locked.
     */
    private boolean isLocked(Command command) {

        return displayHost.isLocked() && (command == null || command.getLabel() != "Unlock" && command.getLabel() != "No");
    }
    public static FormItem createAlert(String message) {

        TextItem item = new TextItem(null, message);
        item.setLayoutFlags(2819);
        return item;
    }
    /**
     * Polls every 100 ms for up to 5000 ms until screen is visible, giving timeoutCommand if it
     * never is; then waits with timeout 0, which Object.wait treats as no time limit.
     */
    private Command waitForScreen(Displayable screen) {

        long deadline = System.currentTimeMillis() + 5000L;
        while (!screen.isVisible()) {

            if (System.currentTimeMillis() < deadline)
                try {

                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            else
                return timeoutCommand;
        }
        return waitForCommand(screen, 0);
    }
    public static void dismissWait() {

        mainForm.addCommand(cancelCommand);
    }
    /**
     * Undoes what a shown screen holds: with flag 0x80 a Form is emptied from its last item down,
     * and with flag 0x400, which prepareDisplay sets for forms it built, its commandCache entry is
     * dropped.
     */
    private void releaseDisplay(int flags, Displayable screen) {

        if ((flags & 0x80) > 0 && (screen instanceof Form)) {

            Form form = (Form)screen;
            do {

                int size = form.size();
                if (size <= 0)
                    break;
                form.removeItem(size - 1);
            } while (true);
        }
        if ((flags & 0x400) > 0)
            commandCache.remove(new Integer(screen.hashCode()));
    }
    /**
     * Asks menuHandler to resolve label into a menu; the handler fills value, and an entry left
     * with a null value means no menu exists for that label.
     */
    private MenuEntry findMenuItem(String label) throws Exception {

        MenuEntry message = new MenuEntry(label);
        message.owner = commandItem;
        menuHandler.handle(message);
        if (message.value == null)
            message = null;
        return message;
    }
    /**
     * Discards the top screen and its help keys and returns the new top without showing it, or
     * null when the stack is then empty; callers show the result or fall back to showLoading.
     */
    private Displayable popDisplay() {

        Displayable top = null;
        synchronized (this) {

            if (!displayStack.empty()) {

                Displayable removed = (Displayable)displayStack.pop();
                if (removed != null)
                    ObjectVectorRegistry.remove(removed);
                if (!displayStack.empty())
                    top = (Displayable)displayStack.peek();
            }
        }
        return top;
    }
    /**
     * Turns message.value into a screen and stores it back in message.value, so a later call
     * reuses it. A Displayable is used as is, a FormItem[] becomes the form's items, and anything
     * else, single or Object[], is converted element by element. Commands and help keys are then
     * set from extra, label and text.
     */
    public final Displayable prepareDisplay(MenuEntry message) {

        String formTitle = message.key;
        Object content = message.value;
        Displayable form;
        synchronized (this) {

            if (content instanceof Displayable) {

                form = (Displayable)content;
            } else {

                FormItem items[];
                if (content instanceof FormItem[]) {

                    items = (FormItem[]) content;
                } else {

                    // A single value is wrapped so the loop below handles both cases alike.
                    Object contentArray[];
                    if (!(content instanceof Object[]))
                        contentArray = new Object[]{
                                content
                        };
                    else
                        contentArray = (Object[])content;
                    Vector itemVector = new Vector();
                    FormItem currentSection = null;
                    // layout carries the low two layout bits of the last added item that had any,
                    // starting at 1. nextIsLink is set by marker 3401 and consumed by the next
                    // String element.
                    int layout = 1;
                    boolean chainNeeded = false;
                    boolean nextIsLink = false;
                    for (int i = 0; i < contentArray.length; i++) {

                        Object element = contentArray[i];
                        FormItem previousSection;
                        // Link entry: a text item of type 1 carrying Go, whose command reaches
                        // onItemCommand.
                        if (nextIsLink && (element instanceof String)) {

                            TextItem label = new TextItem((String)element, 1);
                            label.setLayoutFlags(256);
                            label.getPeer().setListener(this);
                            label.getPeer().addCommand(goCommand);
                            previousSection = currentSection;
                            currentSection = label;
                            nextIsLink = false;
                        } else
                            if (element instanceof FormItem) {

                                previousSection = currentSection;
                                currentSection = (FormItem)element;
                            } else
                                if (element instanceof Command) {

                                    // Each Command becomes its own button item, added at once and
                                    // never merged with text; currentSection goes null, so the
                                    // step below makes the button current again and a following
                                    // string starts a new text item because the button is type 2.
                                    Command source = (Command)element;
                                    TextItem button = new TextItem(source.getLabel(), 2);
                                    button.setLayoutFlags(819);
                                    button.getPeer().addCommand(source);
                                    button.getPeer().setListener(this);
                                    itemVector.addElement(button);
                                    chainNeeded = true;
                                    previousSection = button;
                                    currentSection = null;
                                } else {

                                    if (element instanceof Integer) {

                                        int code = ((Integer) element).intValue();
                                        // marker: the next string becomes an item carrying the Go command
                                        if (code == 3401) {

                                            nextIsLink = true;
                                            element = null;
                                        } else {

                                            element = Messages.get(code);
                                            if (element == null) {

                                                // An unknown code shows as "(code)" after the
                                                // text of its group, code / 100, if any.
                                                String groupText = Messages.get(code / 100);
                                                String codeText = "(" + code + ")";
                                                element = groupText == null ? codeText : groupText + " " + codeText;
                                            }
                                        }
                                    }
                                    // When the current item is a TextItem of type 0 the text is
                                    // appended to it instead of creating a new item; for example,
                                    // if "Name: " made such an item, a following "Bob" turns it
                                    // into "Name: Bob". Setting currentSection to null keeps that
                                    // item from being added a second time.
                                    if (element != null) {

                                        String text = element.toString();
                                        if ((currentSection instanceof TextItem) && ((TextItem) currentSection).getType() == 0) {

                                            ((TextItem) currentSection).setText(((TextItem) currentSection).getText() + text);
                                            previousSection = currentSection;
                                            currentSection = null;
                                        } else {

                                            TextItem textPanel = new TextItem(null, text);
                                            previousSection = currentSection;
                                            currentSection = textPanel;
                                        }
                                    } else {

                                        previousSection = currentSection;
                                        currentSection = null;
                                    }
                                }
                        int nextLayout;
                        // New items are added here. An item with no low layout bits takes the
                        // carried layout only after a button has appeared; for example, with
                        // layout 1 it is ORed with 1. Items with their own bits pass them on. When
                        // nothing new was made, the previous item stays current so the next string
                        // can still merge into it.
                        if (currentSection != null) {

                            itemVector.addElement(currentSection);
                            nextLayout = currentSection.getLayoutFlags() & 3;
                            if (nextLayout == 0) {

                                if (chainNeeded)
                                    currentSection.setLayoutFlags(currentSection.getLayoutFlags() | layout);
                                nextLayout = layout;
                            }
                        } else {

                            currentSection = previousSection;
                            nextLayout = layout;
                        }
                        layout = nextLayout;
                    }

                    items = new FormItem[itemVector.size()];
                    for (int i = 0; i < itemVector.size(); i++)
                        items[i] = (FormItem) itemVector.elementAt(i);
                }
                // A lone text item has its layout set to 51, replacing what it had.
                if (items.length == 1 && (items[0] instanceof TextItem))
                    items[0].setLayoutFlags(51);
                form = new Form(formTitle, items);
                // Marks the form as built here, so releaseDisplay drops its command cache entry
                // afterwards.
                message.flags |= 0x400;
            }
            // Flag 0x200 routes the form's item changes to onItemChanged.
            if ((message.flags & 0x200) > 0 && (form instanceof Form))
                ((Form)form).setListener(this);
            setCommands(form, message.extra, message.label, message.text);
            message.value = form;
        }
        return form;
    }
    /**
     * Swaps in a fresh manager for the same host: it shares this one's help table and command
     * cache and takes over change notifications from the current screen. This instance is marked
     * aborted, and a worker thread running run notifies its waiters; waitForCommand then throws
     * AbortSignal at its next check.
     */
    public final MenuManager restart() {

        instances.remove(displayHost);
        MenuManager result = getInstance(displayHost);
        result.helpTexts = helpTexts;
        result.commandCache = commandCache;
        if (displayBridge.getDisplayable() != null)
            displayBridge.getDisplayable().setChangeListener(result);
        aborted = true;
        worker = new Thread(this);
        worker.start();
        return result;
    }
    /**
     * Blocks until a command for limitScreen arrives and returns it, clearing pendingCommand. A
     * null limitScreen accepts any screen, and an item command is accepted whatever the screen.
     * timeout goes to Object.wait, so 0 waits without limit. Returns an ItemStateChangeEvent when
     * an item changed, or timeoutCommand when a wait ends with nothing pending, whether from a
     * timeout or wakeUp. Throws AbortSignal when aborted or interrupted.
     */
    public final Command waitForCommand(Displayable limitScreen, int timeout) {

        Command command;
        boolean firstPass = true;
        try {
            do {

                if (aborted)
                    throw new AbortSignal();
                synchronized (this) {

                    if (firstPass) {

                        // On entry, a command left from a different screen is stale and is dropped
                        // together with its source and item, so it cannot answer this wait.
                        if (limitScreen != null && currentDisplay != limitScreen) {

                            pendingCommand = null;
                            currentDisplay = null;
                            commandItem = null;
                            changedItem = null;
                        }
                        firstPass = false;
                    }
                    if (pendingCommand != null && (limitScreen == null || limitScreen == currentDisplay || commandItem != null)) {

                        // Help is handled here without returning: the help screen is shown and the
                        // wait resumes.
                        if (helpTexts == null || pendingCommand != helpCommand)
                            break;
                        showHelpFor(currentDisplay);
                        currentDisplay = null;
                        pendingCommand = null;
                    }
                    // Waiting releases the monitor, so the UI callbacks can store a command and
                    // notify.
                    wait(timeout);
                    if (changedItem != null) {

                        command = new ItemStateChangeEvent();
                        changedItem = null;
                        return command;
                    }
                    if (pendingCommand == null)
                        return timeoutCommand;
                }
            } while (true);
            command = pendingCommand;
        } catch (InterruptedException e) {
            throw new AbortSignal();
        }
        pendingCommand = null;
        return command;
    }
    public final Command showMenu(String title, Object bodyText, Object buttons) {

        return showMenuWithDefault(title, bodyText, buttons, 0);
    }
    /**
     * Flags 6 push the screen and wait. A nonzero timeout is used as the wait timeout in
     * milliseconds, so showException's dialogs end by themselves after 60000 ms. The caller's
     * screen is restored afterwards, or the loading screen if the stack is empty.
     */
    public final Command showMenuWithDefault(String title, Object bodyText, Object buttons, int timeout) {

        MenuEntry msg = new MenuEntry(title, bodyText, buttons, (byte) 0);
        // Without explicit buttons the dialog gets OK.
        if (msg.extra == null)
            msg.extra = okCommand;
        msg.flags = 6;
        if (timeout != 0)
            msg.code = timeout;
        Command selected = execute(msg);
        Displayable next = popDisplay();
        if (next == null)
            showLoading(null);
        else
            if (!aborted)
                displayBridge.setDisplayable(next);
        return selected;
    }
    /**
     * Waits for one command on any screen and resolves it. A label that names a menu runs that
     * menu and stops. Otherwise the handler's describe gives the next command, with a String
     * wrapped as a Command, and the loop resolves that until describe returns null or the label is
     * "Back". A timeout returns at once.
     */
    public final void runMenuLoop(int timeout) throws Exception {

        synchronized (this) {

            Command first = waitForCommand(null, timeout);
            if (first == timeoutCommand)
                return;
            String nextLabel = first.getLabel();
            while (nextLabel != null) {

                MenuEntry resolved = findMenuItem(nextLabel);
                if (resolved != null) {

                    runMenu(resolved);
                    break;
                }
                String continuation;
                // describe is keyed by the current screen's label when the command came from a
                // screen, else by the command label itself.
                if (currentDisplay != null)
                    continuation = displayBridge.labelOf(currentDisplay);
                else
                    continuation = nextLabel;
                MenuEntry lookup = new MenuEntry(continuation);
                lookup.source = first;
                lookup.title = nextLabel;
                lookup.owner = commandItem;
                Object described = menuHandler.describe(lookup);
                if (described == null)
                    break;
                if (described instanceof String)
                    first = new Command((String) described, 1, 3);
                else
                    first = (Command) described;
                nextLabel = first.getLabel();
                if (nextLabel.equals("Back"))
                    break;
            }
        }
    }
    /**
     * Flag 0x10 clears the stack first. Flag 8 replaces the top, or leaves the stack alone when
     * screen is already on top. Any of 0x10, 8 or 2 pushes screen. Flag 1 alone, as showLoading
     * uses it, only shows the screen. Unless aborted, the screen is then made current.
     */
    public final void pushDisplay(int flags, Displayable screen) {

        synchronized (this) {

            boolean alreadyShowing = false;
            if ((flags & 0x10) > 0)
                displayStack.setSize(0);
            if ((flags & 8) > 0 && !displayStack.empty()) {

                if (screen == displayStack.peek())
                    alreadyShowing = true;
                else
                    popDisplay();
            }
            if (!alreadyShowing) {

                if ((flags & 0x1a) > 0)
                    synchronized (this) {

                        displayStack.push(screen);
                    }
                screen.setChangeListener(this);
            }
            if (!aborted)
                displayBridge.setDisplayable(screen);
        }
    }
    /**
     * Builds a help form from the keys registered for screen: a styled heading and a body for each
     * key found in helpTexts. With none found it falls back to the "Main Help" entry, and does
     * nothing if that is missing too. The help screen goes through execute and is then popped by
     * popAndShow.
     */
    public final void showHelpFor(Displayable screen) {

        ObjectVectorRegistry keys = ObjectVectorRegistry.find(screen);
        Vector helpItems = new Vector();
        if (keys != null)
            for (int i = 0; i < keys.size(); i++) {

                Object topic = keys.elementAt(i);
                String helpEntry[] = helpTexts.findEntry(topic);
                if (helpEntry != null) {

                    TextItem heading = new TextItem(null, helpEntry[0] + "\n");
                    heading.setLayoutFlags(256);
                    heading.setStyle(textFont);
                    helpItems.addElement(heading);
                    TextItem body = new TextItem(null, helpEntry[1] + "\n\n");
                    body.setLayoutFlags(256);
                    body.setStyle(TextStyle.getDefault());
                    helpItems.addElement(body);
                }
            }

        if (helpItems.size() == 0) {

            String fallback[] = helpTexts.findEntry("Main Help");
            if (fallback == null)
                return;
            helpItems.addElement(new TextItem(fallback[0], "\n" + fallback[1]));
        }
        FormItem items[] = new FormItem[helpItems.size()];
        helpItems.copyInto(items);
        MenuEntry msg = new MenuEntry("Help", items, backCommand);
        // A non-null text stops setCommands from registering the help form's own items and
        // commands as help keys, so help does not offer help on itself.
        msg.text = "";
        execute(msg);
        popAndShow();
    }
    /**
     * Applies a command set to displayable and refreshes its help keys. commands may be a Vector,
     * an Object[], one object or null. Each String becomes a new Command of type 1 with priority
     * index + 3, so a second entry "Save" gets priority 4, and null entries are skipped. Nothing
     * changes when the cached array holds the same Command objects in the same order; String
     * entries always count as changed, since each call makes new Commands.
     */
    public final void setCommands(Displayable displayable, Object commands, String firstText, String secondText) {

        synchronized (commandCache) {

            Integer hash = new Integer(displayable.hashCode());
            Object input[];
            if (commands instanceof Vector) {

                Vector stored = (Vector) commands;
                input = new Object[stored.size()];
                stored.copyInto(input);
            } else
                if (commands instanceof Object[])
                    input = (Object[]) commands;
                else
                    if (commands == null)
                        input = new Object[0];
                    else
                        input = (new Object[]{
                                commands
                        });
            int count = input.length;
            Command parsed[] = new Command[count];
            Vector newCommands = new Vector();
            for (int i = 0; i < count; i++)
                if (input[i] != null) {

                    Object value = input[i];
                    if (value instanceof String)
                        value = new Command((String) value, 1, i + 3);
                    parsed[i] = (Command) value;
                    newCommands.addElement(parsed[i]);
                }

            Command old[] = (Command[]) commandCache.get(hash);
            boolean changed = true;
            if (old != null && old.length == parsed.length) {

                changed = false;
                for (int i = 0; i < parsed.length; i++)
                    if (parsed[i] != old[i]) {

                        changed = true;
                        break;
                    }
            }
            if (changed) {

                // Commands kept from the old set stay attached and are not added twice; only those
                // missing from the new set are removed. Help is removed here and re-added below if
                // still needed.
                if (old != null) {

                    for (int i = 0; i < old.length; i++) {

                        Command oldCommand = old[i];
                        if (oldCommand != null) {

                            int pos = newCommands.indexOf(oldCommand);
                            if (pos == -1)
                                displayable.removeCommand(oldCommand);
                            else
                                newCommands.removeElementAt(pos);
                        }
                    }

                    displayable.removeCommand(helpCommand);
                }
                Enumeration pending = newCommands.elements();
                while (pending.hasMoreElements())
                    displayable.addCommand((Command) pending.nextElement());
                boolean needsHelp = true;
                // While the host is locked, the help keys are left as they were and Help is not
                // added. Otherwise they are rebuilt from secondText alone when given. Else they
                // come from firstText, every form item label, every choice string and every
                // command label, each kept only if helpTexts knows it.
                if (!displayHost.isLocked()) {

                    ObjectVectorRegistry registry = ObjectVectorRegistry.find(displayable);
                    if (registry != null)
                        registry.setSize(0);
                    if (secondText != null) {

                        addHelpEntry(displayable, secondText);
                        needsHelp = false;
                    }
                    if (needsHelp) {

                        if (firstText != null)
                            addHelpEntry(displayable, firstText);
                        if (displayable instanceof Form) {

                            Form form = (Form) displayable;
                            for (int i = 0; i < form.size(); i++) {

                                FormItem item = form.getItem(i);
                                addHelpEntry(displayable, item.getLabel());
                                if (item instanceof Choice) {

                                    Choice choice = (Choice) item;
                                    for (int j = 0; j < choice.size(); j++)
                                        addHelpEntry(displayable, choice.getString(j));
                                }
                            }
                        }
                        for (int i = 0; i < parsed.length; i++) {

                            Command cmd = parsed[i];
                            if (cmd != null)
                                addHelpEntry(displayable, cmd.getLabel());
                        }
                    }
                    ObjectVectorRegistry entries = ObjectVectorRegistry.find(displayable);
                    if (entries != null && entries.size() > 0)
                        displayable.addCommand(helpCommand);
                }
                commandCache.put(hash, parsed);
            }
        }
    }
    /**
     * Item change callback: while locked it shows a lock alert; otherwise it records the first
     * change and wakes waitForCommand, ignoring later changes until that wait consumes it.
     */
    @Override
    public final void onItemChanged(FormItem item) {

        if (isLocked(null)) {

            Alert dlg = new Alert("", "Screen locked.\nPress Unlock");
            dlg.setLongTimeout();
            displayBridge.setDisplayable(dlg);
        } else
            if (changedItem != null) {

                if (changedItem != item);
            } else
                synchronized (this) {

                    changedItem = item;
                    notifyAll();
                }
    }
    public final void setMenuHandler(EventHandler handler) {

        menuHandler = handler;
    }
    /**
     * Runs the menu for menuItem with callback as handler, restoring the previous handler even if
     * the menu throws.
     */
    public final void navigateTo(EventHandler callback, String menuItem) throws Exception {

        EventHandler previous = menuHandler;
        try {

            menuHandler = callback;
            MenuEntry item = findMenuItem(menuItem);
            if (item != null)
                runMenu(item);
        } finally {

            menuHandler = previous;
        }
    }
    /**
     * Shows content with OK, pushed on the stack, until a command arrives or about 2000 ms pass.
     * Then it restores the screen below or the loading screen.
     */
    public final void showMessage(Object content) {

        MenuEntry msg = new MenuEntry(null, content, okCommand, (byte) 0);
        Displayable window = prepareDisplay(msg);
        synchronized (this) {

            pushDisplay(2, window);
            waitForCommand(window, 2000);
            Displayable next = popDisplay();
            if (next == null)
                showLoading(null);
            else
                if (!aborted)
                    displayBridge.setDisplayable(next);
        }
    }
    public final void putHelp(Object key, Object helpText) {

        helpTexts.put(key, helpText);
    }
    /**
     * Builds mainForm on first use, with the logo image if the host's logo loads, else a spacer.
     * Sets the wait text and shows the form without pushing it (flag 1) unless it is already
     * current.
     */
    public final void showLoading(String text) {

        if (mainForm == null) {

            mainForm = new Form(null);
            String logoName = displayHost.getLogoPath(true);
            BitmapImage logo = LicenceManager.getImage(logoName);
            FormItem item;
            if (logo != null)
                item = new ImageItem(null, logo);
            else {

                item = new TextItem(null, "\n");

                item.setLayoutFlags(2307);
            }
            mainForm.append(item);
            mainForm.append(new TextItem(null, "\n"));
            if (busyGauge == null) {

                FormItem gauge = busyGauge = new SliderItem(null, false, -1, 2);
                gauge.setLayoutFlags(2819);
            }
            mainForm.append(busyGauge);
            mainForm.append(new TextItem(null, ""));
        }
        showWaitMessage(text, null);
        if (displayBridge.getDisplayable() != mainForm)
            pushDisplay(1, mainForm);
        Thread.yield();
    }
    /**
     * With a non-empty message, the dialog shows describeException's short text and offers Details
     * and Back; picking Details opens a second dialog with ex.toString() and the location. Without
     * a message, the full details are shown at once with Back only. The first dialog closes by
     * itself after 60000 ms.
     */
    public final void showException(String location, Throwable ex) {

        Command detailCommand = new Command("Details", 5, 1);
        String classLabel = NameFormatter.splitCamelCase(LicenceManager.getShortName(ex.getClass()));
        if (!(ex instanceof NullPointerException) && classLabel.length() < 4)
            classLabel = "Exception " + classLabel;
        StringBuffer fullDetails = new StringBuffer(ex.toString());
        if (location != null && location.length() > 0)
            fullDetails.append("\nduring " + location);
        Object allCommands;
        String dialogText;
        String message = ex.getMessage();
        if (message != null && message.length() > 0) {

            dialogText = describeException(ex);
            allCommands = (new Command[]{
                    detailCommand, backCommand
            });
        } else {

            dialogText = fullDetails.toString();
            allCommands = (new Command[]{
                    backCommand
            });
        }
        if (showMenuWithDefault(null, dialogText, allCommands, 60000) == detailCommand)
            showMenuWithDefault(detailCommand.getLabel(), fullDetails.toString(), backCommand, 0);
    }
    /**
     * Screen command callback: shows a lock alert if the command is blocked, else records the
     * command and its screen and wakes waitForCommand.
     */
    @Override
    public final void onCommand(Command selectedCommand, Displayable source) {

        LicenceManager.touch();
        if (isLocked(selectedCommand)) {

            Alert lock = new Alert("", "Screen locked.\nPress Unlock");
            lock.setLongTimeout();
            displayBridge.setDisplayable(lock);
        } else
            synchronized (this) {

                pendingCommand = selectedCommand;
                currentDisplay = source;
                notifyAll();
            }
    }
    /**
     * Like onCommand for item commands, but it records the item instead of the screen, which lets
     * waitForCommand accept it for any screen.
     */
    @Override
    public final void onItemCommand(Command selectedCommand, FormItem source) {

        LicenceManager.touch();
        if (isLocked(selectedCommand)) {

            Alert lock = new Alert("", "Screen locked.\nPress Unlock");
            lock.setLongTimeout();
            displayBridge.setDisplayable(lock);
        } else
            synchronized (this) {

                pendingCommand = selectedCommand;
                commandItem = source;
                notifyAll();
            }
    }
    /**
     * Shows entry and, with flag 4, waits for its command. A Vector value is shown one element at
     * a time with the same entry, stopping at the first result that is neither null nor okCommand;
     * entry.value is left as the last screen built. With flag 4, code 0 first waits up to 5000 ms
     * for the screen to become visible, while a nonzero code is a wait timeout in ms.
     */
    public final Command execute(MenuEntry entry) {

        int entryFlags = entry.flags;
        Object itemValue = entry.value;
        Command result;
        if (itemValue instanceof Vector) {

            Vector stored = (Vector) itemValue;
            result = null;
            for (int i = 0; i < stored.size(); i++) {

                entry.value = stored.elementAt(i);
                result = execute(entry);
                if (result != null && result != okCommand)
                    return result;
            }

            return result;
        }
        Displayable screen = prepareDisplay(entry);
        if (screen == null)
            result = null;
        else
            try {

                synchronized (this) {

                    pushDisplay(entryFlags, screen);
                    if ((entryFlags & 4) > 0) {

                        if (entry.code == 0)
                            result = waitForScreen(screen);
                        else
                            result = waitForCommand(screen, entry.code);
                        // The item behind the command, if any, goes back to the caller in
                        // entry.owner.
                        entry.owner = commandItem;
                    } else
                        result = null;
                }
            } finally {

                // Runs even when the wait throws, so the screen's items and cache entry are always
                // released. entry.flags holds the 0x400 that prepareDisplay set.
                releaseDisplay(entry.flags, screen);
            }
        return result;
    }
    /**
     * Shows text as one item with layout 307 through execute.
     */
    public final void showError(String text) {

        TextItem item = new TextItem(null, text);
        item.setLayoutFlags(307);
        execute(new MenuEntry(null, item));
    }
    /**
     * Pops the top screen and shows the one below, returning true; with nothing left it shows the
     * loading screen and returns false.
     */
    public final boolean popAndShow() {

        Displayable next = popDisplay();
        boolean result;
        if (next == null) {

            showLoading(null);
            result = false;
        } else {

            if (!aborted)
                displayBridge.setDisplayable(next);
            result = true;
        }
        return result;
    }
    /**
     * Runs entry as an interactive menu until Back, Main or confirmCommand, and returns false when
     * the handler or key is missing. Each chosen label is resolved first as a submenu through
     * findMenuItem, then through describe. A submenu with flag 8 replaces this one in place, and
     * other submenus run recursively. A true result, which "Main" produces, unwinds every
     * enclosing runMenu.
     */
    public final boolean runMenu(MenuEntry entry) {

        synchronized (this) {

            if (menuHandler != null && entry.key != null) {

                String commandLabel = null;
                Displayable screen = null;
                boolean firstPass = true;
                boolean result = false;
                try {

                    menuLoop:
                    while (menuHandler != null) {

                        // the handler may replace the content of a refreshable menu
                        if ((entry.flags & 0x100) > 0 && screen != null) {

                            Object value = entry.value;
                            menuHandler.handle(entry);
                            if (entry.value != value) {

                                entry.flags |= 8;
                                firstPass = true;
                            }
                        }
                        if (firstPass) {

                            screen = prepareDisplay(entry);
                            pushDisplay(entry.flags | 2, screen);
                            firstPass = false;
                        }
                        // Cleared once the screen is pushed, so flag 8 only affects the push just
                        // made.
                        if ((entry.flags & 8) > 0)
                            entry.flags &= ~8;
                        // entry.code is the wait timeout; 0 waits without limit.
                        Command currentCommand = waitForCommand(screen, entry.code);
                        // A non-exit command is resolved here, and describe may chain to another
                        // command, which is resolved in turn; once currentCommand is null, the
                        // check below decides whether to wait again.
                        while (true) {

                            if (currentCommand != null) {

                                commandLabel = currentCommand.getLabel();
                                if (!commandLabel.equals("Back") && !commandLabel.equals("Main") && currentCommand != confirmCommand) {

                                    entry.source = currentCommand;
                                    entry.title = commandLabel;
                                    entry.owner = commandItem;
                                    boolean handled = false;
                                    if (commandLabel != null) {

                                        MenuEntry next = findMenuItem(commandLabel);
                                        if (next != null) {

                                            handled = true;
                                            // A menu with flag 8 replaces the current one: the
                                            // next outer pass rebuilds it and pushes it over the
                                            // current top.
                                            if ((next.flags & 8) > 0) {

                                                currentCommand = null;
                                                firstPass = true;
                                                entry = next;
                                            } else {

                                                // A nested menu runs to completion; a true result
                                                // makes the check below leave this menu too.
                                                result = runMenu(next);
                                                currentCommand = null;
                                            }
                                        }
                                    }
                                    if (!handled) {

                                        Object label = menuHandler.describe(entry);
                                        if (label != null) {

                                            if (label instanceof String)
                                                label = new Command((String) label, 1, 3);
                                            currentCommand = (Command) label;
                                            commandLabel = currentCommand.getLabel();
                                            continue;
                                        }
                                        currentCommand = null;
                                    }
                                    continue;
                                }
                            }
                            // Worked case: after a handled label such as "Edit", currentCommand is
                            // null and result is false, so the inner loop breaks and the menu
                            // waits again. With "Back", "Main", confirmCommand or a true result,
                            // the whole menu ends.
                            if (!commandLabel.equals("Back") && !commandLabel.equals("Main") && currentCommand != confirmCommand && !result)
                                break;
                            break menuLoop;
                        }
                    }
                } catch (AbortSignal signal) {

                    // An abort marks this instance and is rethrown; the finally block then leaves
                    // the display alone.
                    aborted = true;
                    throw signal;
                } catch (Throwable ex) {

                    // Any other failure is reported with the menu key and the command title,
                    // unless the title is the "OK" literal, and the menu then ends normally.
                    showException(new StringBuilder().append("menu: ").append(entry.key).append(entry.title != null && entry.title != "OK" ? "\ncommand: " + entry.title : "").append("\n").toString(), ex);
                } finally {

                    // Unless aborted, the menu's screen is released, and the screen below it, or
                    // the loading screen, is shown again.
                    if (screen != null && !aborted) {

                        releaseDisplay(entry.flags, screen);
                        Displayable next = popDisplay();
                        if (next == null)
                            showLoading(null);
                        else
                            if (!aborted)
                                displayBridge.setDisplayable(next);
                    }
                }
                // "Main" makes the result true for the caller, so enclosing menus end as well.
                if (commandLabel == "Main")
                    result = true;
                return result;
            }
        }
        return false;
    }
    public final int displayDepth() {

        return displayStack.size();
    }
    /**
     * Wakes every waiter; a wait with nothing pending then returns timeoutCommand.
     */
    public final void wakeUp() {

        synchronized (this) {

            notifyAll();
        }
    }
    /**
     * Body of the thread started by restart: when aborted, it notifies waiters on this instance,
     * then clears worker.
     */
    @Override
    public final void run() {

        if (aborted)
            synchronized (this) {

                notifyAll();
            }
        worker = null;
    }

}
