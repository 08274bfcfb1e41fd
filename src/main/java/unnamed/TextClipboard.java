/*
 * Puts a string on the system clipboard as a StringSelection and registers this object as its
 * owner. lostOwnership does nothing, so when another copy replaces the text there is nothing to
 * clean up.
 */
package unnamed;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class TextClipboard  implements ClipboardOwner {
    static Log log = LogFactory.getLog(TextClipboard.class);
    
    public final void lostOwnership(Clipboard clip, Transferable contents) {
    }

    public final void copyToClipboard(String value) {
        StringSelection stringSelection = new StringSelection(value);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, this);
    }

}
