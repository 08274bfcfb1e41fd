package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public abstract class ActionItem extends AbstractAction implements Action {
    private KeyStroke keyStroke = null;

    public ActionItem(String text, Icon icon,
                      String desc, Integer mnemonic,
                      String actionCommand) {
        super(text, icon);
        putValue(SHORT_DESCRIPTION, desc);
        putValue(MNEMONIC_KEY, mnemonic);
        if (actionCommand != null) {
            putValue(ACCELERATOR_KEY, KeyStrokes.parseKeyStroke(actionCommand));
        }
        putValue(ACTION_COMMAND_KEY, actionCommand);
        putValue(LONG_DESCRIPTION,desc);
    }

    /** Not supported by default */
    public void actionPerformed(ActionEvent e) {
        throw new RuntimeException("Not supported function!");
    }

    public final void setKeyStroke(KeyStroke keyStroke) {
        this.keyStroke = keyStroke;
    }

    /** Bind the action to specified component */
    public static void registerKeyBinding(JComponent component, ActionItem action) {
        registerKeyBinding(component, action, JComponent.WHEN_FOCUSED);
    }

    /**
     * Bind the action to specified component only when <b>condition</b> met.
     * Binds the action to component via it input map.
     * @param component JComponent
     * @param action ActionItem
     * @param condition match one of the following <br>
     *    JComponent.WHEN_FOCUSED <br>
     *    JComponent.WHEN_IN_FOCUSED_WINDOW <br>
     *    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT <br>
     */
    public static void registerKeyBinding(JComponent component, ActionItem action, int condition) {
        InputMap inputMap = component.getInputMap(condition);
        inputMap.put((KeyStroke)action.getValue(ACCELERATOR_KEY),
                                      action.getValue(ACTION_COMMAND_KEY));
        if (action.keyStroke != null) {
            inputMap.put(action.keyStroke,
                                          action.getValue(ACTION_COMMAND_KEY));
        }
        ActionMap actionMap = component.getActionMap();
        actionMap.put(action.getValue(ACTION_COMMAND_KEY), action);
    }
}
