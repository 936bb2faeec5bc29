/*
 * Checks that keys not made for this machine are refused, both through the Licenca calls and
 * through the activation dialog, and that no licence file is left behind.
 */
package ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Só a recusa: nenhum teste calcula ou grava uma chave válida. */
class LicencaTest {

    /**
     * The real file under the user's home, deleted before and after each test.
     */
    static final Path LICENCA = Path.of(System.getProperty("user.home"), ".omega-ftp", "licenca.txt");

    @AfterEach
    void noLicence() throws Exception {
        Files.deleteIfExists(LICENCA);
    }

    @Test
    void wrongKeysAreRefusedAndNothingIsWritten() throws Exception {
        Files.deleteIfExists(LICENCA);
        // The machine code is two groups of four uppercase letters or digits.
        assertTrue(Licenca.codigoDoComputador().matches("[A-Z0-9]{4}-[A-Z0-9]{4}"));
        assertFalse(Licenca.confere("1234-5678-901"));
        // salvar reports a refusal by returning the message text, and writes nothing.
        assertEquals("Esses números não servem para este computador.",
                Licenca.salvar("123456789012", "Fulano"));
        assertFalse(Files.exists(LICENCA));
        assertFalse(Licenca.ativado());

        Files.createDirectories(LICENCA.getParent());
        // A key written into the file by hand, as if copied from another computer, still does not
        // activate.
        Files.write(LICENCA, List.of("# copiado de outro computador", "chave=123456789012"));
        assertFalse(Licenca.ativado());
    }

    /** A tela de ativação, antes da janela principal: recusa a chave errada e Cancelar desiste. */
    @Test
    void activationScreenRefusesWrongKeyAndCancelGivesUp() throws Exception {
        Files.deleteIfExists(LICENCA);
        AtomicReference<Boolean> result = new AtomicReference<>();
        // pedir blocks in modal dialogs until it is done, so it runs through invokeLater and hands
        // its answer to result.
        SwingUtilities.invokeLater(() -> result.set(TelaLicenca.pedir()));
        JOptionPane form = Gui.optionPane("Ativar o Omega-FTP");
        String shown = Gui.call(() -> Gui.find(form, JLabel.class,
                l -> l.getText().matches("[A-Z0-9]{4}-[A-Z0-9]{4}")).getText());
        assertEquals(Licenca.codigoDoComputador(), shown);
        Gui.answer(form, "123456789012", "ok");
        Gui.answer(Gui.optionPane("Esses números não servem para este computador."), null, "ok");
        JOptionPane again = Gui.optionPane("Ativar o Omega-FTP");
        // After the refusal the form comes back as a new JOptionPane.
        assertNotSame(form, again);
        Gui.answer(again, null, "cancel");
        Gui.waitFor("pedir() voltar", () -> result.get() != null);
        assertFalse(result.get());
        assertFalse(Files.exists(LICENCA));
    }
}
