/*
 * Blocking activation prompt: it returns at once when a license is already active, otherwise it
 * shows this computer's code from Licenca and asks for the 12 numbers and an optional name. Each
 * answer goes to Licenca.salvar, where a null result means success and anything else is an error
 * message that is shown before the prompt repeats, until success or cancel.
 */
package ftp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Tela de ativação: mostra o código deste computador, pede os 12 números
 * que chegam por e-mail e grava a licença.
 */
final class TelaLicenca {

    /**
     * Only the static pedir is used, so no instances are made.
     */
    private TelaLicenca() {
    }

    /**
     * Garante que o app está ativado. Se já está, volta na hora. Senão,
     * mostra o código deste computador, pede os 12 números e grava.
     *
     * @return true se o app ativou, false se o usuário desistiu
     */
    static boolean pedir() {
        if (Licenca.ativado()) {
            return true;
        }
        // A null code ends activation with an error, since the prompt would have nothing to show
        // or copy.
        String code = Licenca.codigoDoComputador();
        if (code == null) {
            JOptionPane.showMessageDialog(null,
                    "Não consegui ler o código deste computador.\n\n" +
                    "Sem ele não dá para ativar o Omega-FTP.\n" +
                    "Fale com o suporte pelo site licencas.example",
                    "Omega-FTP", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Each pass builds a new panel, so the fields start empty, and only OK with an accepted
        // entry or a cancel leaves the loop.
        while (true) {
            JPanel painel = new JPanel();
            painel.setLayout(new BoxLayout(painel, BoxLayout.Y_AXIS));

            JLabel texto = new JLabel("<html>Para usar o Omega-FTP, compre a licença em <b>licencas.example</b><br>"
                    + "informando o código abaixo. Você recebe <b>12 números</b> por e-mail.</html>");
            texto.setAlignmentX(Component.LEFT_ALIGNMENT);
            painel.add(texto);

            painel.add(Box.createVerticalStrut(14));
            JLabel rotuloCodigo = new JLabel("Código deste computador:");
            rotuloCodigo.setAlignmentX(Component.LEFT_ALIGNMENT);
            painel.add(rotuloCodigo);
            JPanel linhaCodigo = new JPanel(new BorderLayout(10, 0));
            linhaCodigo.setAlignmentX(Component.LEFT_ALIGNMENT);
            linhaCodigo.setMaximumSize(new Dimension(430, 46));
            JLabel numeros = new JLabel(code);
            numeros.setFont(new Font("Consolas", Font.BOLD, 26));
            linhaCodigo.add(numeros, BorderLayout.CENTER);
            JButton copiar = new JButton("Copiar");
            // Puts the exact code text on the system clipboard, with no clipboard owner to notify.
            copiar.addActionListener(ev -> Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(code), null));
            linhaCodigo.add(copiar, BorderLayout.EAST);
            painel.add(linhaCodigo);

            painel.add(Box.createVerticalStrut(14));
            JLabel rotuloInput = new JLabel("Os 12 números:");
            rotuloInput.setAlignmentX(Component.LEFT_ALIGNMENT);
            painel.add(rotuloInput);
            JTextField input = new JTextField(18);
            input.setFont(new Font("Consolas", Font.BOLD, 20));
            input.setMaximumSize(new Dimension(430, 40));
            input.setAlignmentX(Component.LEFT_ALIGNMENT);
            painel.add(input);

            painel.add(Box.createVerticalStrut(10));
            JLabel rotuloNome = new JLabel("Seu nome ou da sua empresa (opcional):");
            rotuloNome.setAlignmentX(Component.LEFT_ALIGNMENT);
            painel.add(rotuloNome);
            JTextField nome = new JTextField(18);
            nome.setMaximumSize(new Dimension(430, 34));
            nome.setAlignmentX(Component.LEFT_ALIGNMENT);
            painel.add(nome);

            // Queued because showConfirmDialog blocks until the dialog closes; the request runs
            // once the dialog is up, so typing starts in the numbers field.
            SwingUtilities.invokeLater(input::requestFocusInWindow);
            int ok = JOptionPane.showConfirmDialog(null, painel, "Ativar o Omega-FTP",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            // Cancel, closing the window or any answer other than OK counts as giving up.
            if (ok != JOptionPane.OK_OPTION) {
                return false;
            }
            // The raw field text is passed as typed; any trimming and format checks are up to
            // salvar, whose non-null result is the message shown below.
            String erro = Licenca.salvar(input.getText(), nome.getText());
            if (erro == null) {
                JOptionPane.showMessageDialog(null,
                        "Omega-FTP ativado! Este computador está liberado para sempre.",
                        "Tudo certo", JOptionPane.INFORMATION_MESSAGE);
                return true;
            }
            JOptionPane.showMessageDialog(null, erro, "Omega-FTP", JOptionPane.ERROR_MESSAGE);
            // volta a pedir, com o campo limpo
        }
    }
}
