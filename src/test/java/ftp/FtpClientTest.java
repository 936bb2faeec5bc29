/*
 * Runs FtpClient against a fresh FtpTestServer per test and against one scripted raw-socket peer.
 * The tests cover login, listing, folder commands, upload and download with progress, cancelling a
 * transfer, a command sent from a second thread during a download, log masking, and parsing of
 * MLSD and DOS-style LIST. Every test shares the client field and the log list, which the client
 * fills through setLog. After each test the client is closed before the server is stopped.
 */
package ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** O protocolo do FtpClient contra um servidor FTP de verdade. */
class FtpClientTest {

    private FtpTestServer server;
    private final FtpClient client = new FtpClient();
    /**
     * The list is synchronized because one test drives the client from two threads, and each of
     * them can add log lines.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    @BeforeEach
    void start(org.junit.jupiter.api.TestInfo info) throws Exception {
        // Each test gets its own home directory, named after the test method, so files from one
        // test never show up in another.
        server = new FtpTestServer("client-" + info.getTestMethod().get().getName());
        client.setLog(log::add);
        client.setTimeoutMs(5000);
    }

    @AfterEach
    void stop() {
        client.close();
        server.close();
    }

    /**
     * Opens the control connection to the loopback server and logs in with the shared test user.
     */
    private void login() throws Exception {
        client.connect("127.0.0.1", server.port);
        client.login(FtpTestServer.USER, FtpTestServer.PASSWORD);
    }

    @Test
    void loginAndList() throws Exception {
        // The space in the name checks that listing keeps the whole name; the 1500 bytes check the
        // parsed size.
        Files.write(server.file("leia me.txt").toPath(), new byte[1500]);
        server.file("Pasta").mkdir();
        login();
        assertEquals("/", client.printWorkingDirectory());
        List<FtpEntry> entries = client.list();
        assertEquals(2, entries.size());
        for (FtpEntry e : entries) {
            if (e.isDirectory()) {
                assertEquals("Pasta", e.getName());
            } else {
                assertEquals("leia me.txt", e.getName());
                assertEquals(1500, e.getSize());
            }
        }

        // A second client on the same server must get FtpException on a wrong password. It is
        // closed here because @AfterEach only closes the field client.
        FtpClient other = new FtpClient();
        other.connect("127.0.0.1", server.port);
        FtpException e = assertThrows(FtpException.class, () -> other.login(FtpTestServer.USER, "errada"));
        assertTrue(e.getMessage().startsWith("Login recusado"), e.getMessage());
        other.close();
    }

    @Test
    void folderOperations() throws Exception {
        Files.write(server.file("velho.txt").toPath(), new byte[3]);
        login();
        client.makeDirectory("nova");
        assertTrue(server.file("nova").isDirectory());
        client.changeDirectory("nova");
        assertEquals("/nova", client.printWorkingDirectory());
        client.parentDirectory();
        assertEquals("/", client.printWorkingDirectory());
        client.rename("velho.txt", "novo.txt");
        assertTrue(server.file("novo.txt").isFile());
        assertFalse(server.file("velho.txt").exists());
        client.deleteFile("novo.txt");
        assertFalse(server.file("novo.txt").exists());
        client.removeDirectory("nova");
        assertFalse(server.file("nova").exists());
        // A failed CWD must leave the working directory where it was.
        assertThrows(FtpException.class, () -> client.changeDirectory("nao-existe"));
        assertEquals("/", client.printWorkingDirectory());
    }

    @Test
    void uploadAndDownload() throws Exception {
        byte[] data = new byte[100_000];
        new Random(7).nextBytes(data);
        login();
        // Holds the last done and total values reported; an array lets the anonymous class write
        // to it.
        long[] seen = new long[2];
        FtpClient.Progress progress = new FtpClient.Progress() {
            public void update(long done, long total) { seen[0] = done; seen[1] = total; }
            public boolean isCancelled() { return false; }
        };
        client.upload(new ByteArrayInputStream(data), "dados.bin", data.length, progress);
        assertArrayEquals(data, Files.readAllBytes(server.file("dados.bin").toPath()));
        assertEquals(data.length, client.size("dados.bin"));
        // A missing file gives -1 here rather than an exception.
        assertEquals(-1, client.size("nao-existe.bin"));

        // Reset, so the asserts below only see progress reported by the download.
        seen[0] = seen[1] = 0;
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        client.download("dados.bin", sink, progress);
        assertArrayEquals(data, sink.toByteArray());
        assertEquals(data.length, seen[0]);
        assertEquals(data.length, seen[1]);
    }

    @Test
    void cancelStopsTransferAndKeepsConnection() throws Exception {
        // A 20,000,000-byte file, cancelled once more than 100,000 bytes are reported, must stop
        // well before the end.
        Files.write(server.file("grande.bin").toPath(), new byte[20_000_000]);
        login();
        long[] done = new long[1];
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        client.download("grande.bin", sink, new FtpClient.Progress() {
            public void update(long d, long total) { done[0] = d; }
            public boolean isCancelled() { return done[0] > 100_000; }
        });
        assertTrue(sink.size() < 20_000_000, "parou no meio: " + sink.size());
        // After the cancel the same connection still answers PWD and LIST; the one entry is
        // grande.bin.
        assertEquals("/", client.printWorkingDirectory());
        assertEquals(1, client.list().size());
    }

    /** Um PWD de outra thread no meio de um download espera a resposta final da transferência. */
    @Test
    void commandFromAnotherThreadWaitsForTheTransfer() throws Exception {
        server.close();
        // At 400,000 bytes per second the 600,000-byte file takes about 1.5 s, which leaves time
        // for a PWD mid-transfer.
        server = new FtpTestServer("client-lento", 400_000);
        Files.write(server.file("medio.bin").toPath(), new byte[600_000]);
        login();
        // Released on the first progress update, so PWD is only sent once data is flowing.
        CountDownLatch started = new CountDownLatch(1);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        AtomicReference<Exception> failed = new AtomicReference<>();
        Thread transfer = new Thread(() -> {
            try {
                client.download("medio.bin", sink, new FtpClient.Progress() {
                    public void update(long done, long total) { started.countDown(); }
                    public boolean isCancelled() { return false; }
                });
            } catch (Exception e) {
                failed.set(e);
            }
        });
        transfer.start();
        started.await();
        // This PWD comes from the test thread while the other thread downloads. It must still
        // return "/", and the download must end with all 600,000 bytes and no exception.
        assertEquals("/", client.printWorkingDirectory());
        transfer.join();
        assertNull(failed.get());
        assertEquals(600_000, sink.size());
    }

    @Test
    void logShowsCommandsAndRepliesWithPasswordMasked() throws Exception {
        login();
        // The first logged line is the server greeting.
        assertTrue(log.get(0).startsWith("220"), log.get(0));
        assertTrue(log.contains("> USER " + FtpTestServer.USER));
        // The PASS command is logged with its argument replaced, and no log line may contain the
        // real password.
        assertTrue(log.contains("> PASS ******"));
        for (String line : log) {
            assertFalse(line.contains(FtpTestServer.PASSWORD), line);
        }
        assertTrue(log.stream().anyMatch(l -> l.startsWith("230")));
    }

    /**
     * Um servidor roteirizado: anuncia MLSD e UTF8 numa resposta de várias linhas, responde a um
     * MLSD com as entradas cdir/pdir, e recusa o segundo MLSD; o cliente passa ao LIST, no estilo DOS.
     */
    @Test
    void mlsdFactsThenFallbackToDosList() throws Exception {
        // Both listeners use port 0 on loopback with a backlog of 1: one for control and one
        // acting as the passive data port.
        InetAddress loop = InetAddress.getByName("127.0.0.1");
        try (ServerSocket control = new ServerSocket(0, 1, loop);
             ServerSocket passive = new ServerSocket(0, 1, loop)) {
            // Daemon, so a peer stuck in accept or readLine never keeps the JVM alive.
            Thread peer = new Thread(() -> scriptedPeer(control, passive));
            peer.setDaemon(true);
            peer.start();
            // There is no login: the peer answers 200 to any command it does not script.
            client.connect("127.0.0.1", control.getLocalPort());

            // The first MLSD listing has four lines; the cdir "." and pdir ".." entries are
            // dropped, which leaves two.
            List<FtpEntry> mlsd = client.list();
            assertEquals(2, mlsd.size());
            assertEquals("minhas fotos", mlsd.get(0).getName());
            assertTrue(mlsd.get(0).isDirectory());
            // The modify fact 20240115093000 is shown as day/month/year hours:minutes.
            assertEquals("15/01/2024 09:30", mlsd.get(0).getModified());
            assertEquals("ação.txt", mlsd.get(1).getName());
            // The client sends OPTS UTF8 ON because FEAT announced UTF8, and the accented UTF-8
            // name decodes correctly.
            assertTrue(log.contains("> OPTS UTF8 ON"));
            // "Type" and "Size" are capitalized here, so fact names must be matched without regard
            // to case.
            assertEquals(42, mlsd.get(1).getSize());
            assertFalse(mlsd.get(1).isDirectory());

            // The second MLSD is refused with 500, so the client must fall back to LIST. In the
            // DOS lines, <DIR> marks a folder, the number is the size, the date and time are kept
            // as written, and names may contain spaces.
            List<FtpEntry> dos = client.list();
            assertEquals(2, dos.size());
            assertEquals("sub pasta", dos.get(0).getName());
            assertTrue(dos.get(0).isDirectory());
            assertEquals("r.bin", dos.get(1).getName());
            assertEquals(1234, dos.get(1).getSize());
            assertEquals("01-15-24 09:30AM", dos.get(1).getModified());
            assertTrue(log.contains("> LIST"));
        }
    }

    /**
     * Reads the control commands line by line as ISO-8859-1 and answers each with the scripted
     * reply, "200 ok" by default, until QUIT or the client closes.
     */
    private static void scriptedPeer(ServerSocket control, ServerSocket passive) {
        try (Socket s = control.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            out.print("220 ola\r\n");
            out.flush();
            Socket data = null;
            int mlsd = 0;
            String line;
            while ((line = in.readLine()) != null) {
                String reply = "200 ok";
                String listing = null;
                if (line.equals("FEAT")) {
                    // A multi-line reply: "211-" lines and space-indented feature lines continue
                    // it, and only "211 " followed by a space ends it, so the inner "211-x" must
                    // not stop the read.
                    reply = "211-Recursos:\r\n MLSD\r\n211-x\r\n UTF8\r\n211 Fim";
                } else if (line.equals("PASV")) {
                    int p = passive.getLocalPort();
                    out.print("227 Passivo (10,0,0,9," + (p >> 8) + "," + (p & 255) + ")\r\n");
                    out.flush();
                    // Blocks until the client opens the data connection; continue skips the
                    // generic reply because 227 was already sent.
                    data = passive.accept();
                    continue;
                } else if (line.equals("MLSD") && mlsd++ == 0) {
                    listing = "type=cdir;modify=20240101000000; .\r\ntype=pdir; ..\r\n"
                            + "type=dir;modify=20240115093000; minhas fotos\r\n"
                            + "Type=file;Size=42;modify=20240115093000; ação.txt\r\n";
                } else if (line.equals("MLSD")) {
                    // No listing will go over this data connection, so it is closed to release the
                    // client side.
                    reply = "500 nao";
                    data.close();
                } else if (line.equals("LIST")) {
                    listing = "01-15-24  09:30AM       <DIR>          sub pasta\r\n"
                            + "01-15-24  09:30AM                 1234 r.bin\r\n";
                } else if (line.equals("QUIT")) {
                    out.print("221 tchau\r\n");
                    out.flush();
                    return;
                }
                if (listing != null) {
                    // The reply order is 150, then the listing bytes, then closing the data socket
                    // to mark its end, then 226.
                    out.print("150 lista\r\n");
                    out.flush();
                    OutputStream d = data.getOutputStream();
                    // The listing is sent as UTF-8 while the control channel is read as
                    // ISO-8859-1.
                    d.write(listing.getBytes(StandardCharsets.UTF_8));
                    data.close();
                    reply = "226 pronto";
                }
                out.print(reply + "\r\n");
                out.flush();
            }
        } catch (Exception ignored) {
            // o cliente fechou
        }
    }
}
