/*
 * Speaks FTP over one blocking control socket. connect reads the greeting and probes FEAT, login
 * authenticates and switches to binary type, and every later command goes through sendCommand,
 * which writes one CRLF line and reads the whole reply. Listings and transfers first open a
 * passive data socket, then send their command, require a 1xx preliminary reply, move the data,
 * close the data socket and only then read the final reply on the control connection. The control
 * socket, its reader and writer, the charset and the MLSD flag are set by connect and
 * negotiateFeatures and reset by close, so connect must come before login and every other call.
 */
package ftp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Minimal blocking FTP client over a control socket (ASCII commands,
 * CRLF-terminated replies) with PASV data connections. Supports MLSD
 * listings when the server advertises them, UTF-8 negotiation via FEAT/OPTS,
 * and exposes progress + cancellation hooks for long transfers.
 */
public class FtpClient implements Closeable {

    /** Progress callback for downloads/uploads. */
    public interface Progress {
        /**
         * Called after each chunk with the bytes moved so far and the expected total; for
         * downloads the total is -1 when SIZE gave no answer.
         */
        void update(long done, long total);

        /**
         * Polled right after each update; returning true stops the loop once the current chunk has
         * already been written.
         */
        boolean isCancelled();
    }

    /** Sink for protocol trace lines (command/reply log). */
    public interface Log {
        void line(String text);
    }

    /**
     * Matches the six comma-separated numbers of a 227 reply; only the last two, the port's high
     * and low bytes, are used.
     */
    private static final Pattern PASV_ADDR =
            Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");
    /**
     * Each read, and so each progress step, covers at most this many bytes.
     */
    private static final int BUFFER = 32768;

    private Socket control;
    private BufferedReader in;
    private BufferedWriter out;
    /**
     * Replies start out as ISO-8859-1, which maps every byte to a char; the reader and writer are
     * rebuilt whenever this changes.
     */
    private Charset charset = StandardCharsets.ISO_8859_1;

    /**
     * Set from FEAT and cleared by list() after an MLSD failure, so later listings in the session
     * use LIST.
     */
    private boolean mlsdSupported;
    private Log log;
    /**
     * Used as both connect and read timeout for the control socket and every data socket; a change
     * applies to sockets opened afterwards.
     */
    private int timeoutMs = 30000;

    public void setLog(Log log) {
        this.log = log;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public boolean isConnected() {
        return control != null && control.isConnected() && !control.isClosed();
    }

    /** Opens the control connection and reads the 220 greeting. */
    public void connect(String host, int port) throws IOException {
        // Any existing session is quit and closed first, which also resets the charset and MLSD
        // flag before the new greeting is read.
        close();
        control = new Socket();
        control.connect(new InetSocketAddress(host, port), timeoutMs);
        control.setSoTimeout(timeoutMs);
        buildStreams();
        // The greeting must be exactly 220; any other code, such as 120 or 421, throws here before
        // FEAT is sent.
        requireCode(readReply(), 220);
        negotiateFeatures();
    }

    public void login(String user, String password) throws IOException {
        String reply = sendCommand("USER " + user);
        int code = codeOf(reply);
        // 331 and 332 mean a password is still required; a 230 straight after USER skips PASS.
        if (code == 331 || code == 332) {
            reply = sendCommand("PASS " + password);
            code = codeOf(reply);
        }
        // 202 is accepted as a successful login alongside 230.
        if (code != 230 && code != 202) {
            throw new FtpException(code, "Login recusado: " + firstLine(reply));
        }
        // Binary type keeps transferred bytes unchanged; the reply code to TYPE is not checked.
        sendCommand("TYPE I"); // binary type
    }

    /** Detects MLSD and UTF-8; tolerant of servers without FEAT support. */
    private void negotiateFeatures() throws IOException {
        String features;
        try {
            features = sendCommand("FEAT");
        } catch (IOException e) {
            return;
        }
        if (codeOf(features) != 211) {
            return;
        }
        String upper = features.toUpperCase(Locale.ROOT);
        // Plain substring test over the whole multiline reply.
        mlsdSupported = upper.contains("MLSD");
        if (upper.contains("UTF8")) {
            int code = codeOf(sendCommand("OPTS UTF8 ON"));
            // Any 2xx accepts UTF-8, and the streams are rebuilt so later commands and replies are
            // both encoded with it.
            if (code / 100 == 2) {
                charset = StandardCharsets.UTF_8;
                buildStreams();
            }
        }
    }

    /**
     * Called after connect and after switching to UTF-8, because a reader or writer keeps the
     * charset it was created with.
     */
    private void buildStreams() throws IOException {
        in = new BufferedReader(new InputStreamReader(control.getInputStream(), charset));
        out = new BufferedWriter(new OutputStreamWriter(control.getOutputStream(), charset));
    }

    @Override
    public void close() {
        // QUIT is sent only on a live socket and its failure is ignored, so close may be called
        // repeatedly, including from connect.
        if (control != null) {
            try {
                if (isConnected()) {
                    sendCommand("QUIT");
                }
            } catch (IOException ignored) {
                // best effort on shutdown
            }
            try {
                control.close();
            } catch (IOException ignored) {
                // ignore
            }
        }
        // Fields are reset even when no socket existed, so a later sendCommand sees out as null
        // and throws.
        control = null;
        in = null;
        out = null;
        charset = StandardCharsets.ISO_8859_1;
        mlsdSupported = false;
    }

    // ------------------------------------------------------------------
    // Navigation and file operations
    // ------------------------------------------------------------------

    public String printWorkingDirectory() throws IOException {
        String reply = sendCommand("PWD");
        requireCode(reply, 257);
        // The path sits in quotes with inner quotes doubled: reply 257 "/a ""b""" is current gives
        // /a "b". Without a quoted part, "/" is returned.
        int open = reply.indexOf('"');
        int close = reply.lastIndexOf('"');
        if (open >= 0 && close > open) {
            return reply.substring(open + 1, close).replace("\"\"", "\""); // unescape
        }
        return "/";
    }

    public void changeDirectory(String path) throws IOException {
        requireOk(sendCommand("CWD " + path));
    }

    public void parentDirectory() throws IOException {
        requireOk(sendCommand("CDUP"));
    }

    public void makeDirectory(String path) throws IOException {
        requireOk(sendCommand("MKD " + path));
    }

    public void removeDirectory(String path) throws IOException {
        requireOk(sendCommand("RMD " + path));
    }

    public void deleteFile(String path) throws IOException {
        requireOk(sendCommand("DELE " + path));
    }

    public void rename(String from, String to) throws IOException {
        // RNFR must be answered with 350 before RNTO is sent; any other code stops the rename
        // there.
        requireCode(sendCommand("RNFR " + from), 350);
        requireOk(sendCommand("RNTO " + to));
    }

    /** @return file size in bytes, or -1 when the server does not report it */
    public long size(String path) throws IOException {
        String reply = sendCommand("SIZE " + path);
        // Any non-213 reply, such as 550 for a missing file, becomes -1 rather than an exception.
        if (codeOf(reply) != 213) {
            return -1;
        }
        try {
            // The text after the three-digit code is the byte count, so "213 4096" gives 4096; an
            // unparsable number also yields -1.
            return Long.parseLong(firstLine(reply).substring(3).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // ------------------------------------------------------------------
    // Listings
    // ------------------------------------------------------------------

    /** Lists the current directory, preferring MLSD over LIST parsing. */
    public List<FtpEntry> list() throws IOException {
        // An FtpException from MLSD, such as a refused command, disables MLSD for the rest of the
        // session and the listing is retried once with LIST.
        if (mlsdSupported) {
            try {
                return parseMlsd(readTextTransfer("MLSD"));
            } catch (FtpException e) {
                mlsdSupported = false; // fall back to LIST
            }
        }
        return parseList(readTextTransfer("LIST"));
    }

    private synchronized List<String> readTextTransfer(String command) throws IOException {
        // PASV has to come before the command so the server knows which data port to accept on.
        Socket data = openPassiveData();
        boolean started = false;
        try {
            String reply = sendCommand(command);
            // Only a 1xx preliminary reply means data will flow; a reply such as 550 throws before
            // any reading, and then no final reply is awaited.
            if (codeOf(reply) / 100 != 1) {
                throw new FtpException(codeOf(reply), firstLine(reply));
            }
            started = true;
            List<String> lines = new ArrayList<>();
            // Lines are decoded with the negotiated charset, and blank lines are dropped.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(data.getInputStream(), charset));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
            return lines;
        } finally {
            // The data socket is closed before the final reply is read, and that reply is consumed
            // even after a read error; otherwise the next command would receive it as its answer.
            closeQuietly(data);
            if (started) {
                requireOk(readReply());
            }
        }
    }

    /** RFC 3659: "fact=value;fact=value;... name". Skips cdir/pdir entries. */
    private List<FtpEntry> parseMlsd(List<String> lines) {
        List<FtpEntry> result = new ArrayList<>();
        for (String line : lines) {
            // The first space ends the facts, so names may contain spaces: "type=file;size=42; a
            // b.txt" gives name "a b.txt" and size 42.
            int space = line.indexOf(' ');
            if (space < 0) {
                continue;
            }
            String name = line.substring(space + 1);
            String type = "";
            // Missing facts default to type "" (kept as a file), size 0 and an empty date.
            long size = 0;
            String modified = "";
            for (String fact : line.substring(0, space).split(";")) {
                int eq = fact.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                // Fact names are compared case-insensitively and the type value is lowercased, so
                // "Type=DIR" counts as a directory.
                String key = fact.substring(0, eq).toLowerCase(Locale.ROOT);
                String value = fact.substring(eq + 1);
                if (key.equals("type")) {
                    type = value.toLowerCase(Locale.ROOT);
                } else if (key.equals("size")) {
                    size = parseLong(value);
                } else if (key.equals("modify")) {
                    modified = formatMlsdDate(value);
                }
            }
            if (type.equals("cdir") || type.equals("pdir")) {
                continue; // "." and ".." are not listed
            }
            // Only type "dir" sets the directory flag; every other type is listed as a file.
            result.add(new FtpEntry(name, size, type.equals("dir"), modified));
        }
        return result;
    }

    /** "YYYYMMDDHHMMSS[.ss]" -> "DD/MM/YYYY HH:MM". */
    private static String formatMlsdDate(String modify) {
        // Characters 6–7 become the day, 4–5 the month, 0–3 the year, 8–9 the hour and 10–11 the
        // minute; seconds and fractions are dropped, and strings shorter than 12 are returned
        // unchanged.
        if (modify.length() < 12) {
            return modify;
        }
        return modify.substring(6, 8) + "/" + modify.substring(4, 6) + "/"
                + modify.substring(0, 4) + " " + modify.substring(8, 10) + ":"
                + modify.substring(10, 12);
    }

    private List<FtpEntry> parseList(List<String> lines) {
        List<FtpEntry> result = new ArrayList<>();
        for (String line : lines) {
            // Each line is tried as Unix ls output, then in DOS style; a line matching neither,
            // such as "total 12", is dropped.
            FtpEntry entry = parseUnixLine(line);
            if (entry == null) {
                entry = parseDosLine(line);
            }
            // "." and ".." are dropped here, just as cdir and pdir entries are in parseMlsd.
            if (entry != null && !entry.getName().equals(".") && !entry.getName().equals("..")) {
                result.add(entry);
            }
        }
        return result;
    }

    /** drwxr-xr-x 2 user group 4096 Jan 01 12:00 name */
    private static FtpEntry parseUnixLine(String line) {
        // Requires at least the ten-character mode string; only "-", "d" and "l" types pass, so
        // other kinds of entry fall through to the DOS parser.
        if (line.length() < 10) {
            return null;
        }
        char type = line.charAt(0);
        if (type != '-' && type != 'd' && type != 'l') {
            return null;
        }
        // A limit of 9 keeps everything after the eighth field together, so a name containing
        // spaces stays whole; parts[4] is the size and parts 5–7 the date text.
        String[] parts = line.split("\\s+", 9);
        if (parts.length < 9) {
            return null;
        }
        String name = parts[8];
        // For links the " -> target" suffix is cut from the name; links stay files because only
        // "d" sets the directory flag.
        if (type == 'l') {
            int arrow = name.indexOf(" -> ");
            if (arrow > 0) {
                name = name.substring(0, arrow); // drop symlink target
            }
        }
        // The month, day and time-or-year fields are kept as raw text, not reformatted the way
        // MLSD dates are.
        String modified = parts[5] + " " + parts[6] + " " + parts[7];
        return new FtpEntry(name, parseLong(parts[4]), type == 'd', modified);
    }

    /** 01-01-24 12:00AM &lt;DIR&gt; name  |  01-01-24 12:00AM 4096 name */
    private static FtpEntry parseDosLine(String line) {
        String[] parts = line.split("\\s+", 4);
        // The first field must look like NN-NN-NN or NN-NN-NNNN; the third is either <DIR> or a
        // size, and the fourth, kept whole by the limit of 4, is the name.
        if (parts.length < 4 || !parts[0].matches("\\d{2}-\\d{2}-\\d{2,4}")) {
            return null;
        }
        boolean directory = parts[2].equalsIgnoreCase("<DIR>");
        // Directories get size 0; the modified text is the date and time fields joined by a space.
        return new FtpEntry(parts[3], directory ? 0 : parseLong(parts[2]),
                directory, parts[0] + " " + parts[1]);
    }

    // ------------------------------------------------------------------
    // Transfers
    // ------------------------------------------------------------------

    public synchronized void download(String remotePath, OutputStream sink, Progress progress)
            throws IOException {
        // SIZE is asked before PASV, so progress receives -1 as the total when the server cannot
        // report one.
        long total = size(remotePath);
        Socket data = openPassiveData();
        boolean started = false;
        boolean cancelled = false;
        try {
            String reply = sendCommand("RETR " + remotePath);
            if (codeOf(reply) / 100 != 1) {
                throw new FtpException(codeOf(reply), firstLine(reply));
            }
            started = true;
            InputStream input = data.getInputStream();
            byte[] buffer = new byte[BUFFER];
            long done = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                done += read;
                if (progress != null) {
                    progress.update(done, total);
                    if (progress.isCancelled()) {
                        cancelled = true;
                        break;
                    }
                }
            }
            // sink is flushed but never closed here.
            sink.flush();
        } finally {
            // The data socket closes before finishTransfer, because the server sends its final
            // control reply only after the data connection ends.
            closeQuietly(data);
            finishTransfer(started, cancelled);
        }
    }

    /**
     * total comes from the caller, since the stream's length is not known here; it is passed to
     * progress unchanged.
     */
    public synchronized void upload(InputStream source, String remotePath, long total, Progress progress)
            throws IOException {
        Socket data = openPassiveData();
        boolean started = false;
        boolean cancelled = false;
        try {
            String reply = sendCommand("STOR " + remotePath);
            if (codeOf(reply) / 100 != 1) {
                throw new FtpException(codeOf(reply), firstLine(reply));
            }
            started = true;
            OutputStream output = data.getOutputStream();
            byte[] buffer = new byte[BUFFER];
            long done = 0;
            int read;
            // Reads until source ends; source is not closed here.
            while ((read = source.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                done += read;
                if (progress != null) {
                    progress.update(done, total);
                    if (progress.isCancelled()) {
                        cancelled = true;
                        break;
                    }
                }
            }
            output.flush();
        } finally {
            // Closing the data connection marks end of file for STOR in stream mode, after which
            // the server sends its completion reply.
            closeQuietly(data);
            finishTransfer(started, cancelled);
        }
    }

    /**
     * Reads the final control-connection reply of a transfer. On cancellation
     * the reply is consumed but its error code is ignored. Transfers are synchronized like
     * sendCommand, so another thread's command waits for this reply instead of taking it.
     */
    private void finishTransfer(boolean started, boolean cancelled) throws IOException {
        // Without a 1xx reply no final reply is pending, so nothing is read.
        if (!started) {
            return;
        }
        String reply = readReply();
        if (!cancelled) {
            requireOk(reply);
        }
    }

    // ------------------------------------------------------------------
    // Protocol core
    // ------------------------------------------------------------------

    /** Sends PASV and connects the data socket to the port the server gave. */
    private Socket openPassiveData() throws IOException {
        String reply = sendCommand("PASV");
        // The reply must be 227 with six numbers: "(h1,h2,h3,h4,19,137)" gives port 19 * 256 + 137
        // = 5001.
        requireCode(reply, 227);
        Matcher matcher = PASV_ADDR.matcher(reply);
        if (!matcher.find()) {
            throw new FtpException("Resposta PASV invalida: " + firstLine(reply));
        }
        int port = (Integer.parseInt(matcher.group(5)) << 8)
                + Integer.parseInt(matcher.group(6));
        InetAddress host = control.getInetAddress(); // control connection's address; h1..h4 ignored
        Socket data = new Socket();
        // The data socket gets the same connect and read timeouts as the control socket.
        data.connect(new InetSocketAddress(host, port), timeoutMs);
        data.setSoTimeout(timeoutMs);
        return data;
    }

    /**
     * Synchronized so one command and its reply are never interleaved with another thread's,
     * nor with a transfer under way.
     */
    private synchronized String sendCommand(String command) throws IOException {
        // out is null before connect and after close, so commands then fail at once.
        if (out == null) {
            throw new FtpException("Nao conectado");
        }
        // Passwords are masked only in the trace; the real PASS line is still sent.
        logLine("> " + (command.startsWith("PASS ") ? "PASS ******" : command));
        out.write(command);
        out.write("\r\n");
        out.flush();
        return readReply();
    }

    /**
     * Reads a (possibly multiline) reply: single-line "ddd text" or
     * "ddd-text" ... terminated by a "ddd text" line with the same code.
     */
    private String readReply() throws IOException {
        // A null first line means the stream ended; a read timeout surfaces as the socket's
        // exception from readLine.
        String first = in.readLine();
        if (first == null) {
            throw new FtpException("O servidor encerrou a conexao");
        }
        logLine(first);
        StringBuilder reply = new StringBuilder(first);
        // A hyphen at index 3 starts a multiline reply; lines are collected until one starts with
        // the same code and a space, as "211-Features" … "211 End". They are joined with "\n", so
        // firstLine returns the opening line, and if the stream ends early the lines read so far
        // are returned.
        if (first.length() >= 4 && first.charAt(3) == '-') {
            String code = first.substring(0, 3);
            String line;
            while ((line = in.readLine()) != null) {
                logLine(line);
                reply.append('\n').append(line);
                if (line.length() >= 4 && line.startsWith(code) && line.charAt(3) == ' ') {
                    break;
                }
            }
        }
        return reply.toString();
    }

    private void requireOk(String reply) throws IOException {
        // Any 2xx passes, such as 250 or 257; a reply like 550 throws with its first line as the
        // message.
        if (codeOf(reply) / 100 != 2) {
            throw new FtpException(codeOf(reply), firstLine(reply));
        }
    }

    private void requireCode(String reply, int expected) throws IOException {
        if (codeOf(reply) != expected) {
            throw new FtpException(codeOf(reply), firstLine(reply));
        }
    }

    private static int codeOf(String reply) {
        // Replies shorter than three characters or without a numeric prefix give -1, which fails
        // every code check above.
        if (reply == null || reply.length() < 3) {
            return -1;
        }
        try {
            return Integer.parseInt(reply.substring(0, 3));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String firstLine(String reply) {
        int nl = reply.indexOf('\n');
        return nl < 0 ? reply : reply.substring(0, nl);
    }

    private static long parseLong(String s) {
        try {
            // An unparsable number, such as a size column "-", becomes 0 instead of aborting the
            // listing.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // best effort
        }
    }

    private void logLine(String text) {
        // Tracing is optional; without a Log set, nothing is recorded.
        if (log != null) {
            log.line(text);
        }
    }
}
