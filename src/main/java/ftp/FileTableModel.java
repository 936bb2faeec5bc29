/*
 * Backs a Swing table with one directory listing. setEntries copies the given entries into its own
 * list, sorts them and records whether a virtual ".." row comes first; every later query maps a
 * table row back to that list by shifting by one when the parent row is present. getValueAt turns
 * each entry into display text per column, using describeType for the type column and formatSize
 * for sizes. Both setEntries and clear fire a full data-changed event so attached tables rebuild.
 */
package ftp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

/**
 * Current-directory file list. The optional ".." row is represented as
 * index 0 when a parent directory exists.
 */
public class FileTableModel extends AbstractTableModel {

    /**
     * Header order must match the column indexes in getValueAt, where any index past 2 shows the
     * modified text.
     */
    private static final String[] COLUMNS =
            {"Nome do arquivo", "Tamanho", "Tipo", "Última modificação"};

    /**
     * Holds only real entries; the ".." row exists only through hasParent, so list index equals
     * row - 1 while it is set.
     */
    private final List<FtpEntry> entries = new ArrayList<>();
    private boolean hasParent;

    /** Loads a directory listing, folders first and alphabetically. */
    public void setEntries(List<FtpEntry> newEntries, boolean parentRow) {
        hasParent = parentRow;
        entries.clear();
        entries.addAll(newEntries);
        // Directories come before files, then names compare case-insensitively: a folder "b" with
        // files "c.txt" and "A.txt" sorts as b, A.txt, c.txt.
        Collections.sort(entries, new Comparator<FtpEntry>() {
            @Override
            public int compare(FtpEntry a, FtpEntry b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        fireTableDataChanged();
    }

    public void clear() {
        entries.clear();
        hasParent = false;
        fireTableDataChanged();
    }

    public boolean isParentRow(int row) {
        return hasParent && row == 0;
    }

    /** @return the entry at a table row, or null for the ".." row */
    public FtpEntry getEntry(int row) {
        if (isParentRow(row)) {
            return null;
        }
        // With the parent row present, table row 1 maps to entries[0]; any index outside the list,
        // including negative ones, yields null instead of throwing.
        int index = hasParent ? row - 1 : row;
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    /** Number of real (non ".." ) entries. */
    public int getFileCount() {
        return entries.size();
    }

    /** Sum of file (non-directory) sizes in the current listing, in bytes. */
    public long getTotalSize() {
        long total = 0;
        // Directory sizes are skipped, so a folder whose listing reported a size does not inflate
        // the total.
        for (FtpEntry entry : entries) {
            if (!entry.isDirectory()) {
                total += entry.getSize();
            }
        }
        return total;
    }

    @Override
    public int getRowCount() {
        // Counts the virtual ".." row as well, so this is getFileCount() + 1 when a parent exists.
        return entries.size() + (hasParent ? 1 : 0);
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (isParentRow(row)) {
            return column == 0 ? ".." : "";
        }
        FtpEntry entry = getEntry(row);
        if (entry == null) {
            return "";
        }
        switch (column) {
            case 0:
                return entry.getName();
            case 1:
                return entry.isDirectory() ? "" : formatSize(entry.getSize());
            case 2:
                return describeType(entry);
            default:
                return entry.getModified();
        }
    }

    private static String describeType(FtpEntry entry) {
        if (entry.isDirectory()) {
            return "Pasta";
        }
        String name = entry.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name such as ".profile" as a plain file, and a trailing dot gives no
        // extension; "a.tar.gz" yields extension "GZ".
        if (dot > 0 && dot != name.length() - 1) {
            return "Arquivo " + name.substring(dot + 1).toUpperCase(Locale.ROOT);
        }
        return "Arquivo";
    }

    public static String formatSize(long bytes) {
        // Units step by 1024: 1536 bytes gives 1536 / 1024.0 = 1.5, shown as "1.5 KB" using the
        // default locale's decimal and grouping symbols.
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1048576) {
            return String.format("%,.1f KB", bytes / 1024.0);
        }
        if (bytes < 1073741824L) {
            return String.format("%,.1f MB", bytes / 1048576.0);
        }
        // Everything from 1073741824 bytes up is shown in GB with two decimals; there is no larger
        // unit.
        return String.format("%,.2f GB", bytes / 1073741824.0);
    }
}
