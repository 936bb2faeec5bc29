/*
 * Modal dialog that lists the sites kept by a SiteBook and edits one at a time in a form beside
 * the list. Selecting a list entry copies that site into the form through showSelected. Save and
 * Connect both run saveForm, which validates the fields, builds a new Site, hands it to the book
 * and reloads the list with the stored copy selected. Connect also records that stored site in
 * chosen and disposes the dialog, so a caller reads getChosen afterwards and gets null if the
 * dialog was closed any other way. New clears the form, and Delete asks before removing the
 * selected site from the book.
 */
package ftp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Gerenciador de sites: lista à esquerda, formulário à direita, botões
 * Conectar / Salvar. A opção "Salvar senha" decide se a senha vai junto
 * com o site salvo.
 */
public class SiteManagerDialog extends JDialog {

    /**
     * Source of the sites shown; the list model is only ever filled from its all() result, here
     * and in refreshList, never edited entry by entry.
     */
    private final SiteBook book;
    private final DefaultListModel<Site> listModel = new DefaultListModel<>();
    /**
     * Single selection; each settled change of selection refills the form.
     */
    private final JList<Site> list = new JList<>(listModel);

    private final JTextField nameField = new JTextField(20);
    private final JTextField hostField = new JTextField(20);
    private final JTextField portField = new JTextField(6);
    private final JTextField userField = new JTextField(20);
    private final JPasswordField passField = new JPasswordField(20);
    /**
     * Its state is copied into the Site unchanged on save; the tooltip set in buildForm names the
     * book's file path.
     */
    private final JCheckBox savePassword = new JCheckBox("Salvar senha");
    private final JTextField remoteDirField = new JTextField(20);
    private final JTextField localDirField = new JTextField(20);

    private final JButton connectButton = new JButton("Conectar");
    private final JButton saveButton = new JButton("Salvar");
    private final JButton newButton = new JButton("Novo site");
    private final JButton removeButton = new JButton("Excluir");

    /** Site para conectar, preenchido quando o usuário clica em Conectar. */
    private Site chosen;

    public SiteManagerDialog(Window owner, SiteBook book) {
        // Application modality means a caller's setVisible(true) returns only after dispose, which
        // is when getChosen has its final value.
        super(owner, "Gerenciador de sites", Dialog.ModalityType.APPLICATION_MODAL);
        this.book = book;

        for (Site site : book.all()) {
            listModel.addElement(site);
        }

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setBackground(Theme.BG_FIELD);
        list.setForeground(Theme.TEXT);
        list.setSelectionBackground(Theme.SELECTION);
        list.setSelectionForeground(Color.WHITE);
        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips the intermediate events of a mouse drag so the form is filled once per
                // final selection.
                if (!e.getValueIsAdjusting()) {
                    showSelected();
                }
            }
        });

        JScrollPane listScroll = new JScrollPane(list);
        listScroll.setPreferredSize(new Dimension(240, 300));

        JPanel leftPanel = new JPanel(new BorderLayout(4, 6));
        leftPanel.setBackground(Theme.BG_PANEL);
        JLabel listLabel = new JLabel("SERVIDORES SALVOS");
        listLabel.setForeground(Theme.ACCENT);
        listLabel.setFont(Theme.sectionFont(listLabel.getFont()));
        listLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 4, 2));
        leftPanel.add(listLabel, BorderLayout.NORTH);
        leftPanel.add(listScroll, BorderLayout.CENTER);
        JPanel listButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        listButtons.setBackground(Theme.BG_PANEL);
        listButtons.add(newButton);
        listButtons.add(removeButton);
        leftPanel.add(listButtons, BorderLayout.SOUTH);
        leftPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 4));

        JPanel form = buildForm();

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
        bottom.setBackground(Theme.BG_PANEL);
        bottom.add(saveButton);
        bottom.add(connectButton);
        JButton closeButton = new JButton("Fechar");
        closeButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        bottom.add(closeButton);

        newButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With the selection cleared first, the listener sees no selected site and leaves
                // the freshly cleared form alone.
                list.clearSelection();
                clearForm();
                hostField.requestFocusInWindow();
            }
        });
        removeButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeSelected();
            }
        });
        saveButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveForm(true);
            }
        });
        connectButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Connecting saves the form too, only without the success message; validation
                // warnings still appear, and on failure the dialog stays open.
                Site site = saveForm(false);
                if (site != null) {
                    chosen = site;
                    dispose();
                }
            }
        });

        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(Theme.BG_PANEL);
        content.add(leftPanel, BorderLayout.WEST);
        content.add(form, BorderLayout.CENTER);
        content.add(bottom, BorderLayout.SOUTH);
        setContentPane(content);

        // Selecting the first site fires the listener, which fills the form; with an empty book
        // the form gets clearForm's defaults instead, including port 21.
        if (!listModel.isEmpty()) {
            list.setSelectedIndex(0);
        } else {
            clearForm();
        }

        pack();
        // Set after pack, so the dialog cannot be shrunk below 720 by 380 pixels, and it grows to
        // that size if the packed size is smaller.
        setMinimumSize(new Dimension(720, 380));
        setLocationRelativeTo(owner);
    }

    /**
     * Places labels in column 0, fields in column 1 and the optional browse button in column 2,
     * one row per field, reusing a single GridBagConstraints for every cell.
     */
    private JPanel buildForm() {
        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(Theme.BG_PANEL);
        form.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;

        int row = 0;
        addRow(form, c, row++, "Nome:", nameField, null);
        addRow(form, c, row++, "Host:", hostField, null);
        addRow(form, c, row++, "Porta:", portField, null);
        addRow(form, c, row++, "Nome de usuário:", userField, null);
        addRow(form, c, row++, "Senha:", passField, null);

        // The checkbox sits under the password field in column 1 and inherits the horizontal fill
        // and weight left by the last addRow call.
        c.gridx = 1;
        c.gridy = row++;
        savePassword.setBackground(Theme.BG_PANEL);
        savePassword.setForeground(Theme.TEXT);
        savePassword.setToolTipText("A senha fica em texto puro em " + book.getFile().getAbsolutePath());
        form.add(savePassword, c);

        JButton browse = new JButton("...");
        browse.setMargin(new Insets(1, 6, 1, 6));
        browse.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens at the typed folder, or at the user's home folder when the field is blank.
                JFileChooser chooser = new JFileChooser(localDirField.getText().trim().isEmpty()
                        ? System.getProperty("user.home") : localDirField.getText().trim());
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setDialogTitle("Pasta local deste site");
                if (chooser.showOpenDialog(SiteManagerDialog.this) == JFileChooser.APPROVE_OPTION) {
                    localDirField.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
        addRow(form, c, row++, "Pasta remota:", remoteDirField, null);
        addRow(form, c, row++, "Pasta local:", localDirField, browse);

        c.gridx = 1;
        c.gridy = row++;
        // The hint spans columns 1 and 2; gridwidth is reset right after because addRow never sets
        // it, so the filler cell below would otherwise span two columns.
        c.gridwidth = 2;
        JLabel hint = new JLabel("As pastas são opcionais: em branco, abre onde o servidor deixar e na última pasta usada.");
        hint.setForeground(Theme.TEXT_DIM);
        hint.setFont(hint.getFont().deriveFont(hint.getFont().getSize2D() - 1f));
        form.add(hint, c);
        c.gridwidth = 1;

        c.gridy = row;
        // An empty label holding all the vertical weight absorbs extra height, which keeps the
        // rows packed at the top of the form.
        c.weighty = 1;
        form.add(new JLabel(""), c);
        return form;
    }

    /**
     * Sets every constraint it relies on for each cell, so callers only supply the row; extra,
     * when given, goes in column 2 at its natural size.
     */
    private void addRow(JPanel form, GridBagConstraints c, int row, String label,
                        JComponent field, JComponent extra) {
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        JLabel lab = new JLabel(label);
        lab.setForeground(Theme.TEXT);
        form.add(lab, c);

        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        form.add(field, c);

        if (extra != null) {
            c.gridx = 2;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            form.add(extra, c);
        }
    }

    private void showSelected() {
        Site site = list.getSelectedValue();
        // Null when the list model is cleared or the selection removed; the form then keeps
        // whatever it already shows.
        if (site == null) {
            return;
        }
        nameField.setText(site.getName());
        hostField.setText(site.getHost());
        portField.setText(String.valueOf(site.getPort()));
        userField.setText(site.getUser());
        passField.setText(site.getPassword());
        savePassword.setSelected(site.isSavePassword());
        remoteDirField.setText(site.getRemoteDir());
        localDirField.setText(site.getLocalDir());
    }

    private void clearForm() {
        nameField.setText("");
        hostField.setText("");
        // New sites default to port 21, the standard FTP control port.
        portField.setText("21");
        userField.setText("");
        passField.setText("");
        savePassword.setSelected(false);
        remoteDirField.setText("");
        localDirField.setText("");
    }

    /**
     * Valida o formulário e salva o site.
     * @return o site salvo, ou null se a validação falhou
     */
    private Site saveForm(boolean showMessages) {
        // Checks run in the order host, port, local folder; the first failure warns, focuses the
        // field where it can and returns null before anything reaches the book.
        String host = hostField.getText().trim();
        if (host.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Informe o host do servidor.",
                    "Falta o host", JOptionPane.WARNING_MESSAGE);
            hostField.requestFocusInWindow();
            return null;
        }
        int port;
        try {
            // Blank or non-numeric text such as "abc" throws and stops the save here.
            port = Integer.parseInt(portField.getText().trim());
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "Porta inválida.",
                    "Porta", JOptionPane.WARNING_MESSAGE);
            portField.requestFocusInWindow();
            return null;
        }
        String localDir = localDirField.getText().trim();
        // A blank local folder is allowed; a non-blank one must already exist as a directory, so a
        // path naming a plain file is refused.
        if (!localDir.isEmpty() && !new File(localDir).isDirectory()) {
            JOptionPane.showMessageDialog(this, "A pasta local não existe:\n" + localDir,
                    "Pasta local", JOptionPane.WARNING_MESSAGE);
            return null;
        }

        // A fresh object built from the form on every save; the book decides in saveEdited how it
        // relates to the stored sites, and the rest of the method works with the object it
        // returns.
        Site site = new Site();
        site.setHost(host);
        site.setPort(port);
        site.setUser(userField.getText().trim());
        // A blank name falls back to the host, so host "myhost" with no name is stored under the
        // name "myhost".
        site.setName(nameField.getText().trim().isEmpty() ? host : nameField.getText().trim());
        site.setSavePassword(savePassword.isSelected());
        // The password is set whatever the checkbox says; the flag set just above travels with it
        // to the book.
        site.setPassword(new String(passField.getPassword()));
        site.setRemoteDir(remoteDirField.getText().trim());
        site.setLocalDir(localDir);

        Site saved = book.saveEdited(site);
        // The typed password goes onto the returned object rather than staying only on the one
        // passed in, because that returned object is what Connect hands to the caller.
        if (!saved.isSavePassword()) {
            // a senha digitada vale para esta sessão, mesmo sem ser gravada
            saved.setPassword(site.getPassword());
        }
        // Reloading and selecting the saved site refills the form through the listener, so the
        // form shows what was stored, such as a name defaulted to the host.
        refreshList(saved);
        if (showMessages) {
            JOptionPane.showMessageDialog(this, "Site salvo.", "Gerenciador de sites",
                    JOptionPane.INFORMATION_MESSAGE);
        }
        return saved;
    }

    private void removeSelected() {
        Site site = list.getSelectedValue();
        if (site == null) {
            return;
        }
        // The prompt uses site.label(), while the list itself renders each Site with its toString.
        int ok = JOptionPane.showConfirmDialog(this, "Remover \"" + site.label() + "\" da lista?",
                "Excluir site", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (ok != JOptionPane.YES_OPTION) {
            return;
        }
        book.remove(site);
        // Passing null leaves nothing selected, and clearForm then resets the fields to the
        // new-site defaults.
        refreshList(null);
        clearForm();
    }

    /**
     * Clearing the model drops the selection, which the listener ignores; setSelectedValue finds
     * select by equals and scrolls to it, selecting nothing when no entry matches.
     */
    private void refreshList(Site select) {
        listModel.clear();
        for (Site site : book.all()) {
            listModel.addElement(site);
        }
        if (select != null) {
            list.setSelectedValue(select, true);
        }
    }

    /** Site escolhido para conectar, ou null se a janela foi fechada. */
    public Site getChosen() {
        return chosen;
    }
}
