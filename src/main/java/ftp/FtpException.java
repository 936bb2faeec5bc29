package ftp;

import java.io.IOException;

/** Erro do protocolo FTP: resposta negativa do servidor ou conversa interrompida. */
public class FtpException extends IOException {

    /** Código da resposta do servidor, ou -1 quando não houve resposta. */
    private final int code;

    public FtpException(int code, String message) {
        super(message);
        this.code = code;
    }

    public FtpException(String message) {
        // No server reply to report, so the code is -1.
        this(-1, message);
    }
}
