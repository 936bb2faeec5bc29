/*
 * Checks LogPane's line limit and colouring by appending lines and then reading the styled
 * document's paragraphs.
 */
package ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;

class LogPaneTest {

    @Test
    void keepsTheNewestLinesOnly() throws Exception {
        LogPane pane = new LogPane();
        for (int i = 0; i < 2100; i++) {
            pane.append("linha " + i, true);
        }
        // Returns only after the events queued before it, so any updates that append posted to the
        // event thread are done.
        SwingUtilities.invokeAndWait(() -> { });
        Element root = pane.getStyledDocument().getDefaultRootElement();
        // 1999 lines, 101 to 2099, plus the empty paragraph after the last newline; the first 101
        // lines were dropped.
        assertEquals(2000, root.getElementCount());
        String text = pane.getText();
        assertTrue(text.startsWith("linha 101\n"), text.substring(0, 20));
        assertTrue(text.endsWith("linha 2099\n"));
        assertEquals(text.length(), pane.getCaretPosition());
    }

    @Test
    void colourFollowsTheKindOfLine() throws Exception {
        LogPane pane = new LogPane();
        String[] lines = {"> USER ana", "! falhou", "* Conectado", "550 negado", "421 fora",
                          "226 pronto", "texto livre"};
        // Paired with lines by index: lines starting with ! and 4xx or 5xx replies are errors,
        // while other replies and free text take the reply colour.
        Color[] colours = {Theme.LOG_COMMAND, Theme.LOG_ERROR, Theme.LOG_INFO, Theme.LOG_ERROR,
                           Theme.LOG_ERROR, Theme.LOG_REPLY, Theme.LOG_REPLY};
        for (String line : lines) {
            pane.append(line, false);
        }
        SwingUtilities.invokeAndWait(() -> { });
        StyledDocument doc = pane.getStyledDocument();
        for (int i = 0; i < lines.length; i++) {
            Element paragraph = doc.getDefaultRootElement().getElement(i);
            // Checks the colour of each paragraph's first character.
            Element run = doc.getCharacterElement(paragraph.getStartOffset());
            assertEquals(colours[i], StyleConstants.getForeground(run.getAttributes()), lines[i]);
        }
    }
}
