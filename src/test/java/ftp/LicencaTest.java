package ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Só a recusa: nenhum teste calcula ou grava uma chave válida. */
class LicencaTest {

    static final Path LICENCA = Path.of(System.getProperty("user.home"), ".omega-ftp", "licenca.txt");

    @AfterEach
    void noLicence() throws Exception {
        Files.deleteIfExists(LICENCA);
    }

    @Test
    void wrongKeysAreRefusedAndNothingIsWritten() throws Exception {
        Files.deleteIfExists(LICENCA);
        assertTrue(Licenca.codigoDoComputador().matches("[A-Z0-9]{4}-[A-Z0-9]{4}"));
        assertFalse(Licenca.confere("1234-5678-901"));
        assertEquals("Esses números não servem para este computador.",
                Licenca.salvar("123456789012", "Fulano"));
        assertFalse(Files.exists(LICENCA));
        assertFalse(Licenca.ativado());

        Files.createDirectories(LICENCA.getParent());
        Files.write(LICENCA, List.of("# copiado de outro computador", "chave=123456789012"));
        assertFalse(Licenca.ativado());
    }
}
