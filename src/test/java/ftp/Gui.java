/*
 * Drives Swing windows in tests the way a user would. Reads and changes of components go through
 * call or run, which block until the event dispatch thread has done them; click instead queues a
 * button press without waiting, since the press may open a modal dialog. Components are found by
 * walking the tree with all and filtering by type and visible text with find, and waitFor polls
 * until the screen reaches the expected state.
 */
package ftp;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Usa as janelas como um usuário: acha os componentes pelo que mostram e age na EDT. */
final class Gui {

    private Gui() {
    }

    /**
     * Exceptions thrown by job, checked or not, are caught on the event thread and rethrown here,
     * so the test sees the real failure. It cannot be called from the event thread itself, because
     * invokeAndWait refuses to run there.
     */
    static <T> T call(Callable<T> job) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(job.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    static void run(Runnable job) throws Exception {
        SwingUtilities.invokeAndWait(job);
    }

    /** Clica sem esperar o fim: o clique pode abrir uma janela modal. */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms, always evaluating condition on the event thread, and fails after 20
        // seconds; a null result counts as not yet.
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(call(condition))) {
            if (System.currentTimeMillis() > end) fail("Esperei em vão: " + what);
            Thread.sleep(20);
        }
    }

    /** Todos os componentes abaixo de root, inclusive os itens dos menus. */
    static List<Component> all(Component root) {
        List<Component> out = new ArrayList<>();
        out.add(root);
        // A JMenu's items live in its popup menu, not among its children, so they are only reached
        // through getMenuComponents.
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
                : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
        for (Component child : children) out.addAll(all(child));
        return out;
    }

    static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
        for (Component c : all(root)) {
            if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
        }
        throw new AssertionError("Não achei " + type.getSimpleName());
    }

    static JButton button(Component root, String text) {
        return find(root, JButton.class, b -> text.equals(b.getText()));
    }

    static JMenuItem menuItem(Component root, String text) {
        return find(root, JMenuItem.class, m -> text.equals(m.getText()));
    }

    /** O campo que vem logo depois do rótulo, no mesmo painel. */
    static JTextField fieldAfter(Component root, String label) {
        JLabel l = find(root, JLabel.class, x -> label.equals(x.getText()));
        // Relies on the field being the very next component in the label's panel: any other kind
        // there throws ClassCastException, and a label that is last in its panel ends in the
        // AssertionError below.
        Component[] siblings = l.getParent().getComponents();
        for (int i = 0; i < siblings.length - 1; i++) {
            if (siblings[i] == l) return (JTextField) siblings[i + 1];
        }
        throw new AssertionError(label);
    }

    /** Espera a janela de pergunta cujo título ou mensagem tem o texto. */
    static JOptionPane optionPane(String text) throws Exception {
        AtomicReference<JOptionPane> found = new AtomicReference<>();
        waitFor("a pergunta " + text, () -> {
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog) || !w.isShowing()) continue;
                for (Component c : all(w)) {
                    // Either the dialog title matches exactly or the message, turned into a
                    // string, contains the text.
                    if (c instanceof JOptionPane p && (text.equals(((JDialog) w).getTitle())
                            || String.valueOf(p.getMessage()).contains(text))) {
                        found.set(p);
                        return true;
                    }
                }
            }
            return false;
        });
        return found.get();
    }

    /** Responde: escreve no campo (se houver texto) e aperta ok, yes ou cancel. */
    static void answer(JOptionPane pane, String input, String key) throws Exception {
        run(() -> {
            if (input != null) find(pane, JTextField.class, f -> true).setText(input);
            // The button is found by the look and feel's own label, for example key ok reads
            // OptionPane.okButtonText in the pane's locale, so the buttons' language does not
            // matter.
            button(pane, UIManager.getString("OptionPane." + key + "ButtonText", pane.getLocale())).doClick();
        });
    }

    static int row(JTable table, String name) {
        for (int r = 0; r < table.getRowCount(); r++) {
            // Matches the column 0 value with equals, so it must be a String; -1 when no row
            // matches.
            if (name.equals(table.getValueAt(r, 0))) return r;
        }
        return -1;
    }

    static void select(JTable table, String... names) throws Exception {
        run(() -> {
            table.clearSelection();
            for (String n : names) table.addRowSelectionInterval(row(table, n), row(table, n));
        });
    }

    static void doubleClick(JTable table, String name) throws Exception {
        run(() -> {
            Rectangle r = table.getCellRect(row(table, name), 0, true);
            // A single synthetic MOUSE_CLICKED with click count 2, 4 pixels inside the row's first
            // cell; no press or release events are sent.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    0, r.x + 4, r.y + 4, 2, false, MouseEvent.BUTTON1));
        });
    }

    /** Clique direito na linha e escolha do item no menu que aparece. */
    static void popup(JTable table, String name, String item) throws Exception {
        JMenuItem chosen = call(() -> {
            Rectangle r = table.getCellRect(row(table, name), 0, true);
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, r.x + 4, r.y + 4, 1, true, MouseEvent.BUTTON3));
            // The popup must have been shown while the press was dispatched, so it is the first
            // element of the menu selection path here.
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            return menuItem(menu, item);
        });
        // Clicked outside call because the item's action may open a modal dialog.
        click(chosen);
    }
}
