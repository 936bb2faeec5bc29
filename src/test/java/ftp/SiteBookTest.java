/*
 * Tests how SiteBook merges, edits, removes and stores saved sites, reading the properties file
 * back with a new SiteBook to see what was written. Records are matched on host, port and user: a
 * host differing only in case matches, a user differing in case does not.
 */
package ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.jupiter.api.Test;

class SiteBookTest {

    /**
     * Every site here uses port 2121, so records differ only by host and user.
     */
    private static Site site(String host, String user, String name) {
        Site s = new Site(host, 2121, user);
        s.setName(name);
        return s;
    }

    @Test
    void rememberKeepsNicknameAndFoldersAndFollowsSavePassword() throws Exception {
        File file = new File(FtpTestServer.freshDir("target/sitebook/remember"), "sites.properties");
        SiteBook book = new SiteBook(file);
        Site first = site("ftp.exemplo", "ana", "Trabalho");
        first.setRemoteDir("/www");
        first.setLocalDir("/home/ana");
        first.setPassword("abc");
        first.setSavePassword(true);
        assertSame(first, book.remember(first));

        // Conexão rápida ao mesmo host (outra caixa), porta e usuário: nome = host, pastas vazias.
        Site quick = site("FTP.Exemplo", "ana", "FTP.Exemplo");
        quick.setPassword("nova");
        quick.setSavePassword(true);
        // remember returns the stored record, keeping its name and folders and taking the new
        // password.
        Site kept = book.remember(quick);
        assertSame(first, kept);
        assertEquals(1, book.all().size());
        assertEquals("Trabalho", kept.getName());
        assertEquals("/www", kept.getRemoteDir());
        assertEquals("/home/ana", kept.getLocalDir());
        assertEquals("nova", kept.getPassword());

        Site other = site("ftp.exemplo", "Ana", "");
        book.remember(other);
        assertEquals(2, book.all().size(), "usuário com outra caixa é outro cadastro");

        // A real name and folder overwrite the record, the empty local folder leaves /home/ana in
        // place, and savePassword off clears the stored password.
        Site forget = site("ftp.exemplo", "ana", "Casa");
        forget.setPassword("digitada");
        forget.setRemoteDir("/tmp");
        book.remember(forget);
        assertEquals("Casa", kept.getName());
        assertEquals("/tmp", kept.getRemoteDir());
        assertFalse(kept.isSavePassword());
        assertEquals("", kept.getPassword());

        SiteBook reread = new SiteBook(file);
        assertEquals(2, reread.all().size());
        Site back = reread.find("ftp.exemplo", 2121, "ana");
        assertEquals("Casa", back.getName());
        assertEquals("/tmp", back.getRemoteDir());
        assertEquals("/home/ana", back.getLocalDir());
        assertFalse(back.isSavePassword());
    }

    @Test
    void saveEditedReplacesAllFieldsRemoveAndLoadSkipsRecordWithoutHost() throws Exception {
        File file = new File(FtpTestServer.freshDir("target/sitebook/edit"), "sites.properties");
        SiteBook book = new SiteBook(file);
        Site s = site("h1", "u", "Um");
        s.setRemoteDir("/a");
        s.setPassword("pw");
        s.setSavePassword(true);
        book.remember(s);
        Site edit = site("h1", "u", "Novo nome");
        edit.setPassword("pw2");
        // saveEdited, unlike remember, replaces every field, emptying remoteDir and clearing the
        // password because savePassword is off.
        Site saved = book.saveEdited(edit);
        assertSame(s, saved);
        assertEquals("Novo nome", saved.getName());
        assertEquals("", saved.getRemoteDir());
        assertFalse(saved.isSavePassword());
        assertEquals("", saved.getPassword());

        // The returned object is the one stored, so changing it and calling save writes the
        // change.
        Site second = book.saveEdited(site("h2", "", "Dois"));
        second.setPassword("pw3");
        second.setSavePassword(true);
        book.save();
        SiteBook reread = new SiteBook(file);
        assertEquals("pw3", reread.find("h2", 2121, "").getPassword());
        // Removing writes the file at once, since a new SiteBook no longer finds the record.
        book.remove(saved);
        assertNull(new SiteBook(file).find("h1", 2121, "u"));

        // Record 0 has no host and is skipped, record 1 has a non-numeric port, and record 2 has a
        // password while savePassword is false.
        try (Writer w = new FileWriter(file)) {
            w.write("count=3\nsite.0.host=\nsite.0.name=sem host\nsite.1.host=h3\nsite.1.port=x\n"
                    + "site.2.host=h4\nsite.2.savePassword=false\nsite.2.password=vazou\n");
        }
        SiteBook loaded = new SiteBook(file);
        assertEquals(2, loaded.all().size());
        // Without a name the host is used, and the unreadable port falls back to 21.
        assertEquals("h3", loaded.all().get(0).getName());
        assertEquals(21, loaded.all().get(0).getPort());
        // No password is loaded when savePassword is false.
        assertEquals("", loaded.all().get(1).getPassword());
    }
}
