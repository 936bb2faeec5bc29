package ftp;

/**
 * Um servidor FTP salvo: dados da conexão e a última pasta usada
 * (remota e local), para reabrir direto onde o trabalho parou.
 *
 * <p>A senha só é gravada em disco quando
 * {@link #setSavePassword(boolean)} está ligado.</p>
 */
public class Site {

    private String name      = "";     // apelido que aparece na lista
    private String host      = "";     // nome ou IP do servidor
    private int    port      = 21;
    private String user      = "";
    private String password  = "";
    private boolean savePassword = false; // padrão: não salvar senha
    private String remoteDir = "";     // última pasta do servidor
    private String localDir  = "";     // última pasta do computador

    /** Uso do parser do SiteBook. */
    public Site() {
    }

    /** Preenche o mínimo: endereço, porta e usuário. */
    public Site(String host, int port, String user) {
        this.host = host;
        this.port = port;
        this.user = user;
        // SiteBook.remember does not copy a name equal to the host onto an existing entry, so this
        // default never overwrites a nickname.
        this.name = host;              // nome inicial = endereço, você renomeia depois
    }

    /** Chave única do servidor: mesmo host + porta + usuário = mesmo cadastro. */
    public String key() {
        // Only the host is lowercased, so users differing in case count as different entries. The
        // name, password and folders do not affect the key.
        return host.toLowerCase() + ":" + port + ":" + user;
    }

    /** Texto mostrado para o servidor: apelido (ou host) e usuário. */
    public String label() {
        // A blank nickname falls back to the host, and the user is shown only when one is set.
        String shown = name.trim().isEmpty() ? host : name.trim();
        return user.trim().isEmpty() ? shown : shown + "  (" + user + ")";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Setters turn null into "" so key() and label() never have to check for null. Name and
        // password are stored untrimmed.
        this.name = name == null ? "" : name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host == null ? "" : host.trim();
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        // Zero or negative ports fall back to 21. Values above 65535 are kept as given.
        this.port = (port > 0) ? port : 21;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user == null ? "" : user.trim();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    public boolean isSavePassword() {
        return savePassword;
    }

    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    public String getRemoteDir() {
        return remoteDir;
    }

    public void setRemoteDir(String remoteDir) {
        this.remoteDir = remoteDir == null ? "" : remoteDir.trim();
    }

    public String getLocalDir() {
        return localDir;
    }

    public void setLocalDir(String localDir) {
        this.localDir = localDir == null ? "" : localDir.trim();
    }

    @Override
    public String toString() {
        return label();    // é o que aparece se o combo usar este objeto
    }
}
