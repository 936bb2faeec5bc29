package ftp;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/** Lista das transferências da sessão, com status atualizado em segundo plano. */
public class TransferQueueModel extends AbstractTableModel {

    private static final String[] COLUMNS = {"Direção", "Arquivo", "Tamanho", "Servidor / Pasta local", "Status"};

    /** Uma transferência. O status pode ser trocado fora da thread de
     *  interface; a tabela é redesenhada na thread de interface. */
    public static class Item {
        final boolean upload;
        final String name;
        final long size;
        final String where;
        String status = "Na fila";

        Item(boolean upload, String name, long size, String where) {
            this.upload = upload;
            this.name = name;
            this.size = size;
            this.where = where;
        }
    }

    private final List<Item> items = new ArrayList<>();

    /**
     * The list is changed only on the event thread, like clear() and the table's reads, so the
     * row of each event is the row of this item.
     */
    public Item add(boolean upload, String name, long size, String where) {
        Item item = new Item(upload, name, size, where);
        onSwingThread(() -> {
            items.add(item);
            int row = items.size() - 1;
            fireTableRowsInserted(row, row);
        });
        return item;
    }

    public void setStatus(Item item, String status) {
        item.status = status;
        // Looks the item up by identity, on the event thread. If the item was removed by clear(),
        // the status is still set but no event fires.
        onSwingThread(() -> {
            int row = items.indexOf(item);
            if (row < 0) {
                return;
            }
            fireTableRowsUpdated(row, row);
        });
    }

    private static void onSwingThread(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Fires the event on the calling thread, so this must be called from the event thread.
     */
    public void clear() {
        items.clear();
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return items.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int col) {
        return COLUMNS[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Any column index other than 0 to 3 returns the status.
        Item item = items.get(row);
        switch (col) {
            case 0:
                return item.upload ? "Enviar  >>" : "<<  Baixar";
            case 1:
                return item.name;
            case 2:
                return FileTableModel.formatSize(item.size);
            case 3:
                return item.where;
            default:
                return item.status;
        }
    }
}
