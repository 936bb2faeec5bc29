/*
 * Builds the main Swing window of an FTP client: a local folder table and a remote folder table
 * side by side, a transfer queue table, a log pane, and a status bar with a progress bar. Buttons,
 * menus, double-clicks, popups and drag and drop all lead to run(). That method marks the window
 * busy, performs the FtpClient work on a SwingWorker thread, and hands the result back on the
 * event thread through a Result callback, usually applyRemote(). Uploads and downloads walk
 * folders recursively, add a queue row per file, poll the shared cancelRequested flag between
 * files, and then compare sizes. Connection fields persist through java.util.prefs, and per-site
 * folders persist through SiteBook via rememberWhereIStopped().
 */
package ftp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Janela principal do cliente FTP. Layout de sincronizador: site local à
 * esquerda, site remoto à direita, fila de transferências embaixo.
 */
public class FtpGui extends JFrame {

    /** Preferências ficam em HKCU (conta de usuário), não HKLM. */
    private static final Preferences PREFS =
            Preferences.userNodeForPackage(FtpGui.class);
    /**
     * Formats local modification times for the local table as day/month/year with 24-hour time;
     * only setLocalDir uses it.
     */
    private static final SimpleDateFormat LOCAL_DATE =
            new SimpleDateFormat("dd/MM/yyyy HH:mm");

    /**
     * The single connection used by every remote operation. Its server-side working directory is
     * shared state that the transfer methods change while walking folders and restore afterwards.
     */
    private final FtpClient client = new FtpClient();
    /**
     * Saved sites. find() matches host, port and user; remember() returns the stored instance;
     * save() persists; all() feeds the sites menu.
     */
    private final SiteBook siteBook = new SiteBook();
    /** Site do servidor ao qual estamos conectados agora (pode ser null). */
    private Site currentSite;

    // --- Barra de conexão rápida --------------------------------------
    private final JTextField hostField = new JTextField(16);
    /**
     * The quick-connect fields double as the current connection's display: connect(Site)
     * overwrites them, and setRemoteEnabled locks them while connected.
     */
    private final JTextField userField = new JTextField(10);
    private final JPasswordField passField = new JPasswordField(10);
    private final JCheckBox savePassword = new JCheckBox("Salvar senha");
    /**
     * Port 21 is the default until loadPrefs or a chosen site replaces it; connect() rejects
     * non-numeric text before any network work.
     */
    private final JTextField portField = new JTextField("21", 4);
    private final JButton quickConnect = new JButton("Conexão rápida");
    private final JButton sitesButton = new JButton("Sites");
    private final JButton disconnectButton = new JButton("Desconectar");
    private final JButton refreshButton = new JButton("Atualizar");
    /**
     * Enabled only while an operation runs (setBusy), and disabled again as soon as cancellation
     * is requested.
     */
    private final JButton cancelButton = new JButton("Cancelar");

    /**
     * Receives both the window's own "*" and "!" lines and every line the FtpClient logs, through
     * the Log hook installed in the constructor.
     */
    private final LogPane logPane = new LogPane();

    // --- Site local ----------------------------------------------------
    private final JComboBox<String> driveCombo = new JComboBox<String>();
    /**
     * Pressing Enter here navigates; an invalid path is logged and the field is reset to the
     * current folder.
     */
    private final JTextField localPathField = new JTextField();
    private final FileTableModel localModel = new FileTableModel();
    private final JTable localTable = new JTable(localModel);
    private final JLabel localSummary = new JLabel(" ");
    /**
     * Current local folder and default download target. After the constructor it is never null,
     * because setLocalDir falls back to the user's home folder.
     */
    private File localDir;

    // --- Site remoto ---------------------------------------------------
    private final JTextField remotePathField = new JTextField();
    /**
     * Filled only by applyRemote from a Listing and cleared on disconnect.
     */
    private final FileTableModel remoteModel = new FileTableModel();
    private final JTable remoteTable = new JTable(remoteModel);
    private final JLabel remoteSummary = new JLabel(" ");
    /**
     * Server path of the last applied listing. It resets to "/" on disconnect and is what
     * rememberWhereIStopped stores for the site.
     */
    private String remotePath = "/";

    // --- Fila e barra de status ----------------------------------------
    private final TransferQueueModel queueModel = new TransferQueueModel();
    /**
     * Shows one row per file transfer, added by uploadOneFile and downloadOneFile, with status
     * text updated as each file progresses.
     */
    private final JTable queueTable = new JTable(queueModel);
    /** Linha de status: o que está acontecendo e como parou, em português. */
    private final JLabel statusLabel = new JLabel("Não conectado");
    /**
     * Runs 0 to 100 for percent. progress() switches it to indeterminate when the total size is
     * unknown.
     */
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    /**
     * Rebuilt from siteBook by rebuildSitesMenu after every connect and after the site manager
     * closes.
     */
    private final JMenu sitesMenu = new JMenu("Conectar em");

    /** Componentes que só fazem sentido com uma conexão aberta. */
    private final List<JComponent> remoteControls = new ArrayList<JComponent>();

    /** true enquanto uma operação está em andamento em background. */
    private volatile boolean busy;
    /**
     * Set by requestCancel and cleared by run() at the start of each operation. The transfer loops
     * poll it between files, and FtpClient reads it through Progress.isCancelled.
     */
    private volatile boolean cancelRequested;

    /** Arquivos já iniciados no lote atual. */
    private volatile int filesDone;
    /** Tamanho da fila inteira; 0 quando não dá para saber (descida do servidor). */
    private volatile int filesTotal;

    /**
     * Used as the window title when disconnected and as the suffix of the connected title.
     */
    static final String APP_NAME = "Omega-FTP";

    /**
     * Builds the panels first so every remote-only control is already registered in remoteControls
     * before setRemoteEnabled(false) greys them out. Preferences are then loaded and the last
     * local folder is shown.
     */
    public FtpGui() {
        super(APP_NAME);
        // Closing is handled entirely by the windowClosing listener below, so the frame must not
        // dispose or exit on its own.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setIconImages(OmegaIcon.iconImages());
        setJMenuBar(buildMenuBar());

        JPanel top = new JPanel(new BorderLayout());
        top.setBackground(Theme.BG_PANEL);
        top.add(buildToolBar(), BorderLayout.NORTH);
        top.add(buildQuickConnect(), BorderLayout.SOUTH);

        // Local files go on the left and remote files on the right. Resize weight 0.5 shares extra
        // width equally, and 470 px is only the starting divider position.
        JSplitPane filePanes = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                buildLocalPanel(), buildRemotePanel());
        filePanes.setResizeWeight(0.5);
        filePanes.setDividerLocation(470);

        JSplitPane middle = new JSplitPane(JSplitPane.VERTICAL_SPLIT, filePanes,
                buildQueuePanel());
        // Weight 1.0 sends all extra height to the file tables, so the queue panel keeps its
        // preferred 150 px.
        middle.setResizeWeight(1.0);

        JScrollPane logScroll = new JScrollPane(logPane);
        logScroll.setPreferredSize(new Dimension(100, 130));
        logScroll.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0,
                Theme.LINE));
        logScroll.getViewport().setBackground(Theme.LOG_BG);

        // The log sits on top at a fixed 130 px because weight 0.0 gives it none of the extra
        // space.
        JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                logScroll, middle);
        main.setResizeWeight(0.0);
        main.setDividerLocation(130);

        setLayout(new BorderLayout());
        getContentPane().setBackground(Theme.BG_DEEP);
        add(top, BorderLayout.NORTH);
        add(main, BorderLayout.CENTER);
        add(buildStatusBar(), BorderLayout.SOUTH);

        // O log do cliente escreve direto no painel de log.
        client.setLog(new FtpClient.Log() {
            public void line(String text) {
                logPane.append(text, true);
            }
        });

        // loadPrefs must run before setLocalDir and before the sites menu is built.
        // setRemoteEnabled(false) then disables everything in remoteControls until a login
        // succeeds.
        loadPrefs();
        rebuildSitesMenu();
        setRemoteEnabled(false);
        // The stored folder may no longer exist; setLocalDir then falls back to the home folder
        // instead of failing.
        setLocalDir(new File(PREFS.get("lastLocalDir",
                System.getProperty("user.home"))));

        setSize(1120, 800);
        setMinimumSize(new Dimension(860, 600));
        setLocationRelativeTo(null);

        // The order matters here: rememberWhereIStopped reads the current site and folders and
        // saves the site book before the connection is closed and the process exits.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                rememberWhereIStopped();
                savePrefs();
                client.close();
                dispose();
                System.exit(0);
            }
        });
    }

    // ==================== Montagem da interface ====================

    private JMenuBar buildMenuBar() {
        // Builds four menus. Only the Servidor items go into remoteControls, so they grey out with
        // no connection or while busy; the other items stay enabled.
        JMenuBar bar = new JMenuBar();

        JMenu arquivo = new JMenu("Arquivo");
        // Ctrl+S opens the same site manager as the toolbar button.
        JMenuItem gerenciador = item("Gerenciador de sites...",
                new Runnable() { public void run() { openSiteManager(); } });
        gerenciador.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                InputEvent.CTRL_DOWN_MASK));
        arquivo.add(gerenciador);
        // The "Conectar em" submenu is shared with rebuildSitesMenu, which replaces its items in
        // place.
        arquivo.add(sitesMenu);
        arquivo.addSeparator();
        arquivo.add(item("Conectar",
                new Runnable() { public void run() { connect(); } }));
        arquivo.add(item("Desconectar",
                new Runnable() { public void run() { disconnect(); } }));
        arquivo.addSeparator();
        // Saves the quick-connect fields and closes the connection before terminating the JVM.
        arquivo.add(item("Sair", new Runnable() { public void run() {
            savePrefs();
            client.close();
            System.exit(0);
        }}));

        JMenu servidor = new JMenu("Servidor");
        // The spaces and "F5" are only label text; the real F5 key binding is registered in
        // buildToolBar.
        servidor.add(remoteItem("Atualizar          F5", new Runnable() {
            public void run() { refreshRemote(); }
        }));
        servidor.add(remoteItem("Criar diretório", new Runnable() {
            public void run() { createRemoteFolder(); }
        }));
        servidor.add(remoteItem("Renomear", new Runnable() {
            public void run() { renameRemote(); }
        }));
        servidor.add(remoteItem("Excluir", new Runnable() {
            public void run() { deleteRemote(); }
        }));

        JMenu transferencia = new JMenu("Transferência");
        transferencia.add(item("Cancelar transferência",
                new Runnable() { public void run() { requestCancel(); } }));
        transferencia.add(item("Limpar a fila",
                new Runnable() { public void run() { queueModel.clear(); } }));

        JMenu ajuda = new JMenu("Ajuda");
        ajuda.add(item("Sobre", new Runnable() {
            public void run() { showAbout(); }
        }));

        bar.add(arquivo);
        bar.add(servidor);
        bar.add(transferencia);
        bar.add(ajuda);
        return bar;
    }

    /**
     * Wraps a Runnable as an action listener so every menu item in this class is a one-line
     * declaration.
     */
    private JMenuItem item(String text, final Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) { action.run(); }
        });
        return item;
    }

    /** Item do menu Servidor; entra na lista que fica cinza sem conexão. */
    private JMenuItem remoteItem(String text, final Runnable action) {
        // Registration is what lets setBusy and setRemoteEnabled grey the item out.
        JMenuItem it = item(text, action);
        remoteControls.add(it);
        return it;
    }

    /**
     * Wires the four toolbar buttons and the window-wide F5 binding.
     */
    private JToolBar buildToolBar() {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.setBackground(Theme.BG_PANEL);
        bar.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));

        bar.add(sitesButton);
        bar.addSeparator();
        bar.add(disconnectButton);
        bar.addSeparator();
        bar.add(refreshButton);
        bar.addSeparator();
        bar.add(cancelButton);

        sitesButton.setToolTipText("Gerenciador de sites (Ctrl+S)");
        sitesButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) { openSiteManager(); }
        });
        disconnectButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) { disconnect(); }
        });
        refreshButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) { refreshRemote(); }
        });
        cancelButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) { requestCancel(); }
        });
        // Starts disabled because nothing is running yet; setBusy(true) enables it for each
        // operation.
        cancelButton.setEnabled(false);
        // Among the toolbar buttons, only Atualizar is in remoteControls. The disconnect button is
        // toggled directly by setBusy and setRemoteEnabled, and Sites stays always enabled.
        remoteControls.add(refreshButton);

        // WHEN_IN_FOCUSED_WINDOW makes F5 work whatever component inside the frame has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "atualizarRemoto");
        getRootPane().getActionMap().put("atualizarRemoto", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // F5 is ignored while disconnected or while another operation runs, even though
                // the key binding is always active.
                if (client.isConnected() && !busy) refreshRemote();
            }
        });
        return bar;
    }

    /**
     * Lays the quick-connect controls out in one GridBag row, with x advancing by one column per
     * component.
     */
    private JPanel buildQuickConnect() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(Theme.BG_PANEL);
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 1, 0, Theme.LINE),
                BorderFactory.createEmptyBorder(4, 6, 6, 6)));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 3, 2, 3);
        c.anchor = GridBagConstraints.WEST;
        int x = 0;
        c.gridx = x++; p.add(new JLabel("Host:"), c);
        c.gridx = x++; p.add(hostField, c);
        c.gridx = x++; p.add(new JLabel("Nome de usuário:"), c);
        c.gridx = x++; p.add(userField, c);
        c.gridx = x++; p.add(new JLabel("Senha:"), c);
        c.gridx = x++; p.add(passField, c);
        c.gridx = x++; savePassword.setToolTipText(
                "A senha fica gravada em texto no registro do Windows, na sua conta de usuário (HKCU)");
        p.add(savePassword, c);
        c.gridx = x++; p.add(new JLabel("Porta:"), c);
        c.gridx = x++; p.add(portField, c);
        c.gridx = x++; p.add(quickConnect, c);
        // The empty last cell takes weightx 1, absorbing spare width so the fields stay packed to
        // the left.
        c.gridx = x++; c.weightx = 1; p.add(new JLabel(""), c);

        // One shared action makes Enter in any of the four fields behave like the Conexão rápida
        // button.
        AbstractAction connect = new AbstractAction() {
            public void actionPerformed(ActionEvent e) { connect(); }
        };
        quickConnect.addActionListener(connect);
        hostField.addActionListener(connect);
        userField.addActionListener(connect);
        passField.addActionListener(connect);
        portField.addActionListener(connect);
        return p;
    }

    /**
     * Status text fills the centre, and the progress bar keeps a fixed 280 px on the right.
     */
    private JPanel buildStatusBar() {
        JPanel bar = new JPanel(new BorderLayout(10, 0));
        bar.setBackground(Theme.BG_DEEP);
        bar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.LINE),
                BorderFactory.createEmptyBorder(4, 8, 4, 8)));

        progressBar.setStringPainted(true);
        // With string painting on, an empty string hides the default "0%" until a transfer reports
        // progress.
        progressBar.setString("");
        progressBar.setForeground(Theme.ACCENT);
        progressBar.setPreferredSize(new Dimension(280, 18));

        statusLabel.setForeground(Theme.TEXT_DIM);
        bar.add(statusLabel, BorderLayout.CENTER);
        bar.add(progressBar, BorderLayout.EAST);
        return bar;
    }

    private JComponent buildLocalPanel() {
        // One combo item per filesystem root, e.g. each Windows drive letter, listed by their
        // absolute paths.
        for (File root : File.listRoots()) {
            driveCombo.addItem(root.getAbsolutePath());
        }
        // setLocalDir itself selects the matching drive, which fires this listener. The startsWith
        // test turns that echo into a no-op, so it only navigates when the user picks a root the
        // current folder is not under.
        driveCombo.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Object sel = driveCombo.getSelectedItem();
                if (sel != null && localDir != null
                        && !localDir.getAbsolutePath().startsWith(sel.toString())) {
                    setLocalDir(new File(sel.toString()));
                }
            }
        });
        // Accepts only existing directories. Otherwise it logs the typed path and puts the current
        // folder back in the field.
        localPathField.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                File dir = new File(localPathField.getText().trim());
                if (dir.isDirectory()) {
                    setLocalDir(dir);
                } else {
                    log("! Pasta local inexistente: " + localPathField.getText().trim());
                    localPathField.setText(localDir.getAbsolutePath());
                }
            }
        });

        JPanel header = new JPanel(new BorderLayout(6, 2));
        header.setBackground(Theme.BG_PANEL);
        header.add(sectionLabel("Site local"), BorderLayout.WEST);
        header.add(localPathField, BorderLayout.CENTER);
        header.add(driveCombo, BorderLayout.EAST);
        header.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

        // Applies the shared table setup and the icon renderer for the name column.
        prepareTable(localTable, localModel);
        localPathField.setForeground(Theme.TEXT);

        // Local -> remoto: arrastar linhas para a tabela do servidor envia.
        localTable.setDragEnabled(true);
        // DropMode.ON lets a drop land anywhere on the table; the handler ignores the drop row and
        // always targets the current local folder.
        localTable.setDropMode(DropMode.ON);
        // This handler exports selected local files and accepts remote entries dragged from the
        // server table.
        localTable.setTransferHandler(new LocalTransferHandler());
        // The popup is checked on both press and release because the platforms differ on which
        // mouse event is the popup trigger. A fresh menu is built each time, so its enabled state
        // is current.
        localTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    openLocalRow(localTable.rowAtPoint(e.getPoint()));
                }
            }
            public void mousePressed(MouseEvent e) { maybePopup(e, localTable, localPopup()); }
            public void mouseReleased(MouseEvent e) { maybePopup(e, localTable, localPopup()); }
        });

        JPanel p = new JPanel(new BorderLayout());
        p.add(header, BorderLayout.NORTH);
        p.add(new JScrollPane(localTable), BorderLayout.CENTER);
        p.add(summaryBar(localSummary), BorderLayout.SOUTH);
        return p;
    }

    /**
     * The Enviar item's enabled state is fixed when the menu is built; the menu is rebuilt on
     * every right-click.
     */
    private JPopupMenu localPopup() {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem upload = new JMenuItem("Enviar");
        upload.setEnabled(client.isConnected() && !busy);
        upload.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) { uploadSelected(); }
        });
        menu.add(upload);
        menu.addSeparator();
        menu.add(item("Atualizar", new Runnable() { public void run() {
            setLocalDir(localDir);
        }}));
        return menu;
    }

    /**
     * Lists the folder into localModel, skipping hidden entries and giving folders size 0. It also
     * updates the path field, the summary and the drive combo. A null or non-directory argument
     * falls back to the user's home folder.
     */
    private void setLocalDir(File dir) {
        if (dir == null || !dir.isDirectory()) {
            dir = new File(System.getProperty("user.home"));
        }
        localDir = dir;
        localPathField.setText(dir.getAbsolutePath());

        List<FtpEntry> entries = new ArrayList<FtpEntry>();
        File[] files = dir.listFiles();
        if (files == null) {
            // null = pasta sem permissão de leitura.
            log("! Sem permissão para ler " + dir.getAbsolutePath());
        } else {
            for (File f : files) {
                if (f.isHidden()) continue;
                entries.add(new FtpEntry(f.getName(),
                        f.isDirectory() ? 0 : f.length(),
                        f.isDirectory(),
                        LOCAL_DATE.format(new Date(f.lastModified()))));
            }
        }
        // The second argument adds the ".." row except at a filesystem root, where getParentFile()
        // returns null.
        localModel.setEntries(entries, dir.getParentFile() != null);
        localSummary.setText(summaryText(localModel));

        // Seleciona na combo o disco da pasta atual ("E:\").
        String path = dir.getAbsolutePath();
        // For "E:\work" the root becomes "E:\" and is matched without regard to case. Paths
        // without a drive letter, such as "/home", skip this step.
        if (path.length() >= 2 && path.charAt(1) == ':') {
            String root = path.substring(0, 2) + File.separator;
            for (int i = 0; i < driveCombo.getItemCount(); i++) {
                if (driveCombo.getItemAt(i).equalsIgnoreCase(root)) {
                    driveCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    /**
     * rowAtPoint gives -1 for a click below the last row, hence the early return. The ".." row
     * goes up one level, folders open, and a file is uploaded when connected.
     */
    private void openLocalRow(int row) {
        if (row < 0) return;
        if (localModel.isParentRow(row)) {
            setLocalDir(localDir.getParentFile());
            return;
        }
        // getEntry returning null means the row has no entry to act on, so nothing happens.
        FtpEntry entry = localModel.getEntry(row);
        if (entry == null) return;
        File f = new File(localDir, entry.getName());
        if (entry.isDirectory()) {
            setLocalDir(f);
        } else if (client.isConnected()) {
            // Enquanto outra operação roda, a conexão é dela: o envio não começa.
            if (!busy) uploadFiles(new File[]{f});
        } else {
            status("Conecte em um servidor antes de enviar arquivos.");
        }
    }

    /**
     * Enter in the remote path field changes the server directory on the worker thread and
     * refreshes the listing. The typed text goes to changeDirectory exactly as entered, so both
     * relative and absolute paths reach the server.
     */
    private JComponent buildRemotePanel() {
        remotePathField.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (!client.isConnected()) return;
                // Read on the event thread before run() starts, since the Callable executes on the
                // worker thread.
                final String path = remotePathField.getText().trim();
                run("Trocar de pasta", new Callable<Listing>() {
                    public Listing call() throws Exception {
                        client.changeDirectory(path);
                        return remoteListing();
                    }
                }, applyRemote());
            }
        });

        JPanel header = new JPanel(new BorderLayout(6, 2));
        header.setBackground(Theme.BG_PANEL);
        header.add(sectionLabel("Site remoto"), BorderLayout.WEST);
        header.add(remotePathField, BorderLayout.CENTER);
        header.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

        prepareTable(remoteTable, remoteModel);

        // Remoto -> local: a tabela do servidor é origem de arrastar e destino
        // para soltar arquivos vindos do site local ou do Explorer.
        remoteTable.setDragEnabled(true);
        // Like the local table, the drop row is ignored; dropped files are uploaded into the
        // server's current directory.
        remoteTable.setDropMode(DropMode.ON);
        remoteTable.setTransferHandler(new RemoteTransferHandler());
        remoteTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    openRemoteRow(remoteTable.rowAtPoint(e.getPoint()));
                }
            }
            public void mousePressed(MouseEvent e) { maybePopup(e, remoteTable, remotePopup()); }
            public void mouseReleased(MouseEvent e) { maybePopup(e, remoteTable, remotePopup()); }
        });
        // Both are registered so the path field and the table are disabled with no connection and
        // while an operation runs.
        remoteControls.add(remotePathField);
        remoteControls.add(remoteTable);

        JPanel p = new JPanel(new BorderLayout());
        p.add(header, BorderLayout.NORTH);
        p.add(new JScrollPane(remoteTable), BorderLayout.CENTER);
        p.add(summaryBar(remoteSummary), BorderLayout.SOUTH);
        return p;
    }

    /**
     * Built fresh on every right-click. Each action acts on the current selection at the moment it
     * is clicked.
     */
    private JPopupMenu remotePopup() {
        JPopupMenu menu = new JPopupMenu();
        menu.add(item("Baixar", new Runnable() {
            public void run() { downloadSelected(); }
        }));
        menu.addSeparator();
        menu.add(item("Criar diretório", new Runnable() {
            public void run() { createRemoteFolder(); }
        }));
        menu.add(item("Renomear", new Runnable() {
            public void run() { renameRemote(); }
        }));
        menu.add(item("Excluir", new Runnable() {
            public void run() { deleteRemote(); }
        }));
        menu.addSeparator();
        menu.add(item("Atualizar", new Runnable() {
            public void run() { refreshRemote(); }
        }));
        return menu;
    }

    /**
     * Mirrors openLocalRow for the server. ".." sends a parent-directory command, a folder opens
     * by its name relative to the current directory, and a file is downloaded into the current
     * local folder.
     */
    private void openRemoteRow(int row) {
        if (row < 0 || !client.isConnected()) return;
        if (remoteModel.isParentRow(row)) {
            // Every branch goes through run(), so the listing is only swapped in after the server
            // call completes.
            run("Pasta acima", new Callable<Listing>() {
                public Listing call() throws Exception {
                    client.parentDirectory();
                    return remoteListing();
                }
            }, applyRemote());
            return;
        }
        final FtpEntry entry = remoteModel.getEntry(row);
        if (entry == null) return;
        if (entry.isDirectory()) {
            run("Abrir pasta", new Callable<Listing>() {
                public Listing call() throws Exception {
                    client.changeDirectory(entry.getName());
                    return remoteListing();
                }
            }, applyRemote());
        } else {
            downloadFiles(new FtpEntry[]{entry});
        }
    }

    /**
     * Fixes the queue columns' starting widths; the model must expose at least five columns, or
     * getColumn(4) fails.
     */
    private JComponent buildQueuePanel() {
        queueTable.setRowHeight(20);
        queueTable.getColumnModel().getColumn(0).setPreferredWidth(80);
        queueTable.getColumnModel().getColumn(1).setPreferredWidth(280);
        queueTable.getColumnModel().getColumn(2).setPreferredWidth(90);
        queueTable.getColumnModel().getColumn(3).setPreferredWidth(300);
        queueTable.getColumnModel().getColumn(4).setPreferredWidth(150);

        JPanel p = new JPanel(new BorderLayout());
        JLabel title = sectionLabel("Arquivos na fila");
        title.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
        JPanel head = new JPanel(new BorderLayout());
        head.setBackground(Theme.BG_PANEL);
        head.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Theme.LINE));
        head.add(title, BorderLayout.WEST);
        p.add(head, BorderLayout.NORTH);
        p.add(new JScrollPane(queueTable), BorderLayout.CENTER);
        p.setPreferredSize(new Dimension(100, 150));
        return p;
    }

    // ==================== Conexão ====================

    private void connect() {
        final String host = hostField.getText().trim();
        if (host.isEmpty()) {
            status("Informe o host do servidor.");
            hostField.requestFocusInWindow();
            return;
        }
        final int port;
        try {
            port = Integer.parseInt(portField.getText().trim());
        } catch (NumberFormatException e) {
            status("Porta inválida.");
            return;
        }

        // User is trimmed, but the password is taken exactly as typed.
        final Site site = new Site(host, port, userField.getText().trim());
        site.setPassword(new String(passField.getPassword()));
        site.setSavePassword(savePassword.isSelected());

        // Se já está guardado, mantenha o nome e as memórias do gerenciador:
        // a conexão rápida não apaga nada existente.
        Site saved = siteBook.find(site.getHost(), site.getPort(), site.getUser());
        // Only the display name and the remembered folders are copied over. The credentials and
        // the save-password choice typed in the bar win over the saved ones.
        if (saved != null) {
            site.setName(saved.getName());
            site.setRemoteDir(saved.getRemoteDir());
            site.setLocalDir(saved.getLocalDir());
        }
        connect(site);
    }

    /**
     * Opens a site on the worker thread: connect, log in, optionally change to the remembered
     * remote folder, then list. On success it enables the remote controls and restores the site's
     * local folder. The stored copy from siteBook becomes currentSite.
     */
    private void connect(final Site site) {
        // Fecha o site anterior antes de abrir o novo, gravando onde parou.
        if (client.isConnected()) disconnect();

        // Preenche a barra de conexão rápida com o site escolhido.
        hostField.setText(site.getHost());
        // The fields are refilled so a site picked from the menu or manager shows, and later
        // saves, its own values.
        portField.setText(String.valueOf(site.getPort()));
        userField.setText(site.getUser());
        passField.setText(site.getPassword());
        savePassword.setSelected(site.isSavePassword());

        // Captured before the worker starts so the background login uses these values even if the
        // fields change meanwhile.
        final String user = site.getUser();
        final String password = site.getPassword();

        log("* Conectando em " + site.getHost() + ":" + site.getPort());
        run("Conectar", new Callable<Listing>() {
            public Listing call() throws Exception {
                client.connect(site.getHost(), site.getPort());
                // An empty user logs in as "anonymous" with password "anonymous@". An empty
                // password with a named user also sends "anonymous@".
                client.login(user.isEmpty() ? "anonymous" : user,
                             password.isEmpty() ? "anonymous@" : password);
                if (!site.getRemoteDir().isEmpty()) {
                    client.changeDirectory(site.getRemoteDir());
                }
                return remoteListing();
            }
        }, new Result<Listing>() {
            public void accept(Listing listing) {
                // By now done() has already called setBusy(false), which enabled the controls
                // because the client is connected. This also locks the quick-connect fields.
                setRemoteEnabled(true);
                applyRemote().accept(listing);
                status("Conectado a " + site.getHost());
                log("* Conectado");
                setTitle((user.isEmpty() ? "" : user + "@") + site.getHost() + " - " + APP_NAME);

                if (!site.getLocalDir().isEmpty()
                        && new File(site.getLocalDir()).isDirectory()) {
                    setLocalDir(new File(site.getLocalDir()));
                }

                // remember() returns the stored instance, and later folder updates and saves go to
                // that object rather than the local site.
                currentSite = siteBook.remember(site);
                // Sem "salvar senha", a senha fica só em memória nesta sessão.
                if (!currentSite.isSavePassword()) {
                    currentSite.setPassword(password);
                }
                rebuildSitesMenu();
                // Persists the quick-connect fields of the site just opened, so the next launch
                // starts with them filled in.
                savePrefs();
            }
        });
    }

    /**
     * rememberWhereIStopped must run first, while currentSite and remotePath still describe the
     * open site; afterwards both are reset.
     */
    private void disconnect() {
        rememberWhereIStopped();
        currentSite = null;
        client.close();
        setRemoteEnabled(false);
        remoteModel.clear();
        remotePath = "/";
        remotePathField.setText("");
        remoteSummary.setText(" ");
        setTitle(APP_NAME);
        status("Não conectado");
        log("* Desconectado");
    }

    /** Grava onde paramos neste site, para a próxima conexão voltar aqui. */
    private void rememberWhereIStopped() {
        // Nothing to record when no site is open, e.g. before the first connect or right after
        // disconnect.
        if (currentSite == null) return;
        // A blank path is not stored, so the site's previously remembered folder survives.
        if (remotePath != null && !remotePath.trim().isEmpty()) {
            currentSite.setRemoteDir(remotePath);
        }
        if (localDir != null) {
            currentSite.setLocalDir(localDir.getAbsolutePath());
        }
        siteBook.save();
    }

    /**
     * Records the folders first so the manager shows current values. getChosen() is read once
     * setVisible returns, and a chosen site is connected at once.
     */
    private void openSiteManager() {
        // Grava as pastas abertas neste site antes de mostrar a lista.
        rememberWhereIStopped();
        SiteManagerDialog dialog = new SiteManagerDialog(this, siteBook);
        dialog.setVisible(true);
        // Rebuilt even when nothing was chosen, since sites may have been edited, added or removed
        // in the dialog.
        rebuildSitesMenu();
        Site picked = dialog.getChosen();
        if (picked != null) connect(picked);
    }

    /**
     * Replaces the submenu's items with one entry per saved site, or a single disabled placeholder
     * when the book is empty.
     */
    private void rebuildSitesMenu() {
        sitesMenu.removeAll();
        if (siteBook.all().isEmpty()) {
            JMenuItem empty = new JMenuItem("(nenhum servidor salvo ainda)");
            empty.setEnabled(false);
            sitesMenu.add(empty);
            return;
        }
        for (final Site site : siteBook.all()) {
            // Each item holds its own Site object, so picking it connects with that site's stored
            // data.
            sitesMenu.add(item(site.label(), new Runnable() {
                public void run() { connect(site); }
            }));
        }
    }

    // ==================== Operações remotas ====================

    private void refreshRemote() {
        run("Atualizar", new Callable<Listing>() {
            public Listing call() throws Exception {
                return remoteListing();
            }
        }, applyRemote());
    }

    /**
     * A cancelled dialog returns null, and blank names are ignored. The name is created inside the
     * current server directory before re-listing.
     */
    private void createRemoteFolder() {
        String name = JOptionPane.showInputDialog(this,
                "Nome do diretório a criar em " + remotePath + ":",
                "Criar diretório", JOptionPane.PLAIN_MESSAGE);
        if (name == null || name.trim().isEmpty()) return;
        final String folder = name.trim();
        run("Criar diretório", new Callable<Listing>() {
            public Listing call() throws Exception {
                client.makeDirectory(folder);
                return remoteListing();
            }
        }, applyRemote());
    }

    /**
     * Works only with exactly one selected entry. A cancelled dialog, a blank name or the
     * unchanged name all stop before any server call.
     */
    private void renameRemote() {
        List<FtpEntry> sel = selectedRemote();
        if (sel.size() != 1) {
            status("Selecione um único item para renomear.");
            return;
        }
        final String from = sel.get(0).getName();
        String to = JOptionPane.showInputDialog(this, "Novo nome:", from);
        if (to == null || to.trim().isEmpty() || to.trim().equals(from)) return;
        final String newName = to.trim();
        run("Renomear", new Callable<Listing>() {
            public Listing call() throws Exception {
                client.rename(from, newName);
                return remoteListing();
            }
        }, applyRemote());
    }

    /**
     * Asks for confirmation, then removes directories and deletes files one by one. If one removal
     * throws, the rest are not tried and run() reports the failure. The table keeps the old
     * listing until the next refresh, even for entries already removed.
     */
    private void deleteRemote() {
        final List<FtpEntry> sel = selectedRemote();
        if (sel.isEmpty()) {
            status("Selecione o que deseja excluir.");
            return;
        }
        // One item is named in the question, e.g. Excluir "a.txt" do servidor?; several give a
        // count, e.g. "Excluir 3 itens do servidor?".
        String question = sel.size() == 1
                ? "Excluir \"" + sel.get(0).getName() + "\" do servidor?"
                : "Excluir " + sel.size() + " itens do servidor?";
        if (JOptionPane.showConfirmDialog(this, question + "\nA ação não pode ser desfeita.",
                "Confirmar exclusão",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                != JOptionPane.YES_OPTION) {
            return;
        }
        run("Excluir", new Callable<Listing>() {
            public Listing call() throws Exception {
                for (FtpEntry entry : sel) {
                    if (entry.isDirectory()) {
                        client.removeDirectory(entry.getName());
                    } else {
                        client.deleteFile(entry.getName());
                    }
                }
                return remoteListing();
            }
        }, applyRemote());
    }

    // ==================== Envio (local -> remoto) ====================

    private void uploadSelected() {
        // selectedOf already dropped rows without an entry. Each entry is resolved against the
        // current local folder.
        List<FtpEntry> sel = selectedLocal();
        final List<File> files = new ArrayList<File>();
        for (FtpEntry entry : sel) files.add(new File(localDir, entry.getName()));
        if (files.isEmpty()) {
            status("Selecione o que enviar.");
            return;
        }
        uploadFiles(files.toArray(new File[0]));
    }

    /**
     * Uploads files and whole folders into the server's current directory. The working directory
     * is read first and restored in the finally block, even after a failure or a cancel, before
     * the final listing is taken.
     */
    private void uploadFiles(final File[] items) {
        run("Enviar", new Callable<Listing>() {
            public Listing call() throws Exception {
                // Reset on the worker thread at the start of each batch, so the counter shown by
                // progressCounter restarts at 1.
                filesDone = 0;
                // Counted up front by walking the chosen folders, so uploads can show "n/total".
                filesTotal = countFiles(items);
                String origin = client.printWorkingDirectory();
                try {
                    for (File item : items) {
                        if (cancelRequested) break;
                        if (item.isDirectory()) {
                            uploadTree(item, origin);
                        } else {
                            uploadOneFile(item, origin);
                        }
                    }
                } finally {
                    try { client.changeDirectory(origin); } catch (Exception ignored) {}
                }
                return remoteListing();
            }
        }, applyRemote());
    }

    /** Envia uma pasta inteira, criando a mesma árvore no servidor. */
    private void uploadTree(File folder, String parent) throws Exception {
        String name = folder.getName();
        log("* Pasta: " + name);
        try {
            client.makeDirectory(name);
        } catch (FtpException e) {
            // A pasta pode já existir no servidor.
            log("* " + name + ": " + e.getMessage() + " (seguindo)");
        }
        client.changeDirectory(name);
        // Builds the display path for queue rows: parent "/" with "docs" gives "/docs", and parent
        // "/site" gives "/site/docs".
        String remote = parent.endsWith("/") ? parent + name : parent + "/" + name;

        File[] children = folder.listFiles();
        if (children == null) {
            log("! Sem permissão para ler a pasta local " + folder.getAbsolutePath());
        } else {
            for (File child : children) {
                if (cancelRequested) break;
                if (isSymbolicLink(child)) {
                    // Atalhos não são enviados.
                    log("* Atalho ignorado: " + child.getName());
                } else if (child.isDirectory()) {
                    uploadTree(child, remote);
                } else {
                    uploadOneFile(child, remote);
                }
            }
        }
        client.parentDirectory();
    }

    /**
     * Adds a queue row, uploads one file into the current server directory with live progress, and
     * then checks the size. An exception marks the row Falhou and propagates, ending the whole
     * batch.
     */
    private void uploadOneFile(File file, String remoteDir) throws Exception {
        TransferQueueModel.Item item = queueModel.add(true, file.getName(),
                file.length(), remoteDir);
        // The row is added before this check, so files skipped after a cancel still appear in the
        // queue as Cancelado.
        if (cancelRequested) {
            queueModel.setStatus(item, "Cancelado");
            return;
        }
        queueModel.setStatus(item, "Enviando");
        // Incremented before the transfer, so the counter shows the file now in progress, e.g. the
        // second of three shows "(2/3)".
        filesDone++;
        setTransferLabel(file.getName() + progressCounter());
        // Closed in the finally block, whether the upload succeeds or throws.
        InputStream in = new FileInputStream(file);
        try {
            client.upload(in, file.getName(), file.length(), progress());
        } catch (Exception e) {
            queueModel.setStatus(item, "Falhou");
            throw e;
        } finally {
            in.close();
        }
        // A cancel noticed during the transfer skips the size check, since the server copy is not
        // expected to be complete.
        if (cancelRequested) {
            queueModel.setStatus(item, "Cancelado");
        } else {
            confirmUpload(item, file);
        }
    }

    // ==================== Download (remoto -> local) ====================

    private void downloadSelected() {
        // Both files and folders may be selected; folders are downloaded recursively.
        List<FtpEntry> sel = selectedRemote();
        if (sel.isEmpty()) {
            status("Selecione o que baixar.");
            return;
        }
        downloadFiles(sel.toArray(new FtpEntry[0]));
    }

    private void downloadFiles(final FtpEntry[] items) {
        // Captured on the event thread when the download starts, so browsing elsewhere locally
        // during the transfer does not change where files land.
        final File targetDir = localDir;
        run("Baixar", new Callable<Listing>() {
            public Listing call() throws Exception {
                filesDone = 0;
                // O total do lote não é conhecido de antemão: só dá para
                // numerar, não dá para dizer "3 de 12".
                filesTotal = 0;
                // The server directory is read before any descent and restored in the finally
                // block, so the final listing shows where the user started.
                String origin = client.printWorkingDirectory();
                try {
                    for (FtpEntry item : items) {
                        if (cancelRequested) break;
                        if (item.isDirectory()) {
                            downloadTree(item, targetDir);
                        } else {
                            downloadOneFile(item, targetDir);
                        }
                    }
                } finally {
                    try { client.changeDirectory(origin); } catch (Exception ignored) {}
                }
                return remoteListing();
            }
        }, new Result<Listing>() {
            public void accept(Listing listing) {
                // After success both sides refresh: the server listing, and the target folder so
                // the new files show in the local table.
                applyRemote().accept(listing);
                setLocalDir(targetDir);
            }
        });
    }

    /**
     * Refuses names isSafeName rejects, creates the local folder if missing, enters the server
     * folder, lists it, and downloads each entry recursively. It then steps back up one level.
     */
    private void downloadTree(FtpEntry folder, File parent) throws Exception {
        if (!isSafeName(folder.getName())) {
            // O nome vem do servidor e vira caminho local.
            log("! Pasta com nome recusado pelo Windows, pulada: " + folder.getName());
            return;
        }
        File local = new File(parent, folder.getName());
        // An existing directory passes without calling mkdirs. A plain file with the same name
        // fails both tests and makes the folder be skipped.
        if (!local.isDirectory() && !local.mkdirs()) {
            // mkdirs() não lança exceção quando falha: pare aqui.
            log("! Não consegui criar a pasta local " + local.getAbsolutePath());
            return;
        }
        log("* Pasta: " + folder.getName());
        client.changeDirectory(folder.getName());
        // Listed fresh from the server at each level. Files found here have no queue row until
        // downloadOneFile adds one.
        for (FtpEntry entry : client.list()) {
            if (cancelRequested) break;
            if (entry.isDirectory()) {
                downloadTree(entry, local);
            } else {
                downloadOneFile(entry, local);
            }
        }
        client.parentDirectory();
    }

    /**
     * Writes one server file into the target folder, overwriting a local file of the same name.
     * Progress goes to the status bar, and the size check runs afterwards unless cancelled.
     */
    private void downloadOneFile(FtpEntry entry, File targetDir) throws Exception {
        if (!isSafeName(entry.getName())) {
            // O nome vem do servidor; só grava o que cabe na pasta de destino.
            log("! Arquivo com nome suspeito, pulado: " + entry.getName());
            return;
        }
        TransferQueueModel.Item item = queueModel.add(false, entry.getName(),
                entry.getSize(), targetDir.getAbsolutePath());
        if (cancelRequested) {
            queueModel.setStatus(item, "Cancelado");
            return;
        }
        queueModel.setStatus(item, "Baixando");
        filesDone++;
        setTransferLabel(entry.getName() + progressCounter());
        File dest = new File(targetDir, entry.getName());
        // Opening the stream creates or truncates the destination before any byte arrives.
        OutputStream out = new FileOutputStream(dest);
        try {
            client.download(entry.getName(), out, progress());
        } catch (Exception e) {
            queueModel.setStatus(item, "Falhou");
            throw e;
        } finally {
            out.close();
        }
        // On cancel, the partly written local copy is deleted so no truncated file remains.
        if (cancelRequested) {
            dest.delete();
            queueModel.setStatus(item, "Cancelado");
        } else {
            confirmDownload(item, entry, dest);
        }
    }

    // ==================== Confirmação por tamanho ====================

    /** Contador de arquivos do lote para a barra de status, ex.: "  (2/3)". */
    private String progressCounter() {
        if (filesTotal > 1) {
            return "  (" + filesDone + "/" + filesTotal + ")";
        }
        if (filesTotal == 0 && filesDone > 1) {
            // Descida do servidor: o total do lote não existe naquele instante.
            return "  (" + filesDone + "º arquivo)";
        }
        return "";
    }

    /** Quantos arquivos há de verdade no que o usuário escolheu, descendo nas pastas. */
    private static int countFiles(File[] items) {
        int count = 0;
        for (File item : items) {
            // Atalhos não entram na contagem.
            if (isSymbolicLink(item)) continue;
            if (item.isDirectory()) {
                File[] children = item.listFiles();
                if (children != null) count += countFiles(children);
            } else if (item.isFile()) {
                count++;
            }
        }
        return count;
    }

    /** Diz se o arquivo é um link simbólico; se o teste falhar, devolve false. */
    private static boolean isSymbolicLink(File file) {
        try {
            return Files.isSymbolicLink(file.toPath());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Nome que a descida pode gravar na pasta local: não vazio, nem "." ou
     * "..", sem barras e sem os caracteres proibidos pelo Windows.
     */
    private static boolean isSafeName(String name) {
        if (name == null || name.trim().isEmpty()
                || name.equals(".") || name.equals("..")) return false;
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) return false;
        // :, *, ?, ", <, > e | são proibidos pelo próprio Windows.
        for (char bad : new char[]{':', '*', '?', '"', '<', '>', '|'}) {
            if (name.indexOf(bad) >= 0) return false;
        }
        return true;
    }

    /** Confere se o tamanho no servidor (SIZE) bate com o do arquivo enviado. */
    private void confirmUpload(TransferQueueModel.Item item, File file) throws Exception {
        long remote = client.size(file.getName());
        if (remote < 0) {
            queueModel.setStatus(item, "Concluído (servidor não informa tamanho)");
            log("* " + file.getName() + " enviado. O servidor não respondeu ao SIZE, "
                    + "então não deu para conferir.");
        } else if (remote != file.length()) {
            // E.g. 1000 bytes sent but 990 on the server marks the row as an error and logs a
            // request to send it again.
            queueModel.setStatus(item, "ERRO: servidor tem " + remote + " B");
            log("! " + file.getName() + ": enviei " + file.length()
                    + " B mas o servidor ficou com " + remote + " B. Envie de novo.");
        } else {
            queueModel.setStatus(item, "Concluído - " + remote + " B conferidos");
            log("* " + file.getName() + " enviado e conferido no servidor: "
                    + remote + " B iguais");
        }
    }

    /**
     * Mesma conferência no sentido oposto: o arquivo que desceu tem o tamanho
     * que o servidor anunciou na listagem? Sem tamanho anunciado, não há o
     * que comparar.
     */
    private void confirmDownload(TransferQueueModel.Item item, FtpEntry entry, File dest) {
        long local = dest.length();
        boolean listed = entry.getSize() > 0;
        if (listed && local != entry.getSize()) {
            queueModel.setStatus(item, "ERRO: chegou " + local + " B");
            log("! " + entry.getName() + ": o servidor anunciou " + entry.getSize()
                    + " B mas chegaram " + local + " B. Baixe de novo.");
        } else {
            queueModel.setStatus(item, "Concluído - " + local + " B conferidos");
            log("* " + entry.getName() + " baixado e conferido: " + local + " B");
        }
    }

    /**
     * Only raises the flag. Work already running stops when a loop or FtpClient's isCancelled
     * check next reads it, and the button is disabled so the request is not repeated.
     */
    private void requestCancel() {
        cancelRequested = true;
        cancelButton.setEnabled(false);
        log("* Cancelamento pedido");
    }

    // ==================== Transferência em background ====================

    /** Lista remota e o caminho atual do servidor. */
    private static class Listing {
        final String path;
        final List<FtpEntry> entries;
        Listing(String path, List<FtpEntry> entries) {
            this.path = path;
            this.entries = entries;
        }
    }

    /**
     * Callback for a successful result, always invoked from SwingWorker.done() on the event
     * thread.
     */
    private interface Result<T> {
        void accept(T result);
    }

    /**
     * Runs on the worker thread: reads the working directory first, then lists it.
     */
    private Listing remoteListing() throws Exception {
        return new Listing(client.printWorkingDirectory(), client.list());
    }

    /**
     * Returns a fresh callback each time. It copies the listing into remotePath, the path field,
     * the table and the summary. The ".." row appears unless the path is exactly "/".
     */
    private Result<Listing> applyRemote() {
        return new Result<Listing>() {
            public void accept(Listing listing) {
                remotePath = listing.path;
                remotePathField.setText(listing.path);
                remoteModel.setEntries(listing.entries, !"/".equals(listing.path));
                remoteSummary.setText(summaryText(remoteModel));
            }
        };
    }

    /**
     * Roda a operação fora da EDT e, no fim, devolve o resultado para a EDT.
     * Assim a interface não congela e o progresso aparece no meio do caminho.
     */
    private <T> void run(final String title, final Callable<T> job,
                         final Result<T> onSuccess) {
        setBusy(true);
        cancelRequested = false;
        new SwingWorker<T, Void>() {
            @Override
            protected T doInBackground() throws Exception {
                return job.call();
            }

            @Override
            protected void done() {
                // Idle state and a cleared progress bar come before the callback, so onSuccess
                // sees controls already enabled according to the live connection.
                setBusy(false);
                resetProgress();
                try {
                    // get() rethrows the job's exception wrapped in an ExecutionException, and an
                    // exception from onSuccess lands in the same catch. Either way the operation
                    // is reported as failed under its title.
                    onSuccess.accept(get());
                } catch (Exception e) {
                    // Unwraps to the original cause; when it has no message, its toString() (class
                    // name) is shown instead.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    String msg = cause.getMessage() == null ? cause.toString() : cause.getMessage();
                    log("! " + title + ": " + msg);
                    status(title + " falhou: " + msg);
                    // Se a conexão morreu no meio, refletir isso na interface
                    // evita cliques que vão falhar sem explicação.
                    if (!client.isConnected()) setRemoteEnabled(false);
                }
            }
        }.execute();
    }

    /**
     * A control in remoteControls is usable only when both idle and connected. Quick connect
     * depends only on being idle, and Cancel is its exact opposite.
     */
    private void setBusy(boolean busy) {
        this.busy = busy;
        boolean connected = client.isConnected();
        quickConnect.setEnabled(!busy);
        disconnectButton.setEnabled(!busy && connected);
        for (JComponent c : remoteControls) {
            c.setEnabled(!busy && connected);
        }
        cancelButton.setEnabled(busy);
        setCursor(busy
                ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)
                : Cursor.getDefaultCursor());
    }

    /**
     * Called on login success and on disconnect. While connected, the quick-connect text fields
     * are locked, but the quick-connect button itself is left alone.
     */
    private void setRemoteEnabled(boolean connected) {
        disconnectButton.setEnabled(connected);
        for (JComponent c : remoteControls) {
            c.setEnabled(connected);
        }
        hostField.setEnabled(!connected);
        userField.setEnabled(!connected);
        passField.setEnabled(!connected);
        portField.setEnabled(!connected);
    }

    /**
     * Also clears transferLabel, so a late progress update cannot show the finished file's name.
     */
    private void resetProgress() {
        transferLabel = "";
        progressBar.setIndeterminate(false);
        progressBar.setValue(0);
        progressBar.setString("");
    }

    /**
     * Written by the worker in setTransferLabel and read inside the invokeLater runnable on the
     * event thread, hence volatile.
     */
    private volatile String transferLabel = "";

    /** Nome do arquivo em curso, com o contador do lote. */
    private void setTransferLabel(String text) {
        transferLabel = text;
        lastProgressPaint = 0;
    }

    /**
     * Progresso do cliente repassado à EDT, no máximo a cada 100 ms
     * (a última atualização sempre passa).
     */
    private long lastProgressPaint;
    /**
     * Builds the callback FtpClient calls during a transfer. E.g. after a paint at time 1000, an
     * update at 1050 with sent < total is dropped, while the final one with sent == total always
     * paints.
     */
    private FtpClient.Progress progress() {
        return new FtpClient.Progress() {
            public void update(long sent, final long total) {
                long now = System.currentTimeMillis();
                if (now - lastProgressPaint < 100L && sent < total) {
                    return;
                }
                lastProgressPaint = now;
                // E.g. 512 of 2048 bytes gives 25. An unknown total (0 or less) gives -1, which
                // switches the bar to indeterminate mode with no percent text.
                final int pct = total > 0 ? (int) (sent * 100 / total) : -1;
                final String label = FileTableModel.formatSize(sent)
                        + (total > 0 ? " de " + FileTableModel.formatSize(total) : "");
                // Computed on the worker thread but applied to Swing components only on the event
                // thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (pct >= 0) {
                            progressBar.setIndeterminate(false);
                            // Capped at 100 in case sent exceeds the announced total.
                            progressBar.setValue(Math.min(pct, 100));
                        } else {
                            progressBar.setIndeterminate(true);
                        }
                        progressBar.setString(pct >= 0 ? pct + "%" : "");
                        statusLabel.setText(transferLabel + "   " + label);
                    }
                });
            }

            // This is how FtpClient sees the window's cancel flag in the middle of a transfer.
            public boolean isCancelled() {
                return cancelRequested;
            }
        };
    }

    // ==================== Arrastar e soltar ====================

    /** Entradas remotas arrastadas: nome, tamanho e se é pasta. */
    private static class RemoteFiles implements Serializable {
        final String[] names;
        final long[] sizes;
        final boolean[] dirs;

        RemoteFiles(List<FtpEntry> entries) {
            names = new String[entries.size()];
            sizes = new long[entries.size()];
            dirs = new boolean[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                names[i] = entries.get(i).getName();
                sizes[i] = entries.get(i).getSize();
                dirs[i] = entries.get(i).isDirectory();
            }
        }
    }

    /**
     * Only RemoteTransferHandler produces this flavor, and only LocalTransferHandler accepts it.
     * Remote rows can therefore be dropped on the local table but not back on the server table.
     */
    private static final DataFlavor REMOTE_FLAVOR = new DataFlavor(
            RemoteFiles.class, "Arquivos remotos FTP");

    /** Transferable de um único formato, com o dado já pronto. */
    private static class SimpleTransferable implements Transferable {
        private final DataFlavor flavor;
        private final Object data;

        SimpleTransferable(DataFlavor flavor, Object data) {
            this.flavor = flavor;
            this.data = data;
        }

        public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{flavor}; }
        public boolean isDataFlavorSupported(DataFlavor f) { return flavor.equals(f); }
        public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
            if (!flavor.equals(f)) throw new UnsupportedFlavorException(f);
            return data;
        }
    }

    /** Site local: arrasta arquivos para o servidor e recebe itens remotos para baixar. */
    private class LocalTransferHandler extends TransferHandler {
        @Override
        public int getSourceActions(JComponent c) { return COPY; }

        @Override
        protected Transferable createTransferable(JComponent c) {
            List<File> files = new ArrayList<File>();
            for (FtpEntry entry : selectedLocal()) {
                files.add(new File(localDir, entry.getName()));
            }
            // Returning null when nothing real is selected cancels the drag before it starts.
            return files.isEmpty() ? null : new SimpleTransferable(DataFlavor.javaFileListFlavor, files);
        }

        @Override
        public boolean canImport(TransferSupport support) {
            // Refused while busy or disconnected, so a drop cannot start a second operation on the
            // shared connection.
            return !busy && client.isConnected()
                    && support.isDataFlavorSupported(REMOTE_FLAVOR);
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) return false;
            try {
                RemoteFiles data = (RemoteFiles) support.getTransferable()
                        .getTransferData(REMOTE_FLAVOR);
                FtpEntry[] items = new FtpEntry[data.names.length];
                for (int i = 0; i < items.length; i++) {
                    // Rebuilt with an empty date but the original size, so confirmDownload can
                    // still compare announced and received bytes.
                    items[i] = new FtpEntry(data.names[i], data.sizes[i], data.dirs[i], "");
                }
                if (items.length == 0) return false;
                downloadFiles(items);
                return true;
            } catch (Exception e) {
                log("! Arrastar para baixar: " + e.getMessage());
                return false;
            }
        }
    }

    /** Site remoto: aceita o que vem do site local ou do Explorer. */
    private class RemoteTransferHandler extends TransferHandler {
        @Override
        public int getSourceActions(JComponent c) { return COPY; }

        @Override
        protected Transferable createTransferable(JComponent c) {
            List<FtpEntry> entries = selectedRemote();
            return entries.isEmpty() ? null
                    : new SimpleTransferable(REMOTE_FLAVOR, new RemoteFiles(entries));
        }

        @Override
        public boolean canImport(TransferSupport support) {
            return !busy && client.isConnected()
                    && support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) return false;
            try {
                List<File> files = (List<File>) support.getTransferable()
                        .getTransferData(DataFlavor.javaFileListFlavor);
                List<File> valid = new ArrayList<File>();
                // Paths that no longer exist are dropped; if none remain, nothing is uploaded.
                for (File f : files) if (f.exists()) valid.add(f);
                if (valid.isEmpty()) {
                    status("Nada para enviar.");
                    return false;
                }
                uploadFiles(valid.toArray(new File[0]));
                return true;
            } catch (Exception e) {
                log("! Arrastar para enviar: " + e.getMessage());
                return false;
            }
        }
    }

    // ==================== Utilitários de UI ====================

    private List<FtpEntry> selectedLocal() {
        return selectedOf(localTable, localModel);
    }

    private List<FtpEntry> selectedRemote() {
        return selectedOf(remoteTable, remoteModel);
    }

    /**
     * getSelectedRows returns view indexes that go straight to the model, which holds only while
     * the tables have no row sorter. Rows for which getEntry returns null are left out.
     */
    private static List<FtpEntry> selectedOf(JTable table, FileTableModel model) {
        List<FtpEntry> out = new ArrayList<FtpEntry>();
        for (int view : table.getSelectedRows()) {
            FtpEntry entry = model.getEntry(view);
            if (entry != null) out.add(entry);
        }
        return out;
    }

    private void status(String message) {
        statusLabel.setText(message);
    }

    private void log(String message) {
        logPane.append(message, true);
    }

    /** Rodapé do site: quantos arquivos e pastas, e o tamanho total. */
    private static String summaryText(FileTableModel model) {
        int files = 0, folders = 0;
        for (int i = 0; i < model.getRowCount(); i++) {
            FtpEntry entry = model.getEntry(i);
            if (entry == null) continue;
            if (entry.isDirectory()) folders++; else files++;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(files).append(files == 1 ? " arquivo" : " arquivos");
        sb.append(" e ").append(folders).append(folders == 1 ? " pasta" : " pastas");
        if (files > 0) {
            sb.append(". Tamanho total: ").append(FileTableModel.formatSize(model.getTotalSize()));
        }
        return sb.toString();
    }

    /**
     * Styles the label as a dim footer with a top rule, for the panel's bottom edge.
     */
    private static JComponent summaryBar(JLabel label) {
        label.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        label.setFont(label.getFont().deriveFont(Font.PLAIN));
        label.setForeground(Theme.TEXT_DIM);
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(Theme.BG_PANEL);
        bar.add(label, BorderLayout.CENTER);
        bar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.LINE));
        return bar;
    }

    private static JLabel sectionLabel(String text) {
        // Uppercase section titles, e.g. "Site local" shows as "SITE LOCAL".
        JLabel l = new JLabel(text.toUpperCase());
        l.setForeground(Theme.ACCENT);
        l.setFont(Theme.sectionFont(l.getFont()));
        return l;
    }

    /**
     * Shared setup for both file tables. Four columns are assumed, and the first gets the icon
     * renderer bound to the table's own model.
     */
    private void prepareTable(JTable table, FileTableModel model) {
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setRowHeight(22);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setFillsViewportHeight(true);
        Theme.styleTable(table);
        table.getColumnModel().getColumn(0).setPreferredWidth(205);
        table.getColumnModel().getColumn(1).setPreferredWidth(75);
        table.getColumnModel().getColumn(2).setPreferredWidth(85);
        table.getColumnModel().getColumn(3).setPreferredWidth(120);
        table.getColumnModel().getColumn(0).setCellRenderer(new NameRenderer(model));
    }

    /**
     * A right-click on an unselected row selects only that row. A right-click inside the current
     * selection keeps it, so the popup acts on all selected rows.
     */
    private static void maybePopup(MouseEvent e, JTable table, JPopupMenu menu) {
        if (!e.isPopupTrigger()) return;
        int row = table.rowAtPoint(e.getPoint());
        if (row >= 0 && !table.isRowSelected(row)) {
            table.setRowSelectionInterval(row, row);
        }
        menu.show(table, e.getX(), e.getY());
    }

    /** Ícone de pasta/arquivo/voltar, do visual de sistema. */
    private static class NameRenderer extends DefaultTableCellRenderer {
        private static final Icon FOLDER = UIManager.getIcon("FileView.directoryIcon");
        private static final Icon FILE = UIManager.getIcon("FileView.fileIcon");
        private static final Icon UP = UIManager.getIcon("FileChooser.upFolderIcon");
        private final FileTableModel model;

        NameRenderer(FileTableModel model) {
            this.model = model;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean selected, boolean focus, int row, int column) {
            super.getTableCellRendererComponent(table, value, selected, focus, row, column);
            if (model.isParentRow(row)) {
                setIcon(UP);
            } else {
                FtpEntry entry = model.getEntry(row);
                setIcon(entry != null && entry.isDirectory() ? FOLDER : FILE);
            }
            return this;
        }
    }

    /**
     * Static text only; it performs no checks of the connection or client.
     */
    private void showAbout() {
        JOptionPane.showMessageDialog(this,
                APP_NAME + "\n\n" +
                "Cliente FTP em Java puro: protocolo FTP (RFC 959) escrito\n" +
                "direto sobre Socket, sem bibliotecas externas.\n" +
                "Modo passivo, transferência binária, listagem MLSD ou LIST.\n\n" +
                "Confere o tamanho no servidor depois de cada envio.\n" +
                "Não faz FTPS/TLS: a senha trafega sem criptografia.",
                "Sobre o " + APP_NAME, JOptionPane.INFORMATION_MESSAGE);
    }

    // ==================== Preferências ====================

    private void loadPrefs() {
        hostField.setText(PREFS.get("host", ""));
        userField.setText(PREFS.get("user", ""));
        portField.setText(PREFS.get("port", "21"));
        savePassword.setSelected(PREFS.getBoolean("savePassword", false));
        if (savePassword.isSelected()) {
            passField.setText(PREFS.get("password", ""));
        }
    }

    /**
     * Writes the current quick-connect fields and last local folder. When save-password is off,
     * any earlier stored password is removed rather than left behind.
     */
    private void savePrefs() {
        PREFS.put("host", hostField.getText().trim());
        PREFS.put("user", userField.getText().trim());
        PREFS.put("port", portField.getText().trim());
        PREFS.putBoolean("savePassword", savePassword.isSelected());
        if (savePassword.isSelected()) {
            PREFS.put("password", new String(passField.getPassword()));
        } else {
            PREFS.remove("password");
        }
        if (localDir != null) {
            PREFS.put("lastLocalDir", localDir.getAbsolutePath());
        }
    }

    /**
     * Theme.apply runs before any component exists so every widget picks up the styling. The
     * window is then created on the event thread, but only after TelaLicenca.pedir returns true.
     */
    public static void main(String[] args) {
        Theme.apply();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Se a licença não for aceita, encerra sem criar a janela.
                if (!TelaLicenca.pedir()) System.exit(0);
                new FtpGui().setVisible(true);
            }
        });
    }
}
