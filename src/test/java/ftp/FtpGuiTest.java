/*
 * Drives the main FtpGui window through its real Swing components, using a fresh FtpTestServer and
 * local directory for each test. Before each test the saved sites file is deleted and the window
 * is opened. Fields are found by their labels, the two file tables by their screen position, and
 * the queue and status label by their models and neighbours. Background work counts as finished
 * when the "Conexão rápida" button is enabled again. Every wait polls through Gui.waitFor until
 * both the status text and that idle state match.
 */
package ftp;

import static ftp.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

/** Os trabalhos da janela principal, já depois da licença, contra um servidor FTP de verdade. */
class FtpGuiTest {

    /**
     * Where the window saves its sites. It is deleted before each test and read back to check what
     * was saved.
     */
    static final File SITES = new File(System.getProperty("user.home"), ".omega-ftp/sites.properties");

    private FtpTestServer server;
    private File local;
    private FtpGui gui;
    private JTextField host, user, pass, port, localPath, remotePath;
    private JTable localTable, remoteTable, queue;
    private JLabel status;

    @BeforeAll
    static void theme() {
        // Applied once, before any window is created.
        Theme.apply();
    }

    @BeforeEach
    void open(TestInfo info) throws Exception {
        String name = info.getTestMethod().get().getName();
        server = new FtpTestServer("gui-" + name);
        local = FtpTestServer.freshDir("target/local/" + name);
        Files.deleteIfExists(SITES.toPath());
        gui = call(() -> {
            FtpGui g = new FtpGui();
            // The window must be showing: getLocationOnScreen, used below to tell the tables
            // apart, throws on a component that is not on screen.
            g.setVisible(true);
            return g;
        });
        host = fieldAfter(gui, "Host:");
        user = fieldAfter(gui, "Nome de usuário:");
        pass = fieldAfter(gui, "Senha:");
        port = fieldAfter(gui, "Porta:");
        localPath = fieldAfter(gui, "SITE LOCAL");
        remotePath = fieldAfter(gui, "SITE REMOTO");
        // Both file panes use FileTableModel; sorting them by x makes the leftmost the local pane
        // and the other the remote pane.
        List<JTable> files = all(gui).stream()
                .filter(c -> c instanceof JTable && ((JTable) c).getModel() instanceof FileTableModel)
                .map(c -> (JTable) c)
                .sorted(Comparator.comparingInt(t -> t.getLocationOnScreen().x))
                .collect(Collectors.toList());
        localTable = files.get(0);
        remoteTable = files.get(1);
        queue = find(gui, JTable.class, t -> t.getModel() instanceof TransferQueueModel);
        // The status label is the one whose parent also holds a JProgressBar.
        status = find(gui, JLabel.class, l -> all(l.getParent()).stream().anyMatch(c -> c instanceof JProgressBar));
        goLocal(local);
    }

    @AfterEach
    void close() throws Exception {
        run(gui::dispose);
        server.close();
    }

    private void goLocal(File dir) throws Exception {
        run(() -> {
            localPath.setText(dir.getPath());
            // postActionEvent fires the field's action listeners, like pressing Enter in it.
            localPath.postActionEvent();
        });
    }

    private void fillQuickConnect(String password) throws Exception {
        run(() -> {
            host.setText("127.0.0.1");
            user.setText(FtpTestServer.USER);
            pass.setText(password);
            port.setText(String.valueOf(server.port));
        });
    }

    private void connect() throws Exception {
        fillQuickConnect(FtpTestServer.PASSWORD);
        click(button(gui, "Conexão rápida"));
        // Waits for both the success status and the end of the background work, so the next step
        // does not race the first listing.
        waitIdle("Conectado a 127.0.0.1");
    }

    private void waitStatus(String text) throws Exception {
        waitFor("status " + text, () -> status.getText().startsWith(text));
    }

    /** Espera o status e o fim do trabalho em segundo plano. */
    private void waitIdle(String text) throws Exception {
        waitFor("status " + text, () -> status.getText().startsWith(text) && idle());
    }

    /** Sem trabalho em segundo plano: só então a conexão rápida volta a valer. */
    private boolean idle() {
        // The quick-connect button is used as the signal that no background job is running.
        return button(gui, "Conexão rápida").isEnabled();
    }

    private void waitRows(JTable table, String... names) throws Exception {
        waitFor("linhas " + String.join(", ", names), () -> {
            // Passes only when every name is present and the window is idle.
            for (String n : names) if (row(table, n) < 0) return false;
            return idle();
        });
    }

    private static byte[] write(File file, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeatable, and files of different sizes get
        // different bytes.
        new Random(size).nextBytes(data);
        // Creates parent folders for nested paths such as arvore/sub/c.txt.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    private static void assertSameBytes(File expected, File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()),
                actual.getPath());
    }

    private static Properties sites() throws Exception {
        Properties p = new Properties();
        try (Reader r = new FileReader(SITES)) {
            p.load(r);
        }
        return p;
    }

    /** Os status da fila; chamar na EDT. */
    private List<String> queueStatuses() {
        List<String> out = new ArrayList<>();
        // Column 4 of the queue holds the status text.
        for (int r = 0; r < queue.getRowCount(); r++) out.add((String) queue.getValueAt(r, 4));
        return out;
    }

    private void waitQueueDone(int rows) throws Exception {
        waitFor(rows + " transferências concluídas", () -> queue.getRowCount() == rows && idle()
                && queueStatuses().stream().allMatch(s -> s.matches("Concluído - \\d+ B conferidos")));
    }

    /** Arrasta as linhas selecionadas de uma tabela e solta na outra. */
    private static void drag(JTable from, JTable to) throws Exception {
        // A private Clipboard stands in for the drag data, so export followed by import reproduces
        // a drop without a mouse or the system clipboard.
        Clipboard clipboard = new Clipboard("arrastar");
        run(() -> from.getTransferHandler().exportToClipboard(from, clipboard, TransferHandler.COPY));
        assertTrue(call(() -> to.getTransferHandler().importData(
                new TransferHandler.TransferSupport(to, clipboard.getContents(null)))));
    }

    @Test
    void quickConnect() throws Exception {
        write(server.file("ola.txt"), 3);
        server.file("pasta").mkdir();
        // Checks three failures in order: an empty host, a non-numeric port, then a wrong
        // password, which reaches the server and ends in the login error.
        run(() -> host.setText(""));
        click(button(gui, "Conexão rápida"));
        waitStatus("Informe o host do servidor.");
        fillQuickConnect("errada");
        run(() -> port.setText("abc"));
        click(button(gui, "Conexão rápida"));
        waitStatus("Porta inválida.");
        fillQuickConnect("errada");
        click(button(gui, "Conexão rápida"));
        waitIdle("Conectar falhou: Login recusado");

        // A successful connect saves the site as entry 0, with host, port and user.
        connect();
        waitRows(remoteTable, "ola.txt", "pasta");
        assertEquals("omega@127.0.0.1 - Omega-FTP", gui.getTitle());
        Properties p = sites();
        assertEquals("127.0.0.1", p.getProperty("site.0.host"));
        assertEquals(String.valueOf(server.port), p.getProperty("site.0.port"));
        assertEquals(FtpTestServer.USER, p.getProperty("site.0.user"));
    }

    @Test
    void siteManagerSavesConnectsAndRemoves() throws Exception {
        click(menuItem(gui, "Gerenciador de sites..."));
        SiteManagerDialog dialog = siteManager();
        click(button(dialog, "Salvar"));
        // Saving with no host shows a message that must be dismissed before the test continues.
        answer(optionPane("Informe o host do servidor."), null, "ok");

        run(() -> {
            fieldAfter(dialog, "Nome:").setText("Meu servidor");
            fieldAfter(dialog, "Host:").setText("127.0.0.1");
            fieldAfter(dialog, "Porta:").setText(String.valueOf(server.port));
            fieldAfter(dialog, "Nome de usuário:").setText(FtpTestServer.USER);
            fieldAfter(dialog, "Senha:").setText(FtpTestServer.PASSWORD);
        });
        click(button(dialog, "Salvar"));
        answer(optionPane("Site salvo."), null, "ok");
        click(button(dialog, "Novo site"));
        run(() -> fieldAfter(dialog, "Host:").setText("outro.exemplo"));
        click(button(dialog, "Salvar"));
        answer(optionPane("Site salvo."), null, "ok");
        JList<?> list = find(dialog, JList.class, l -> true);
        assertEquals(2, (int) call(() -> list.getModel().getSize()));
        click(button(dialog, "Excluir"));
        // After "Novo site" and saving, the selected entry is "outro.exemplo", so that is the one
        // "Excluir" asks to remove.
        answer(optionPane("Remover \"outro.exemplo\" da lista?"), null, "yes");
        waitFor("um site na lista", () -> list.getModel().getSize() == 1);
        run(() -> list.setSelectedIndex(0));
        click(button(dialog, "Conectar"));
        waitIdle("Conectado a 127.0.0.1");
        // Connecting from the manager closes it and keeps one saved site with its name.
        assertFalse(dialog.isShowing());
        assertEquals("Meu servidor", sites().getProperty("site.0.name"));
        assertEquals("1", sites().getProperty("count"));

        click(button(gui, "Desconectar"));
        waitStatus("Não conectado");
        // A saved site is offered as a menu item made of its name, two spaces and the user in
        // parentheses.
        click(menuItem(gui, "Meu servidor  (omega)"));
        waitIdle("Conectado a 127.0.0.1");
    }

    /** O gerenciador de sites aberto agora. */
    private static SiteManagerDialog siteManager() throws Exception {
        AtomicReference<SiteManagerDialog> d = new AtomicReference<>();
        waitFor("o gerenciador de sites", () -> {
            // The dialog is opened by the window, not returned to the test, so the test looks for
            // a showing SiteManagerDialog among all windows.
            for (Window w : Window.getWindows()) {
                if (w instanceof SiteManagerDialog && w.isShowing()) d.set((SiteManagerDialog) w);
            }
            return d.get() != null;
        });
        return d.get();
    }

    @Test
    void remoteBrowsing() throws Exception {
        server.file("docs/sub").mkdirs();
        connect();
        waitRows(remoteTable, "docs");
        doubleClick(remoteTable, "docs");
        // Double-clicking a folder enters it, which updates both the path field and the listing.
        waitFor("/docs", () -> remotePath.getText().equals("/docs") && row(remoteTable, "sub") >= 0 && idle());
        doubleClick(remoteTable, "..");
        waitFor("/", () -> remotePath.getText().equals("/") && row(remoteTable, "docs") >= 0 && idle());
        run(() -> {
            remotePath.setText("/docs/sub");
            remotePath.postActionEvent();
        });
        waitFor("/docs/sub", () -> remotePath.getText().equals("/docs/sub") && idle());
        // The file is written straight into the server's home, so it only shows up after
        // "Atualizar".
        write(server.file("docs/sub/novo.txt"), 5);
        click(button(gui, "Atualizar"));
        waitRows(remoteTable, "novo.txt");
    }

    @Test
    void createRenameDelete() throws Exception {
        write(server.file("apagar.txt"), 4);
        connect();
        waitRows(remoteTable, "apagar.txt");
        click(menuItem(gui, "Criar diretório"));
        // The prompt names the current remote directory.
        answer(optionPane("Nome do diretório a criar em /:"), "nova", "ok");
        waitRows(remoteTable, "nova");
        assertTrue(server.file("nova").isDirectory());

        select(remoteTable, "nova");
        popup(remoteTable, "nova", "Renomear");
        answer(optionPane("Novo nome:"), "renomeada", "ok");
        waitRows(remoteTable, "renomeada");
        assertTrue(server.file("renomeada").isDirectory());
        assertFalse(server.file("nova").exists());

        // Both entries are deleted after a single confirmation, which leaves the server home
        // empty.
        select(remoteTable, "renomeada", "apagar.txt");
        click(menuItem(gui, "Excluir"));
        answer(optionPane("Confirmar exclusão"), null, "yes");
        waitFor("exclusão", () -> remoteTable.getRowCount() == 0 && idle());
        assertArrayEquals(new String[0], server.home.list());
    }

    @Test
    void upload() throws Exception {
        write(new File(local, "a.txt"), 10);
        write(new File(local, "arvore/sub/c.txt"), 7);
        write(new File(local, "arvore/d.txt"), 70_000);
        write(new File(local, "b.bin"), 5000);
        write(new File(local, "e.txt"), 1);
        goLocal(local);
        connect();

        // Selecting a folder and a file queues three uploads: a.txt plus the two files inside the
        // tree. b.bin and e.txt are not selected.
        select(localTable, "arvore", "a.txt");
        popup(localTable, "a.txt", "Enviar");
        waitQueueDone(3);
        for (String f : new String[] {"a.txt", "arvore/sub/c.txt", "arvore/d.txt"}) {
            assertSameBytes(new File(local, f), server.file(f));
        }
        assertTrue(call(this::queueStatuses).contains("Concluído - 70000 B conferidos"));

        select(localTable, "b.bin");
        // A drop from the local table onto the remote table queues one more upload; the earlier
        // rows stay, so four are expected.
        drag(localTable, remoteTable);
        waitQueueDone(4);
        assertSameBytes(new File(local, "b.bin"), server.file("b.bin"));

        // Double-clicking a local file while connected uploads it.
        doubleClick(localTable, "e.txt");
        waitQueueDone(5);
        assertSameBytes(new File(local, "e.txt"), server.file("e.txt"));
        waitRows(remoteTable, "arvore", "a.txt", "b.bin", "e.txt");
    }

    @Test
    void download() throws Exception {
        write(server.file("x.txt"), 100);
        write(server.file("pasta/sub/z.txt"), 9);
        write(server.file("pasta/w.bin"), 80_000);
        write(server.file("y.bin"), 3000);
        connect();
        waitRows(remoteTable, "pasta", "x.txt", "y.bin");

        select(remoteTable, "pasta", "x.txt");
        // Downloading a folder recreates its tree in the local directory.
        popup(remoteTable, "x.txt", "Baixar");
        waitQueueDone(3);
        waitRows(localTable, "pasta", "x.txt");
        for (String f : new String[] {"x.txt", "pasta/sub/z.txt", "pasta/w.bin"}) {
            assertSameBytes(server.file(f), new File(local, f));
        }

        select(remoteTable, "y.bin");
        drag(remoteTable, localTable);
        waitQueueDone(4);
        waitRows(localTable, "y.bin");
        assertSameBytes(server.file("y.bin"), new File(local, "y.bin"));
    }

    @Test
    void cancelAndClearQueue() throws Exception {
        server.close();
        // The 400,000 bytes-per-second limit makes the 8,000,000-byte download last about 20 s,
        // which leaves time to cancel mid-way.
        server = new FtpTestServer("gui-lento", 400_000);
        write(server.file("grande.bin"), 8_000_000);
        write(new File(local, "local.txt"), 3);
        goLocal(local);
        connect();
        waitRows(remoteTable, "grande.bin");
        select(remoteTable, "grande.bin");
        popup(remoteTable, "grande.bin", "Baixar");
        File partial = new File(local, "grande.bin");
        // Waits until the partial local file has bytes, so the cancel lands during the transfer.
        waitFor("o download começar", () -> queueStatuses().equals(List.of("Baixando")) && partial.length() > 0);
        // F5 logo depois de Cancelar, com a descida ainda em curso: não começa outra operação.
        run(() -> {
            button(gui, "Cancelar").doClick();
            localTable.dispatchEvent(new KeyEvent(localTable, KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED));
        });
        waitFor("cancelado", () -> queueStatuses().equals(List.of("Cancelado")) && idle());
        assertFalse(partial.exists());

        write(server.file("depois.txt"), 2);
        write(server.file("medio.bin"), 600_000);
        click(button(gui, "Atualizar"));
        waitRows(remoteTable, "depois.txt", "medio.bin");
        select(remoteTable, "medio.bin");
        popup(remoteTable, "medio.bin", "Baixar");
        waitFor("a segunda descida começar", () -> queueStatuses().contains("Baixando"));
        // Duplo clique num arquivo local durante a descida: nenhum envio disputa a conexão.
        doubleClick(localTable, "local.txt");
        waitFor("a descida terminar", () -> idle()
                && queueStatuses().equals(List.of("Cancelado", "Concluído - 600000 B conferidos")));
        assertFalse(server.file("local.txt").exists());
        // Clearing the queue removes every row, including the cancelled one.
        click(menuItem(gui, "Limpar a fila"));
        waitFor("fila vazia", () -> queue.getRowCount() == 0);
    }

    @Test
    void localPane() throws Exception {
        new File(local, "pasta1/pasta2").mkdirs();
        write(new File(local, "f.txt"), 1);
        goLocal(local);
        doubleClick(localTable, "pasta1");
        File pasta1 = new File(local, "pasta1");
        waitFor("pasta1", () -> localPath.getText().equals(pasta1.getPath()) && row(localTable, "pasta2") >= 0);
        doubleClick(localTable, "..");
        waitFor("volta", () -> localPath.getText().equals(local.getPath()) && row(localTable, "f.txt") >= 0);
        doubleClick(localTable, "f.txt");
        // Without a connection, double-clicking a local file only shows a hint in the status.
        waitStatus("Conecte em um servidor antes de enviar arquivos.");

        String missing = new File(local, "nao-existe").getPath();
        run(() -> {
            localPath.setText(missing);
            localPath.postActionEvent();
        });
        LogPane log = find(gui, LogPane.class, l -> true);
        // A missing path is reported in the log with a "! " prefix, and the field goes back to the
        // previous folder.
        waitFor("o aviso no log", () -> log.getText().contains("! Pasta local inexistente: " + missing));
        assertEquals(local.getPath(), call(localPath::getText));
    }

    @Test
    void disconnectRemembersWhereItStopped() throws Exception {
        server.file("pasta").mkdir();
        connect();
        waitRows(remoteTable, "pasta");
        doubleClick(remoteTable, "pasta");
        waitFor("/pasta", () -> remotePath.getText().equals("/pasta") && idle());
        click(button(gui, "Desconectar"));
        waitStatus("Não conectado");
        // Disconnecting clears the remote table and path and resets the title.
        assertEquals(0, (int) call(remoteTable::getRowCount));
        assertEquals("", call(remotePath::getText));
        assertEquals("Omega-FTP", gui.getTitle());
        Properties p = sites();
        // On disconnect the remote and local folders are saved into site 0.
        assertEquals("/pasta", p.getProperty("site.0.remoteDir"));
        assertEquals(local.getPath(), p.getProperty("site.0.localDir"));
        // Abrir o gerenciador depois de desconectar não grava "/" por cima da pasta lembrada.
        click(button(gui, "Sites"));
        SiteManagerDialog dialog = siteManager();
        click(button(dialog, "Fechar"));
        waitFor("o gerenciador fechar", () -> !dialog.isShowing());
        assertEquals("/pasta", sites().getProperty("site.0.remoteDir"));

        // A second window, never shown, must prefill the quick-connect fields from the saved site;
        // finally disposes it even when an assert fails.
        FtpGui again = call(FtpGui::new);
        try {
            assertEquals("127.0.0.1", fieldAfter(again, "Host:").getText());
            assertEquals(FtpTestServer.USER, fieldAfter(again, "Nome de usuário:").getText());
            assertEquals(String.valueOf(server.port), fieldAfter(again, "Porta:").getText());
        } finally {
            run(again::dispose);
        }
    }
}
