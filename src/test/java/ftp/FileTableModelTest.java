/*
 * Checks that FileTableModel puts an optional ".." row first, then folders, then files, each group
 * sorted without regard to case. It also checks the name, size, type and date columns, the total
 * size of the listed files, and how formatSize picks a unit.
 */
package ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class FileTableModelTest {

    @Test
    void foldersFirstCaseInsensitiveWithParentRow() {
        FileTableModel model = new FileTableModel();
        // The second argument true asks for the parent row, so index 0 holds ".." and has no entry
        // behind it.
        model.setEntries(List.of(
                new FtpEntry("b.txt", 10, false, "d"),
                new FtpEntry("zeta", 0, true, ""),
                new FtpEntry("C.TXT", 20, false, ""),
                new FtpEntry("Alfa", 0, true, ""),
                new FtpEntry(".bashrc", 5, false, "")), true);
        // Five entries plus the parent row give six rows.
        assertEquals(6, model.getRowCount());
        assertTrue(model.isParentRow(0));
        assertNull(model.getEntry(0));
        assertEquals("..", model.getValueAt(0, 0));
        // ".bashrc" comes before "b.txt" because '.' sorts before letters, and "C.TXT" follows
        // "b.txt" because case is ignored.
        String[] order = {"..", "Alfa", "zeta", ".bashrc", "b.txt", "C.TXT"};
        for (int row = 0; row < order.length; row++) {
            assertEquals(order[row], model.getValueAt(row, 0));
        }
        assertEquals("b.txt", model.getEntry(4).getName());
        // A row past the end gives null instead of throwing.
        assertNull(model.getEntry(6));
        assertEquals("Pasta", model.getValueAt(1, 2));
        assertEquals("", model.getValueAt(1, 1));
        assertEquals("Arquivo", model.getValueAt(3, 2));
        // The type column adds the upper-cased extension to "Arquivo".
        assertEquals("Arquivo TXT", model.getValueAt(4, 2));
        assertEquals("10 B", model.getValueAt(4, 1));
        assertEquals("d", model.getValueAt(4, 3));
        // Only file sizes are added: 10 + 20 + 5 = 35.
        assertEquals(35, model.getTotalSize());

        // With false there is no parent row, so row 0 is the entry itself; a trailing dot leaves
        // an empty extension, so the type is plain "Arquivo".
        model.setEntries(List.of(new FtpEntry("a.", 1, false, "")), false);
        assertFalse(model.isParentRow(0));
        assertEquals("a.", model.getEntry(0).getName());
        assertEquals("Arquivo", model.getValueAt(0, 2));
    }

    @Test
    void formatSizeThresholds() {
        assertEquals("1023 B", FileTableModel.formatSize(1023));
        // The patterns accept either ',' or '.' because the decimal separator depends on the
        // default locale.
        assertTrue(FileTableModel.formatSize(1536).matches("1[.,]5 KB"));
        // 1048575 is one byte below 1 MB, so it stays in KB and shows as 1024.0, possibly with a
        // grouping separator.
        assertTrue(FileTableModel.formatSize(1048575).matches("1[.,]?024[.,]0 KB"));
        assertTrue(FileTableModel.formatSize(1048576).matches("1[.,]0 MB"));
        // 1610612736 is 1.5 × 1024³; gigabytes are shown with two decimals.
        assertTrue(FileTableModel.formatSize(1610612736L).matches("1[.,]50 GB"));
    }
}
