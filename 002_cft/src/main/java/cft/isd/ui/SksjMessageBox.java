package cft.isd.ui;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The page's message box and the colours of the host's windows (SksjView's too).
 */
public class SksjMessageBox {
    /** Button sets (type & 0xF): 0 OK, 1 OK/Cancel, 3 Yes/No/Cancel, 4 Yes/No. */
    private static final int[] OPTIONS = {JOptionPane.DEFAULT_OPTION, JOptionPane.OK_CANCEL_OPTION, -2,
            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.YES_NO_OPTION};
    /** Icons (type & 0xF0 / 0x10): none, error, question, warning, information. */
    private static final int[] ICONS = {JOptionPane.PLAIN_MESSAGE, JOptionPane.ERROR_MESSAGE,
            JOptionPane.QUESTION_MESSAGE, JOptionPane.WARNING_MESSAGE, JOptionPane.INFORMATION_MESSAGE};
    /** UI keys of the elements: 0 background, 1 text, 2 buttons. */
    private static final String[][] ELEMENTS = {{"Panel.background", "OptionPane.background"},
            {"Label.foreground", "OptionPane.messageForeground", "TextArea.foreground"}, {"Button.background"}};

    /**
     * @return the button pressed: 1 OK, 2 Cancel (or the box closed), 6 Yes, 7 No
     */
    public static int show(String text, String caption, int type) throws Exception {
        int buttons = type & 0xF;
        int icon = (type & 0xF0) >> 4;
        if (buttons >= OPTIONS.length || OPTIONS[buttons] == -2 || icon >= ICONS.length) {
            throw new IllegalArgumentException("no message box type " + type);
        }
        if (GraphicsEnvironment.isHeadless()) {
            throw new HeadlessException("no display to show the message box on");
        }
        AtomicInteger choice = new AtomicInteger();
        SwingUtilities.invokeAndWait(() -> choice.set(
                JOptionPane.showConfirmDialog(null, text, caption, OPTIONS[buttons], ICONS[icon])));
        switch (choice.get()) {
            case JOptionPane.YES_OPTION:
                return buttons >= 3 ? 6 : 1;
            case JOptionPane.NO_OPTION:
                return 7;
            default:
                return 2;
        }
    }

    /** color as "#RRGGBB". */
    public static void setColor(int element, String color) {
        if (element < 0 || element >= ELEMENTS.length) {
            throw new IllegalArgumentException("no view element " + element);
        }
        Color c = Color.decode(color);
        for (String key : ELEMENTS[element]) {
            UIManager.put(key, c);
        }
    }
}
