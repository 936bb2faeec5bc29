package ftp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Licença do Omega-FTP presa ao equipamento.
 *
 * <p>O código desta máquina ({@link #codigoDoComputador()}) sai do UUID da
 * placa-mãe; a chave ({@link #chaveDe}) é um HMAC-SHA256 desse código com o
 * SEGREDO abaixo, reduzido a 12 dígitos. O programa só <em>confere</em> a
 * conta e grava o arquivo de licença.</p>
 */
public final class Licenca {

    private static final String SEGREDO = "CHANGE-ME-LICENSE-SECRET";

    private static final String ALFABETO = "ABCDEFGHJKLMNPQRTUVWXYZ23456789";

    /** Código do equipamento, lido uma vez por processo. */
    private static String codigoCache = null;

    private Licenca() {
    }

    /** Arquivo de licença gravado na mesma pasta do cadastro de servidores. */
    private static Path arquivo() {
        String appData = System.getenv("APPDATA");
        // The folder choice matches SiteBook.defaultFile(), so the licence sits next to
        // sites.properties. An empty APPDATA falls back to the home folder.
        File pasta = (appData == null || appData.isEmpty())
                ? new File(System.getProperty("user.home"), ".omega-ftp")
                : new File(appData, "Omega-FTP");
        return pasta.toPath().resolve("licenca.txt");
    }

    /** Roda um comando e devolve a saída (ou null). Espera no máximo 20 segundos pelo fim. */
    private static String saida(String... comandoECampos) {
        try {
            ProcessBuilder pb = new ProcessBuilder(comandoECampos);
            // Error text is merged into the same stream, which is why idDoEquipamento has to
            // filter out PowerShell error lines.
            pb.redirectErrorStream(true);
            Process p = pb.start();

            StringBuilder texto = new StringBuilder();
            // The output is read to the end before waiting for the process. If the pipe filled up
            // while nobody read it, the child could block.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), Charset.defaultCharset()))) {
                String linha;
                while ((linha = reader.readLine()) != null) {
                    texto.append(linha).append('\n');
                }
            }

            // The 20-second limit only starts after the output stream closes, so a child that
            // keeps its output open can stall the read above.
            boolean terminou = p.waitFor(20, TimeUnit.SECONDS);
            if (!terminou) {
                p.destroyForcibly();
                return null;
            }
            return texto.toString();
        } catch (Exception erro) {
            return null;
        }
    }

    /**
     * Identificador de hardware estável desta máquina (UUID da placa-mãe),
     * lido pelo PowerShell.
     */
    private static String idDoEquipamento() {
        String texto = saida(
                "powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
                "$ProgressPreference='SilentlyContinue'; "
                        + "(Get-CimInstance Win32_ComputerSystemProduct).UUID");
        if (texto == null) return null;
        // Takes the first line that looks like a real UUID. Later lines are ignored even if they
        // are also valid.
        for (String l : texto.split("\n")) {
            String id = l.trim();
            // Skips blank lines and short noise from the command output.
            if (id.length() < 6) continue;
            if (id.startsWith("#<") || id.startsWith("<")) continue; // erro do próprio powershell
            // An all-zero UUID, with or without dashes, reduces to an empty string here and is
            // rejected.
            if (id.replace("-", "").replace("0", "").isEmpty()) continue; // só zeros
            if (id.equalsIgnoreCase("To be filled by O.E.M.")
                    || id.equalsIgnoreCase("Default string")
                    || id.equalsIgnoreCase("None")) continue;             // UUID falso de fabricante
            return id;
        }
        return null;
    }

    /**
     * Código único deste computador, no formato XXXX-XXXX.
     * Derivado do UUID da placa-mãe; o mesmo em toda instalação NESTE equipamento
     * (reinstalar aqui não muda o código), diferente em cada máquina.
     * Devolve null se a máquina não tem UUID legível.
     */
    public static String codigoDoComputador() {
        // The cache is filled only on success, so a machine whose UUID could not be read runs
        // PowerShell again on every call.
        if (codigoCache != null) return codigoCache;

        String idEquip = idDoEquipamento();
        if (idEquip == null) return null;

        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(idEquip.getBytes(StandardCharsets.UTF_8));
            StringBuilder bloco = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                // The alphabet has 31 symbols, so each of the first 8 hash bytes (0..255) picks
                // one by remainder. A byte of 200 gives 200 % 31 = 14, the 15th symbol.
                bloco.append(ALFABETO.charAt((hash[i] & 0xFF) % ALFABETO.length()));
                // The dash goes in once, after the fourth symbol, so the result is always 9
                // characters: 4 symbols, a dash, 4 symbols.
                if (bloco.length() == 4) bloco.append('-');     // agrupa de 4 em 4
            }
            codigoCache = bloco.toString();                     // "XXXX-XXXX"
        } catch (Exception erro) {
            return null;
        }
        return codigoCache;
    }

    /** A conta em si: HMAC-SHA256 do código, reduzido a 12 dígitos. */
    public static String chaveDe(String codigo) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(
                    SEGREDO.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The code is normalized with so(), so "ab12-cd34" and "AB12CD34" give the same key.
            byte[] digest = hmac.doFinal(so(codigo).getBytes(StandardCharsets.UTF_8));
            // The 256-bit digest is read as a positive number and reduced modulo 10^12, giving a
            // value from 0 to 999999999999.
            BigInteger n = new BigInteger(1, digest)
                    .mod(BigInteger.valueOf(1_000_000_000_000L));
            // Zero-padding keeps the key at exactly 12 digits. A remainder of 42 becomes
            // "000000000042".
            return String.format("%012d", n);
        } catch (Exception erro) {
            return null;
        }
    }

    /** Confere uma chave digitada com o código desta máquina. Guarda nada. */
    public static boolean confere(String chaveDigitada) {
        String digitada = so(chaveDigitada);
        // Length is checked after so() removes dashes and spaces, so "1234-5678-9012" passes as 12
        // characters.
        if (digitada.length() != 12) return false;       // 12 dígitos, sem contar traços
        String codigo = codigoDoComputador();
        if (codigo == null) return false;
        String esperada = chaveDe(codigo);               // 12 dígitos, sem traços
        // Both sides are normalized the same way, so the comparison ignores case and separators.
        return esperada != null && esperada.equals(digitada);
    }

    /** Este equipamento já está ativado? (arquivo de licença existe e confere) */
    public static boolean ativado() {
        try {
            Path arq = arquivo();
            if (!Files.exists(arq)) return false;
            for (String l : Files.readAllLines(arq, StandardCharsets.UTF_8)) {
                // Only the first "chave=" line counts. The stored key is checked again against
                // this machine, so a file copied from another computer fails.
                if (l.startsWith("chave=")) return confere(l.substring("chave=".length()));
            }
        } catch (Exception erro) {
            return false;
        }
        return false;
    }

    /**
     * Ativa o equipamento: confere a chave e, se bater, grava o arquivo de
     * licença na pasta do cadastro. Devolve null se deu certo ou uma mensagem
     * pronta para mostrar ao usuário.
     */
    public static String salvar(String chaveDigitada, String responsavel) {
        // The hardware code is checked first so the user gets a clearer message than "wrong key"
        // when the UUID cannot be read.
        if (codigoDoComputador() == null)
            return "Não consegui ler o código deste computador.";
        if (!confere(chaveDigitada))
            return "Esses números não servem para este computador.";
        try {
            Path arq = arquivo();
            Files.createDirectories(arq.getParent());
            List<String> linhas = Arrays.asList(
                    "# Licenca do Omega-FTP - nao apague este arquivo",
                    "computador=" + codigoDoComputador(),
                    "chave=" + so(chaveDigitada),
                    "dono=" + (responsavel == null ? "" : responsavel.trim()),
                    "data=" + LocalDate.now());
            // The file is written to a temporary sibling and then moved over the real one, so a
            // failed write does not leave a half-written licence file.
            Path temp = arq.resolveSibling("licenca.tmp");
            Files.write(temp, linhas, StandardCharsets.UTF_8);
            Files.move(temp,
                    arq,
                    StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (Exception erro) {
            return "Não consegui gravar a licença em " + arquivo()
                    + "\n(" + erro.getMessage() + ")";
        }
    }

    /** Deixa só letras e números, em caixa alta: "12ab-34cd-5678" -> "12AB34CD5678". */
    private static String so(String s) {
        // Null becomes an empty string, which then fails the 12-character length check in
        // confere().
        if (s == null) return "";
        StringBuilder r = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits, and these are
            // kept.
            if (Character.isLetterOrDigit(c)) r.append(Character.toUpperCase(c));
        }
        return r.toString();
    }
}
