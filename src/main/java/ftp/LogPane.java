package ftp;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/** Janela do log FTP, com os comandos enviados e as respostas recebidas. */
public class LogPane extends JTextPane {

    private static final int MAX_LINES = 2000;     // o log nunca cresce sem fim

    private final SimpleAttributeSet command;
    private final SimpleAttributeSet reply;
    private final SimpleAttributeSet error;
    private final SimpleAttributeSet info;

    public LogPane() {
        setEditable(false);
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        setBackground(Theme.LOG_BG);
        setForeground(Theme.LOG_INFO);
        setCaretColor(Theme.ACCENT);
        setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

        command = style(Theme.LOG_COMMAND, true);
        reply = style(Theme.LOG_REPLY, false);
        error = style(Theme.LOG_ERROR, true);
        info = style(Theme.LOG_INFO, false);
    }

    private static SimpleAttributeSet style(Color color, boolean bold) {
        SimpleAttributeSet set = new SimpleAttributeSet();
        StyleConstants.setForeground(set, color);
        StyleConstants.setBold(set, bold);
        return set;
    }

    /**
     * Adiciona uma linha ao log. Seguro para chamar de qualquer thread.
     *
     * @param line      texto a exibir
     * @param autoScroll se true, rola para o fim
     */
    public void append(final String line, final boolean autoScroll) {
        // The text is always written on the Swing event thread, and lines from different threads
        // keep the order they were queued in.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                write(line, autoScroll);
            }
        });
    }

    private void write(String line, boolean autoScroll) {
        try {
            StyledDocument doc = getStyledDocument();
            doc.insertString(doc.getLength(), line + "\n", pick(line));
            // Trimming runs after every insert, so the document stays at about MAX_LINES lines.
            trim();
            if (autoScroll) {
                // Uses the length after trimming, because the removal has moved every offset.
                setCaretPosition(getStyledDocument().getLength());
            }
        } catch (BadLocationException ex) {
            // inserindo no fim do documento nao ha como isso falhar
        }
    }

    private SimpleAttributeSet pick(String line) {
        // The prefixes "> ", "! " and "* " are checked before the reply code, so a tagged line is
        // never classified by its digits.
        if (line.startsWith("> ")) {
            return command;
        }
        if (line.startsWith("! ")) {
            return error;
        }
        if (line.startsWith("* ")) {
            return info;
        }
        // resposta FTP: codigo de 3 digitos no inicio
        if (line.length() >= 3 && Character.isDigit(line.charAt(0))) {
            char c = line.charAt(0);
            if (c == '4' || c == '5') {
                return error;                      // 4xx / 5xx = falha
            }
            return reply;
        }
        return reply;
    }

    /** Remove as linhas mais antigas para o log nao ficar enorme. */
    private void trim() throws BadLocationException {
        Element root = getStyledDocument().getDefaultRootElement();
        // The root element has one child per paragraph, which is one per appended line, plus the
        // empty paragraph at the end.
        int excesso = root.getElementCount() - MAX_LINES;
        if (excesso > 0) {
            // Removes from the start through the end of the oldest surplus line. With 2003
            // elements, lines 0..2 are dropped.
            int fim = root.getElement(excesso - 1).getEndOffset();
            getStyledDocument().remove(0, fim);
        }
    }
}
