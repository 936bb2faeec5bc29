/*
 * Holds the dark palette as constants and puts it into Swing in two ways: apply installs Nimbus
 * and writes the palette into the UIManager defaults that components created afterwards pick up,
 * and styleTable sets the same colors directly on one table and wraps its header renderer. Other
 * classes also read the constants directly, as the site dialog does for its list and labels.
 * sectionFont derives the bold font used for section titles.
 */
package ftp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Tema escuro do Omega-FTP: cores e configuração do Nimbus.
 */
public final class Theme {

    /** Fundo mais fundo (divisores, áreas vazias). */
    public static final Color BG_DEEP = new Color(0x081524);
    /** Fundo dos painéis e barras. */
    public static final Color BG_PANEL = new Color(0x0E2138);
    /** Fundo dos campos de edição e listas. */
    public static final Color BG_FIELD = new Color(0x102B47);
    /** Linhas, bordas e grades. */
    public static final Color LINE = new Color(0x1D4670);
    /** Destaque principal. */
    public static final Color ACCENT = new Color(0x00C8FF);
    /** Seleção de linha/item. */
    public static final Color SELECTION = new Color(0x0B5D91);

    /**
     * Main text color; TEXT_DIM is for secondary hints, and TEXT_OFF feeds the disabled-text color
     * in apply.
     */
    public static final Color TEXT = new Color(0xD8E9F8);
    public static final Color TEXT_DIM = new Color(0x8CACCB);
    public static final Color TEXT_OFF = new Color(0x3B587A);

    /** Cores do log (fundo escuro). */
    public static final Color LOG_BG = new Color(0x05101C);
    public static final Color LOG_COMMAND = new Color(0x4FD2FF);
    public static final Color LOG_REPLY = new Color(0x6FE0A8);
    public static final Color LOG_ERROR = new Color(0xFF6E7E);
    public static final Color LOG_INFO = new Color(0xC6DCF2);

    private Theme() {
    }

    /** Aplica o Nimbus escuro com a paleta acima. */
    public static void apply() {
        try {
            // Picks Nimbus by its display name; when it is not installed the loop ends with no
            // change, and the palette below is still written over the current look and feel.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (Exception e) {
            return; // segue com o Look&Feel padrão
        }
        // The lower-case keys are Nimbus's base colors, from which it derives the shades of most
        // controls; the per-component keys further down set specific widgets on top of those.
        UIManager.put("control", BG_PANEL);
        UIManager.put("nimbusBase", new Color(0x0A1E33));   // botões
        UIManager.put("nimbusBlueGrey", new Color(0x1A3A5C));
        UIManager.put("nimbusLightBackground", BG_FIELD);
        UIManager.put("nimbusBorder", LINE);
        UIManager.put("nimbusFocus", ACCENT);
        UIManager.put("nimbusSelectionBackground", SELECTION);
        UIManager.put("nimbusSelection", SELECTION);
        UIManager.put("nimbusSelectedText", Color.WHITE);
        UIManager.put("nimbusDisabledText", TEXT_OFF);
        UIManager.put("nimbusInfoBlue", SELECTION);
        UIManager.put("info", new Color(0x143A5C));          // fundo (tooltips)

        UIManager.put("text", TEXT);
        UIManager.put("controlText", TEXT);
        UIManager.put("menuText", TEXT);
        UIManager.put("infoText", TEXT);
        UIManager.put("menu", BG_PANEL);
        UIManager.put("background", BG_PANEL);

        // Defaults for tables in general; styleTable sets the same values directly on a given
        // table and also restyles its header.
        UIManager.put("Table.background", BG_FIELD);
        UIManager.put("Table.foreground", TEXT);
        UIManager.put("Table.gridColor", LINE);
        UIManager.put("Table.selectionBackground", SELECTION);
        UIManager.put("Table.selectionForeground", Color.WHITE);
        UIManager.put("TableHeader.background", BG_PANEL);
        UIManager.put("TableHeader.foreground", ACCENT);

        UIManager.put("TextField.background", BG_FIELD);
        UIManager.put("TextField.foreground", TEXT);
        UIManager.put("PasswordField.background", BG_FIELD);
        UIManager.put("PasswordField.foreground", TEXT);
        UIManager.put("ComboBox.background", BG_FIELD);
        UIManager.put("ComboBox.foreground", TEXT);

        UIManager.put("ProgressBar.foreground", ACCENT);
        UIManager.put("ToolTip.background", new Color(0x143A5C));
        UIManager.put("ToolTip.foreground", TEXT);

        UIManager.put("SplitPane.background", BG_DEEP);
        UIManager.put("ScrollPane.background", BG_FIELD);
        UIManager.put("Viewport.background", BG_FIELD);
        UIManager.put("OptionPane.background", BG_PANEL);
        UIManager.put("Panel.background", BG_PANEL);
    }

    /** Ajusta uma tabela para o tema (cabeçalho com linha de destaque). */
    public static void styleTable(JTable table) {
        table.setBackground(BG_FIELD);
        table.setForeground(TEXT);
        table.setGridColor(LINE);
        table.setSelectionBackground(SELECTION);
        table.setSelectionForeground(Color.WHITE);
        JTableHeader header = table.getTableHeader();
        header.setBackground(BG_PANEL);
        header.setForeground(ACCENT);
        // Opaque so the header paints its own background instead of letting the parent show
        // through.
        header.setOpaque(true);
        Font f = header.getFont();
        // Keeps the current size and only switches the weight to bold.
        header.setFont(f.deriveFont(Font.BOLD, f.getSize2D()));
        // envolve o renderer padrão para forçar as cores e a borda do tema
        header.setDefaultRenderer(new HeaderRenderer(header.getDefaultRenderer()));
    }

    /** Usa o renderer padrão do cabeçalho e aplica cores, fonte e borda do tema. */
    private static class HeaderRenderer implements TableCellRenderer {
        /**
         * The header's previous renderer, which still builds the component and its text.
         */
        private final TableCellRenderer original;

        HeaderRenderer(TableCellRenderer original) {
            this.original = original;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean selected, boolean focus, int row, int column) {
            Component comp = original.getTableCellRendererComponent(
                    table, value, selected, focus, row, column);
            // Each call restyles whatever the original returned, overriding the colors and border
            // it set; results that are not JComponents pass through untouched.
            if (comp instanceof JComponent c) {
                c.setOpaque(true);
                c.setBackground(BG_PANEL);
                c.setForeground(ACCENT);
                // A one-pixel line on the bottom and right edges separates the header cells, with
                // 3 by 6 pixels of padding inside.
                c.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 0, 1, 1, LINE),
                        BorderFactory.createEmptyBorder(3, 6, 3, 6)));
                c.setFont(c.getFont().deriveFont(Font.BOLD));
            }
            return comp;
        }
    }

    /** Fonte em negrito, um ponto menor, para títulos de seção. */
    public static Font sectionFont(Font base) {
        // A 12-point base gives 11-point bold; a 10-point base would give 9 but is held at the
        // 10-point floor.
        return base.deriveFont(Font.BOLD, Math.max(10f, base.getSize2D() - 1f));
    }
}
