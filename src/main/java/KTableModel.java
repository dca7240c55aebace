import java.awt.FontMetrics;

import javax.swing.table.AbstractTableModel;

public class KTableModel extends AbstractTableModel {
    String columnNames[] = { "" };
    String maxColumnText[] = { "" };
    /**
     * Pixels added to each measured column width; "MMMM" measuring 40 gives a width of 44.
     */
    final int COLUMN_PAD = 4;
 
public KTableModel() {

}
public void setColumns(String names[], String maxText[]) {
    // Both arrays are indexed by the same column number and must be the same length.
    columnNames = names;
    maxColumnText = maxText;
}
    
    public void updateTable(int numRecords) {
	// With numRecords 0 this fires rows 0 to -1.
	fireTableRowsInserted(0, numRecords-1);
    }
    
    /*
    Width of the column's longest expected text plus padding.
    */
    
    public int getColumnWidth(int column, FontMetrics metrics) {
	return metrics.stringWidth(maxColumnText[column]) + COLUMN_PAD;
    }
    
    public int getColumnCount() {
	return columnNames.length;
    }
    
    public String getColumnName(int column) {
	// The leading space is removed by trim wherever names are compared.
	return " " + columnNames[column];
    }
    
    public int getRowCount() {
	return 0;
    }
    
    public Object getValueAt(int row, int col) {
	return null;
    }

/*
	Override this method to return array of columns that should be displayed when table is shown.
*/
	
    public Object[] getDefaultColumns() {
	return null;
    }

/*
	Override this method to return class type for specified column.
	We assume all columns are strings.
*/
	
    public Class getColumnClass(int columnIndex) {

     return String.class;
    }

    public int getColumnNameIndex(String colName) {
        for(int i = 0; i < columnNames.length; i++) {
            // Matching ignores case and surrounding spaces; no match returns 0, the first column.
            if(colName.trim().equalsIgnoreCase(columnNames[i].trim())) {
                return i;
            }
        }
        return 0;
    }
}
