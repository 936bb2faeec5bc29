package ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Guarda os servidores usados entre uma execução e outra, num arquivo
 * .properties.
 *
 * <p>Por padrão fica em APPDATA\Omega-FTP\sites.properties.
 * As senhas só entram no arquivo quando o servidor tem
 * {@link Site#isSavePassword()} ligado.</p>
 */
public class SiteBook {

    private final List<Site> sites = new ArrayList<Site>();
    private final File file;
    /** false quando o arquivo existe mas não pôde ser lido: save() não o sobrescreve. */
    private boolean legivel = true;

    public SiteBook() {
        this(defaultFile());
    }

    /** Cadastro lido de outro caminho de arquivo. */
    public SiteBook(File file) {
        this.file = file;
        load();
    }

    /** O lugar padrão do arquivo (APPDATA\Omega-FTP no Windows). */
    public static File defaultFile() {
        String appData = System.getenv("APPDATA");
        File dir = (appData == null || appData.trim().isEmpty())
                ? new File(System.getProperty("user.home"), ".omega-ftp")
                : new File(appData, "Omega-FTP");
        return new File(dir, "sites.properties");
    }

    /** De onde este cadastro lê e onde ele salva. */
    public File getFile() {
        return file;
    }

    /** Lista viva, não uma cópia. */
    public List<Site> all() {
        return sites;
    }

    /** Localiza o servidor pela mesma chave host+porta+usuário. */
    public Site find(String host, int port, String user) {
        // Builds a temporary Site only to reuse key(), so the matching rule stays the same in one
        // place.
        String k = new Site(host, port, user).key();
        for (Site s : sites) {
            if (s.key().equals(k)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Registra um servidor recém-usado ou atualiza o cadastro se ele já
     * existe (pasta nova, senha trocada). Salva o arquivo na hora.
     * Devolve o servidor da lista.
     */
    public Site remember(Site site) {
        Site existente = find(site.getHost(), site.getPort(), site.getUser());
        if (existente == null) {
            sites.add(site);
            existente = site;
        } else {
            String nome = site.getName().trim();
            // An empty name, or one equal to the host (the default from the constructor), keeps
            // the existing nickname.
            if (!nome.isEmpty() && !nome.equalsIgnoreCase(site.getHost())) {
                existente.setName(nome);
            }
            // senha: só substitui/grava se marcaram salvar; se desmarcaram, apaga
            if (site.isSavePassword()) {
                existente.setSavePassword(true);
                existente.setPassword(site.getPassword());
            } else if (!site.getPassword().isEmpty()) {
                existente.setSavePassword(false);
                existente.setPassword("");
            }
            // Empty folders do not erase the last folders remembered.
            if (!site.getRemoteDir().isEmpty()) {
                existente.setRemoteDir(site.getRemoteDir());
            }
            if (!site.getLocalDir().isEmpty()) {
                existente.setLocalDir(site.getLocalDir());
            }
        }
        save();
        return existente;
    }

    /**
     * Grava as mudanças feitas num servidor da lista
     * (apelido, pastas, senha) e salva o arquivo na hora.
     */
    public Site saveEdited(Site editado) {
        Site s = find(editado.getHost(), editado.getPort(), editado.getUser());
        if (s == null) {
            sites.add(editado);
            save();
            return editado;
        }
        s.setName(editado.getName());
        s.setSavePassword(editado.isSavePassword());
        // Unlike remember(), an edit always replaces all fields, including clearing folders that
        // come in empty.
        s.setPassword(editado.isSavePassword() ? editado.getPassword() : "");
        s.setRemoteDir(editado.getRemoteDir());
        s.setLocalDir(editado.getLocalDir());
        save();
        return s;
    }

    /** Tira um servidor da lista e salva na hora. */
    public void remove(Site site) {
        // Removal uses Site.equals, which is not overridden here, so it removes this exact object
        // from all(), not a different Site with the same key.
        sites.remove(site);
        save();
    }

    /** Carrega o arquivo para a memória. Arquivo ausente/ilegível = lista vazia. */
    private void load() {
        sites.clear();
        if (!file.isFile()) {
            return;
        }
        Properties prop = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            try {
                prop.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            legivel = false;                          // e não apaga o arquivo ao salvar
            return;                                   // começa limpo, sem travar o programa
        }

        // A missing or invalid count reads as 0, which gives an empty list.
        int total = parseInt(prop.getProperty("count"), 0);
        // Entries without a host are skipped, so indices are re-numbered on the next save().
        for (int i = 0; i < total; i++) {
            String p = "site." + i + ".";
            String host = prop.getProperty(p + "host", "").trim();
            if (host.isEmpty()) {
                continue;                             // registro sem host não serve para nada
            }
            Site s = new Site();
            s.setHost(host);
            s.setPort(parseInt(prop.getProperty(p + "port"), 21));
            s.setUser(prop.getProperty(p + "user", ""));
            s.setName(prop.getProperty(p + "name", host));
            s.setSavePassword(Boolean.parseBoolean(prop.getProperty(p + "savePassword", "false")));
            // A stored password is ignored unless savePassword is true, matching how save() writes
            // it.
            if (s.isSavePassword()) {
                s.setPassword(prop.getProperty(p + "password", ""));
            }
            s.setRemoteDir(prop.getProperty(p + "remoteDir", ""));
            s.setLocalDir(prop.getProperty(p + "localDir", ""));
            sites.add(s);
        }
    }

    /**
     * Grava a lista inteira no arquivo. Sem permissão de disco, ou com o arquivo que não pôde ser
     * lido, o programa segue sem salvar.
     */
    public void save() {
        if (!legivel) {
            return;                                   // gravar agora apagaria os servidores
        }
        Properties prop = new Properties();
        prop.setProperty("count", String.valueOf(sites.size()));
        for (int i = 0; i < sites.size(); i++) {
            Site s = sites.get(i);
            String p = "site." + i + ".";
            prop.setProperty(p + "name", s.getName());
            prop.setProperty(p + "host", s.getHost());
            prop.setProperty(p + "port", String.valueOf(s.getPort()));
            prop.setProperty(p + "user", s.getUser());
            prop.setProperty(p + "savePassword", String.valueOf(s.isSavePassword()));
            if (s.isSavePassword()) {
                prop.setProperty(p + "password", s.getPassword());
            }
            prop.setProperty(p + "remoteDir", s.getRemoteDir());
            prop.setProperty(p + "localDir", s.getLocalDir());
        }

        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return;                                   // sem pasta para gravar: tenta a próxima vez
        }
        // Writes to a .tmp file first, so an interrupted store never truncates the current file.
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                prop.store(out, "Omega-FTP - servidores usados");
            } finally {
                out.close();
            }
            // The old file must be deleted first because File.renameTo may fail when the target
            // exists. The temporary file stays on disk if delete or rename fails.
            if (file.exists() && !file.delete()) {
                return;                               // arquivo em uso: melhor não arriscar apagar
            }
            if (!temp.renameTo(file)) {
                return;
            }
        } catch (IOException e) {
            temp.delete();                            // disco cheio, sem permissão, etc.
        }
    }

    private static int parseInt(String s, int padrao) {
        try {
            // A null string throws NullPointerException, a RuntimeException, so it falls back to
            // the default too.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return padrao;
        }
    }
}
