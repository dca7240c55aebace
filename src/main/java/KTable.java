import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class KTable extends JTable {
    KTableModel tableModel;
    TableColumn columns[];
    int height;
    boolean showTableHeader;
    ArrayList sortCriteria;
    Font hexFont, alternateFont;
    boolean focusTraverable;

    public KTable(KTableModel model, int numRows) {
        super(model);
        tableModel = model;
        // height stays 0; numRows is applied only through the viewport size below.
        showTableHeader = true;
        hexFont = null;
        sortCriteria = new ArrayList();

	/*
      Set up renderers
      */
        DefaultTableCellRenderer renderer =
        (DefaultTableCellRenderer)
            getTableHeader().getDefaultRenderer();

        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        // Every column reports String, so this renderer draws every cell.
        setDefaultRenderer(String.class,
       			   new NewCellRenderer(this));

	/*
      Set grid color
      */
        if(UIManager.getSystemLookAndFeelClassName().equals("com.apple.mrj.swing.MacLookAndFeel"))
        setGridColor(Color.gray);

    	/*
   	Fetch widths of each column
   	*/
        columns = new TableColumn[model.getColumnCount()];
        int i;
        // Keeps a reference to every model column before any are removed, so changeColumns can
        // re-add them by model index later.
        for (i = 0; i < model.getColumnCount(); i++) {
	    columns[i] = getColumnModel().getColumn(i);
        }
        FontMetrics metrics = getFontMetrics(getFont());

    	/*
   	Restore widths of each column
   	*/
        int width = 0;
        // Preferred width comes from the model's longest expected text in the current font, and
        // the sum becomes the viewport width.
        for (i = 0; i < getColumnCount(); i++) {
            int colWidth = model.getColumnWidth(i, metrics);
	    getColumnModel().getColumn(i).setPreferredWidth(colWidth);
	    width += colWidth;
        }

        /*
      Set preferred table display parameters
      **/
        setPreferredScrollableViewportSize(new Dimension(width,
						   getRowHeight() * numRows));

        /*
      Set default columns
      **/
        Object columns[] = model.getDefaultColumns();
        // A null default list leaves every model column shown in model order.
        if (columns != null) {
            changeColumns(columns);
            setPreferredTableWidth();
        }
    }

    /*
    Adjust size of enclosing JScrollPane to fit columns exactly.
    */

    public void setPreferredTableWidth() {
        int width = 0;
        // Only columns currently in the column model count, so hidden columns add no width.
        for (int i = 0; i < getColumnCount(); i++) {
	    width += getColumnModel().getColumn(i).getPreferredWidth();
        }
        Dimension d = getPreferredScrollableViewportSize();
        d.width = width;
        setPreferredScrollableViewportSize(d);
    }

    public void setPreferredTableWidth(int width) {
        Dimension d = getPreferredScrollableViewportSize();
        d.width = width;
        setPreferredScrollableViewportSize(d);
    }

    public void setHexFont(Font f) {
        hexFont = f;
    }

    public void setAlternateFont(Font f) {
        alternateFont = f;
    }

    /*
    Restore previously saved column configuration.
    */

    public void changeColumns(Object columnNames[]) {
        TableColumnModel columnModel = getColumnModel();
        // Removes every view column first, so the new list fully replaces the current layout and
        // its order sets the display order.
        while (getColumnCount() > 0) {
            columnModel.removeColumn(
                columnModel.getColumn(0));
        }
        for (int i = 0; i < columnNames.length; i++) {
            // An unknown name resolves to index 0 in the model, so it re-adds the first column
            // rather than failing.
            int index = tableModel.getColumnNameIndex(
                ((String)columnNames[i]).trim());
            columnModel.
                addColumn(columns[index]);
        }
    }

    public boolean moveSelectedRowDown() {
        boolean rowSelected = false;

        int row = getSelectedRow();
        // Stops at the last row, so it returns false when no row is selected or the last row
        // already is.
        if (row != -1 && row < tableModel.getRowCount() - 1) {
            rowSelected = true;
            changeSelection(row + 1, 0, false, false);
        }
        return rowSelected;
    }

    public void setShowTableHeader(boolean flag) {
        showTableHeader = flag;
    }

    public void setShowGrid(boolean showGrid) {
        super.setShowGrid(showGrid);
        // Spacing of one pixel leaves room for grid lines to be drawn; zero spacing lets cells
        // touch when the grid is hidden.
        if (showGrid) {
            setIntercellSpacing(new Dimension(1, 1));
        } else {
            setIntercellSpacing(new Dimension(0, 0));
        }
    }

    public boolean moveSelectedRowUp() {
        boolean rowSelected = false;

        int row = getSelectedRow();
        // Returns false when no row is selected (-1) or the first row already is.
        if (row > 0) {
            rowSelected = true;
            changeSelection(row - 1, 0, false, false);
        }
        return rowSelected;
    }

    public void addListSelectionListener(ListSelectionListener listener) {
        selectionModel.addListSelectionListener(listener);
    }

    public void removeListSelectionListener(ListSelectionListener listener) {
        selectionModel.removeListSelectionListener(listener);
    }

    /*
    Add sort criteria.
    SortDescriptors contain the column number to sort on and the
    sort order (ascending or descending).
    */

    public void addSortCriteria(int column, int order) {
        sortCriteria.add(new SortDescriptor(column, order));
    }

    public SortDescriptor getSortCriteria(int where) {
        return(SortDescriptor)sortCriteria.get(where);
    }

    /**
     * Returns the live list, so changes made by the caller alter the sort order used here.
     */
    public ArrayList getSortCriteriaList() {
        return sortCriteria;
    }

    /*
    Same method works for both primary and secondary sort criteria.
    If the primary sort column is re-selected, then reverse the
    sort order. If a secondary sort column is selected, then
    promote it to the head of the list. If a new sort column is
    selected, then append it in ascending order.

    sortlist argument is used to translate column name into field number
    */

    public void updateSortCriteria(int x, String[] sortList) {
        /*
      Map column to field number
      **/
        TableColumnModel columnModel = getColumnModel();
        // x is a pixel position in the header; it is mapped to a view column and then to a model
        // column.
        int vColIndex = columnModel.getColumnIndexAtX(x);

        /*
      convertColumnIndexToModel does a View-to-Model conversion here.
      If an error occurs, then do nothing
      */
        SortDescriptor entry;
        if ((vColIndex = convertColumnIndexToModel(vColIndex)) != -1) {

            String columnName = tableModel.getColumnName(vColIndex);
            int i;
            for (i = 0; i < sortList.length;) {
                // getColumnName adds a leading space, which trim removes before comparing against
                // the sortList names.
                if (columnName.trim().equals(sortList[i])) {
                    break;
                }
                i++;
            }
            if (i < sortList.length) {
                /*
            If new column name not at head of list, then need to
            search list for it. If found, then move it to the head
            of the list; otherwise append it.
            */
                entry = (SortDescriptor)sortCriteria.get(0);

                // Field numbers are positions in sortList, not model column indexes.
                if (entry.field != i) {
                    int j;
                    for (j = 0; j < sortCriteria.size(); j++) {
                        entry =(SortDescriptor)sortCriteria.get(j);
                        if (entry.field == i) {
                            sortCriteria.remove(j);
                            sortCriteria.add(0, entry);
                            break;
                        }
                    }
                    // The loop ran to the end without a match, so the column is appended with
                    // order 1.
                    if (j >= sortCriteria.size()) {
                        sortCriteria.add(new SortDescriptor(i, 1));
                    }
                } else {
                    entry.toggleDirection();
                }
            }
        }
    }
    /*
    Override to skip installing the table header when it is hidden
    */

    protected void configureEnclosingScrollPane() {
/*
      Override default behavior based on value of showTableHeader
      */
        if (showTableHeader) {
            super.configureEnclosingScrollPane();
        } else {
            Container p = getParent();
            // Only a table sitting directly in a JScrollPane viewport is handled; other parents
            // are left alone.
            if (p instanceof JViewport) {
                Container gp = p.getParent();
                if (gp instanceof JScrollPane) {
                    JScrollPane scrollPane = (JScrollPane)gp;
                // Make certain we are the viewPort's view and not, for
                // example, the rowHeaderView of the scrollPane -
                // an implementor of fixed columns might do this.
	            JViewport viewport = scrollPane.getViewport();
	            if (viewport == null ||
	                viewport.getView() != this) {
	                    return;
	                }
                    // The header is never installed as the column header view, which is what hides
                    // it; scroll mode and border still match the default setup.
                    scrollPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
                    scrollPane.setBorder(UIManager.getBorder("Table.scrollPaneBorder"));
                }
            }
        }
    }
    /*
      Cell renderer that switches to the hex or alternate font for
      values starting with "0x", and draws the focus border.
      */

    static class NewCellRenderer extends DefaultTableCellRenderer {
        private final KTable outer;
  NewCellRenderer(KTable outer) {
   this.outer = outer;
  }

        public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {
            Component c = super.getTableCellRendererComponent(table, value,
                isSelected, hasFocus, row, column);
            // Casts value to String, so a non-String or null value longer than this check throws.
            if(outer.hexFont != null &&
                ((String)value).length() > 3) {
                String s = (String)value;
                // Accepts "0x" after one leading space; " 0x1" with length 4 passes this check.
                if(s.charAt(0) == ' ') {
                    if(s.substring(1, 3).equals("0x")) {
                        c.setFont(outer.hexFont);
                    }
                } else {
                    if(s.substring(0,2).equals("0x")) {
                        c.setFont(outer.hexFont);
                    }
                }
            }
            if(outer.alternateFont != null) {
                String s = (String)value;
                // Runs after the hex check, so a value such as "0x1234 abc", with a space at index
                // 6, ends up in the alternate font.
                if(s.length() > 6 && s.substring(0,2).equals("0x") &&
                    s.charAt(6) == ' ') {
                    c.setFont(outer.alternateFont);
                }
            }
            // Sets the border only when focused; otherwise the border the superclass set stays in
            // place.
            if(hasFocus) {
                if(table.getRowSelectionAllowed() &&
                    table.getSelectedRow() != -1) {
                    setBorder(BorderFactory.createLineBorder(
                        table.getSelectionBackground()));
                } else {
                    setBorder(BorderFactory.createLineBorder(table.getBackground()));
                }
            }
            return c;
        }
    }
}
