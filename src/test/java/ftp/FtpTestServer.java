/*
 * Starts an embedded Apache FtpServer on loopback, on a port picked by the system. It has one
 * write-enabled user whose home is a folder emptied on every start. Tests reach the served files
 * through file() and home, and connect through port. Transfers can be rate-limited, which slows
 * them down enough to act mid-transfer. close() stops the server.
 */
package ftp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** Apache FtpServer em 127.0.0.1, numa porta livre, com um usuário que pode gravar. */
final class FtpTestServer implements AutoCloseable {

    /**
     * Shared credentials; tests also check that PASSWORD never appears in the client log.
     */
    static final String USER = "omega";
    static final String PASSWORD = "segredo";

    final File home;
    final int port;
    private final FtpServer server;

    FtpTestServer(String name) throws Exception {
        // A rate of 0 means no limit.
        this(name, 0);
    }

    /**
     * Sobe o servidor com a pasta target/ftp/NOME, apagada e criada vazia; bytesPorSegundo limita
     * as transferências (0: sem limite).
     */
    FtpTestServer(String name, int bytesPorSegundo) throws Exception {
        home = freshDir("target/ftp/" + name);
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(List.<Authority>of(new WritePermission(),
                new TransferRatePermission(bytesPorSegundo, bytesPorSegundo)));
        FtpServerFactory factory = new FtpServerFactory();
        factory.getUserManager().save(user);
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port, so parallel or repeated runs do not clash.
        listenerFactory.setPort(0);
        Listener listener = listenerFactory.createListener();
        factory.addListener("default", listener);
        server = factory.createServer();
        server.start();
        // Read after start(), once the listener is bound, so it holds the port actually in use.
        port = listener.getPort();
    }

    File file(String path) {
        return new File(home, path);
    }

    @Override
    public void close() {
        server.stop();
    }

    /** Pasta vazia sob o diretório do projeto. */
    static File freshDir(String path) throws IOException {
        // A relative path resolves against the current working directory.
        File dir = new File(path).getAbsoluteFile();
        if (dir.exists()) {
            try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) {
                // Reverse order deletes children before their parents, so each directory is
                // already empty when it is deleted; the root goes too and mkdirs recreates it.
                walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        dir.mkdirs();
        return dir;
    }
}
