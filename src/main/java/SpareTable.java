import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

///////////////////////////////////////////////////////////////////////////////////////////////////
// SPARE TABLE

public class SpareTable extends JPanel implements SortInterface, GlobalConstants {

    KTable spareTable;
    SpareManagerTableModel spareTableModel;
    SpareDatabaseUpdateListener spareDatabaseUpdateListener;
    DeviceDatabase deviceDatabase;
    ArrayList spareList;
    Object[] defaultColumns;
    ArrayList sortedList;
    SortDescriptor[] sortDescriptors;
    Preferences preferences;
    JScrollPane scrollPane;
    String metadataFormat;

    protected ArrayList notifyList;

    //////////
    // SPARE TABLE
    // This constructor creates a spare table.

    String spareFields = "Device,Type,RAID Group,Starting LBN,Capacity";

    /**
     * Construction order matters. loadPreferences must run before buildTable, because getSpareList
     * sorts with sortDescriptors and the table model reads defaultColumns. savePreferences can
     * only run after buildTable, since it reads the column model of spareTable.
     */
    public SpareTable(DatabaseManager databaseManager, Preferences preferences, int maxVisibleRows,
                      String metadataFormat) {

	    // Save local copies of instance variables and constants.
        this.deviceDatabase = databaseManager.deviceDatabase;
        this.preferences = preferences;
	    this.metadataFormat = metadataFormat; 
        // The "Old" metadata format has no RAID Group column, so it is left out of the column
        // list.
        if (metadataFormat.equals("Old")) {
            spareFields = "Device,Type,Starting LBN,Capacity";
        }
	    loadPreferences();

	    // Build the table and the scroll pane that contains it.
	    buildTable(maxVisibleRows);

	    // Register a database update listener.
	    spareDatabaseUpdateListener = new SpareDatabaseUpdateListener();
	    // The listener is registered here and removed again in dispose, so every table that is
	    // built must be disposed to detach it from the device database.
	    deviceDatabase.addUpdateListener(spareDatabaseUpdateListener);

	    // Load the initial spare list.
	    spareDatabaseUpdateListener. run();

	    // Create the listener notification list.
	    notifyList = new ArrayList();
	    savePreferences();
    }

    //////////
    // GET SCROLL PANE
    // This method gets the spare table scroll pane for the spare table.

    public JScrollPane getScrollPane() {

        return scrollPane;
    }

    //////////
    // DISPOSE
    // This method disposes of this object.

    public void dispose() {

	    deviceDatabase.removeUpdateListener(spareDatabaseUpdateListener);
	    removeAllUpdateListeners();
    }

    //////////
    // ADD UPDATE LISTENER
    // This method adds an update listener to this object.

    public synchronized void addUpdateListener(Runnable updateListener) {

	    notifyList.add(updateListener);
    }

    //////////
    // REMOVE UPDATE LISTENER
    // This method removes an update listener from this object.

    public synchronized void removeUpdateListener(Runnable updateListener) {

	    // Listeners are matched by identity, not equals, and only the first matching entry is
	    // removed. A listener added twice stays registered once.
	    for (int i = 0; i < notifyList.size(); i++) {
	        if ((Runnable)notifyList.get(i) == updateListener) {
		        notifyList.remove(i);
		        break;
	        }
	    }
    }

    //////////
    // REMOVE ALL UPDATE LISTENERS
    // Thie utility method remove all update listeners from the notify list.

    private synchronized void removeAllUpdateListeners() {

	    notifyList.clear();
    }

    //////////
    // NOTIFY LISTENERS
    // This method notifies all registered update listeners. Make sure
    // the original synchronized call was uninterrupted by putting the
    // actual notification in a queue.

    private void notifyListeners() {

	    // Each listener is queued on the Swing event thread instead of being called directly, so
	    // it runs after the current event has finished.
	    for (int i = 0; i < notifyList.size(); i++) {
	        SwingUtilities.invokeLater((Runnable)notifyList.get(i));
	    }
    }

    //////////
    // GET SELECTED SPARES
    // This method returns all currently selected spares in the spare table.
    //
    // Returns:
    //     ArrayList selectedSpares (out)
    //         An array of currently selected spares.

    public ArrayList getSelectedSpares() {

	    ArrayList selectedList = new ArrayList();

	    // Find the currently selected spares in the spare table.
	    int selectedRows[] = spareTable.getSelectedRows();
	    // A selected row index is used directly as an index into spareList, so the view rows must
	    // stay in the same order as spareList.
	    for (int i = 0; i < selectedRows.length; i++) {

	        // Get the currently selected spare.
	        SpareDescriptor spareDescriptor = (SpareDescriptor)spareList.get(selectedRows[i]);

	        // Add this selected descriptor to the list.
	        selectedList.add(spareDescriptor);
	    }

	    // Return the selected list.
	    return selectedList;
    }

    //////////
    // SAVE PREFERENCES
    // This method saves the current column header ordering to the preiference DB.

    private void savePreferences() {

	    // Build a ',' separated string of column names.
        String columns = "";
        TableColumnModel tableColumnModel = spareTable.getColumnModel();
        // The names are joined with commas and the last one gets no trailing comma. For example,
        // the columns Device and Type give "Device,Type", which loadPreferences parses back.
        for (int i = 0; i < tableColumnModel.getColumnCount(); i++) {
            if (i != (tableColumnModel.getColumnCount() - 1)) {
                columns += (((String)tableColumnModel.getColumn(i).getIdentifier()).trim()+",");
            }
            else {
                columns += ((String)tableColumnModel.getColumn(i).getIdentifier()).trim();
            }
        }

	    // Save the columns string to the preference db.
	    preferences.put("Table Columns", columns);
    }

    //////////
    // LOAD PREFERENCES
    // This method loads header columns from the preference DB.

    private void loadPreferences() {

	    // Vector of default fieldNames.
        String[] fieldNames = SpareDescriptor.fieldNames;
	    ArrayList fieldList = new ArrayList();
	    boolean cont = true;
	    // The loop ends only once at least one parsed name matches SpareDescriptor.fieldNames.
	    // Names that match no field are dropped.
	    while (cont) {

	        // Try to get the columns of interest.
	        String columns;
	        // spareFields is set when the field is declared and again in the constructor, so the
	        // column list comes from it instead of the stored preference.
	        if(spareFields!=null) {
                columns = spareFields;
	        }
	        else {
                columns = preferences.get("Table Columns", "Device,Type,RAID Group,Starting LBN,Capacity");
            }

	        // Parse the columns string and recreate the Vector of columns.
	        int index = 0;
	        do {
	            // With no further comma, the rest of the string is taken as the last name. For
	            // "Device,Type", index moves 0 -> 7 -> 12, and the loop stops at length 11.
	            int comma = columns.indexOf(",", index);
	            if (comma == -1) {
		            comma = columns.length();
	            }
	            String columnName = columns.substring(index, comma);

	            // Check to see whether we know about this column.
	            for (int i = 0; i < fieldNames.length; i++) {
		            if (fieldNames[i].trim().equals(columnName.trim())) {
		                fieldList.add(columnName);
		            }
	            }

	            index = comma + 1;
	        } while (index < columns.length());

	        // Make sure we got at least one known column.
	        if (fieldList.size() > 0) {
	            cont = false;
	        }
	        else if(spareFields==null) {
		        preferences.put("Table Columns", "RAID Group,Member,Device,Status,Capacity");
	        }
	    }

	    // Get default columns.
	    defaultColumns = new Object[fieldList.size()];
	    for (int i = 0; i < fieldList.size(); i++) {
	        defaultColumns[i] = fieldList.get(i);
	    }

	    // Get default sorting direction.
        String[] defaultSorterFields = {"Device", "Type", "RAID Group", "Starting LBN", "Capacity"};
	    String[] defaultSorterDirections = {"Ascending", "Ascending", "Ascending", "Ascending", "Ascending"};
	    // Only three sort levels are kept: primary, secondary and tertiary. With the defaults
	    // shown, they take the first three default fields, Device, Type and RAID Group.
	    sortDescriptors = new SortDescriptor[3];
	    for (int i = 0; i < sortDescriptors.length; i++) {

	        // Get the default or preference.
	        String defaultSorterField = defaultSorterFields[i];
	        String defaultSorterDirection = defaultSorterDirections[i];
	        if(spareFields == null) {

                defaultSorterField =
                    preferences.get("Table Sort Field" + i, defaultSorterFields[i]);
                defaultSorterDirection =
                    preferences.get("Table Sort Direction" + i, defaultSorterDirections[i]);
            }

	        // Look up the field names.
	        for (int j = 0; j < fieldNames.length; j++) {
		        if (fieldNames[j].equals(defaultSorterField)) {
		            // Direction 1 means ascending and 0 means anything else. A field name that
		            // matches no entry in fieldNames leaves this slot null.
		            sortDescriptors[i] = new SortDescriptor(j, defaultSorterDirection.equals("Ascending") ? 1 : 0);
		            break;
		        }
	        }
	    }
    }

    //////////
    // BUILD TABLE
    // This method builds the JTable with the given number of visible rows.
    //
    // Parameters:
    //    maxVisibleRows (in)
    //        The max number of visible rows to be displayed in this JTableComponent.
    //
    // Returns:
    //    JScrollPane -- JFC
    //        This method returns the JScrollPane containing the JTable.

    private JScrollPane buildTable(int maxVisibleRows) {

	    // Spare manager table.
	    spareList = getSpareList();
	    spareTableModel = new SpareManagerTableModel(this);
	    spareTable = new KTable(spareTableModel, maxVisibleRows);
	    spareTable.getColumnModel().addColumnModelListener(new SpareTableColumnModelListener());
	    MouseAdapter listMouseListener = new MouseAdapter() {

	        // Update the sorting preferences if the user clicks inside the column header.
	        public void mouseClicked(MouseEvent e) {

	            // Determine the column which was clicked.
		        TableColumnModel colModel = spareTable.getColumnModel();
		        int viewColumn = colModel.getColumnIndexAtX(e.getX());
		        int column = spareTable.convertColumnIndexToModel(viewColumn);

		        // Make sure a column was actually selected.
	            if (e.getClickCount() == 2 && column != -1) {

	                // Get the current sort preferences.
		            SortDescriptor[] sds = sortDescriptors;
		            SortDescriptor sd = sds[0];

		            // Look up the field index, if any.
		            String name = spareTableModel.getColumnName(column);
		            int field;
		            for (field = 0; field < SpareDescriptor.fieldNames.length; field++) {
			            if (name.trim().equalsIgnoreCase(SpareDescriptor.fieldNames[field])) {
			                break;
			            }
		            }
		            if (field < SpareDescriptor.fieldNames.length) {

		                // Update the sort preferences.
		                if (sd.field != field) {
		                    // The existing levels move down one place, 1 into 2 and then 0 into 1.
		                    // The loop counts down so that level 1 is copied before it is
		                    // overwritten. The old level 2 is dropped.
		                    for (int i = 1; i >= 0; i--) {
			                    sds[i + 1].field = sds[i].field;
			                    sds[i + 1].direction = sds[i].direction;
		                    }
		                    // A newly clicked field always becomes the primary key and is
		                    // ascending. Clicking the current primary field again only flips its
		                    // direction.
		                    sd.field = field;
		                    sd.direction = 1;
		                }
		                else if (sd.direction == 1) {
		                    sd.direction = 0;
		                }
		                else {
		                    sd.direction = 1;
		                }
		                // The same array is passed back, so the sorting is recomputed and the new
		                // order is saved.
		                setSortDescriptors(sds);
		            }
	            }
	        }
	    };
	    spareTable.addMouseListener(new MouseTableListener(this));
	    JTableHeader th = spareTable.getTableHeader();
	    th.addMouseListener(listMouseListener);
	    scrollPane = new JScrollPane(spareTable);
	    // The viewport takes the table's background, so the area below the last row matches the
	    // rows.
	    scrollPane.getViewport().setBackground(spareTable.getBackground());
        return scrollPane;
    }

    //////////
    // SPARE DATABASE UPDATE LISTENER
    // This class handles updates to the device database and updates the
    // internal spare list and visual display of the spare table accordingly.

    protected class SpareDatabaseUpdateListener implements Runnable {

        boolean active = true;

        public SpareDatabaseUpdateListener() {}

	    //////////
	    // TERMINATE
	    // This method deactivates this listener.

	    public void terminate() {

	        active = false;
	    }

        //////////
        // RUN
        // When a device database update occurs, update the spare list
        // and spare table display.

        public void run() {

	        // Make sure we are still active.
            if (!active) {
                return;
            }

	        // Build the new spare list from the device database.
            ArrayList newSpareList = getSpareList();

            // With no selection, the new list simply replaces the old one.
            if (spareTable.getSelectedRow() == -1) {

                // If no rows are selected, update the spare table using the new descriptors.
	            spareList = newSpareList;
                spareTableModel.updateDisplay();
	        }
	        else {
                // There is a selected row or rows, so update what is displayed...
                // The selected indices refer to the old spareList, so they must be mapped before
                // spareList is replaced.
                int[] origRows = spareTable.getSelectedRows();
                for (int i=0; i<origRows.length; i++) {
                    SpareDescriptor origDescriptor = (SpareDescriptor) spareList.get(origRows[i]);
                    boolean found = false;
                    int j;
                    for (j=0; j<newSpareList.size(); j++) {
                        SpareDescriptor newDescriptor = (SpareDescriptor) newSpareList.get(j);
                        // A spare is identified by all five of its displayed fields. A selected
                        // spare whose fields changed in any way loses its selection.
                        if (newDescriptor.device.equals(origDescriptor.device) &&
                                newDescriptor.type.equals(origDescriptor.type) &&
                                newDescriptor.raidGroup.equals(origDescriptor.raidGroup) &&
                                newDescriptor.startingPlbn.equals(origDescriptor.startingPlbn) &&
                                newDescriptor.capacity.equals(origDescriptor.capacity)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        // j is the spare's position in the new, sorted list. The index -1 marks a
                        // spare that has gone.
                        origRows[i] = j;
                    }
                    else {
                        origRows[i] = -1;
                    }
                }

                // Update the spare list and reset the selection...
	            spareList = newSpareList;
                // The selection is cleared before the display update so that old indices are not
                // applied to the new rows. Only the spares that were found are selected again.
                spareTable.clearSelection();
                spareTableModel.updateDisplay();
                for (int i=0; i<origRows.length; i++) {
                    int index = origRows[i];
                    if (index != -1) {
                        spareTable.addRowSelectionInterval(index, index);
                    }
                }
            }
        }
    }

    //////////
    // MOUSE TABLE LISTENER
    // This inner class responds to mouse clicks in the spare table.

    static class MouseTableListener extends MouseAdapter {

	    private final SpareTable table;

	    MouseTableListener(SpareTable table) {
	        this.table = table;
	    }

        public void mousePressed(MouseEvent evt) {
        }

        public void mouseClicked(MouseEvent e) {

        }

        public void mouseReleased (MouseEvent evt) {

	        // On a plain right-button release, select the row under the pointer.
        	if (evt.getModifiers() == MouseEvent.BUTTON3_MASK) {

                int mouseSelectedRow = table.spareTable.rowAtPoint(new Point(evt.getX(), evt.getY()));
                if (mouseSelectedRow >= 0 && mouseSelectedRow < table.spareTable.getRowCount()) {

                    table.spareTable.addRowSelectionInterval(mouseSelectedRow, mouseSelectedRow);
                }
            }
            // Listeners are told on every mouse release, whatever button was used.
            table.notifyListeners();
	    }
    }

    //////////
    // SET SORT DESCRIPTORS
    // This method sets the new sorting rules and re-synchronizes the spare table.
    //
    // Parameters:
    //     SortDescriptor[] newSorterDescriptors (in)
    //         The new sort descriptors to be applied.

    public synchronized void setSortDescriptors(SortDescriptor[] newSorterDescriptors) {

	    // Update the sort descriptors.
	    sortDescriptors = newSorterDescriptors;

	    // Update the spare table using the new descriptors.
	    spareDatabaseUpdateListener.run();
	    savePreferences();
	}

    //////////
    // SPARE TABLE COLUMN MODEL LISTENER
    // This inner class saves the column order when columns are added or moved.

	class SpareTableColumnModelListener implements TableColumnModelListener {

	    public void columnAdded(TableColumnModelEvent e) {
		    savePreferences();
	    }

	    public void columnMarginChanged(ChangeEvent e) {
	    }

	    public void columnMoved(TableColumnModelEvent e) {
		    savePreferences();
	    }

	    public void columnRemoved(TableColumnModelEvent e) {
	    }

	    public void columnSelectionChanged(ListSelectionEvent e) {
	    }
	}

    //////////
    // GET SPARE LIST
    // This method builds up a list of spares. These spares are determined
    // from the devices in the device database as they are enumerated
    // in the primary device DB.
    //
    // Returns:
    //     ArrayList sortedList (out)
    //         The sorted spare list.

    public synchronized ArrayList getSpareList() {

	    ArrayList rawSpareList = new ArrayList();
	    ArrayList sortedList = new ArrayList();

	    // Get the current device list from the device DB.
	    ArrayList currentList = deviceDatabase.getDeviceList();
	    for (int i = 0; i < currentList.size(); i++) {
	        DeviceDescriptor deviceDescriptor = (DeviceDescriptor)currentList.get(i);

            // Devices whose status is "Unused" add no spares.
            if (!deviceDescriptor.status.equals("Unused")) {

    	        // Iterate over the segments and find spare segments.
    	        for (int j = 0; j < deviceDescriptor.segmentArray.size(); j++) {
    	            SegmentDescriptor segmentDescriptor = (SegmentDescriptor)deviceDescriptor.segmentArray.get(j);
                    // The "New" format lists Dedicated and Global spare segments. Any other format
                    // lists only Legacy spare segments. A device yields one row per matching
                    // segment.
                    if (metadataFormat.equals("New")) {
                        if (segmentDescriptor.status.equals("Dedicated Spare") ||
                            segmentDescriptor.status.equals("Global Spare")) {

                            // Create a new spare descriptor based on the device and the spare status.
                            SpareDescriptor spareDescriptor = new SpareDescriptor();
                            spareDescriptor.device = Integer.toString(deviceDescriptor.device);
                            spareDescriptor.type = segmentDescriptor.status;
                            spareDescriptor.raidGroup = segmentDescriptor.raidGroup;
                            spareDescriptor.startingPlbn = segmentDescriptor.startingPlbn;
                            spareDescriptor.capacity = segmentDescriptor.capacity;

                            // Add it to the list.
                            rawSpareList.add(spareDescriptor);
                        }

                    }
                    else {
                        if (segmentDescriptor.status.equals("Legacy Spare")) {

                            // Create a new spare descriptor based on the device and the spare status.
                            SpareDescriptor spareDescriptor = new SpareDescriptor();
                            spareDescriptor.device = Integer.toString(deviceDescriptor.device);
                            spareDescriptor.type = segmentDescriptor.status;
                            spareDescriptor.raidGroup = segmentDescriptor.raidGroup;
                            spareDescriptor.startingPlbn = segmentDescriptor.startingPlbn;
                            spareDescriptor.capacity = segmentDescriptor.capacity;

                            // Add it to the list.
                            rawSpareList.add(spareDescriptor);
                        }

                    }
    	        }
            }
	    }

	    // Sort the list according to the current table sort preferences.
	   for (int i = 0; i < rawSpareList.size(); i++) {

	        // Add the spare onto the new list in the proper sort location.
	        SpareDescriptor currentDescriptor = (SpareDescriptor)rawSpareList.get(i);
	        int j;
	        for (j = 0; j < sortedList.size(); j++) {
		        SpareDescriptor targetDescriptor = (SpareDescriptor)sortedList.get(j);
		        // sortDescriptors must hold three non-null entries here. Otherwise the comparison
		        // is passed a null descriptor.
		        int result = currentDescriptor.compare(targetDescriptor, sortDescriptors[0]);
		        if (result >= 1) {
		            break;
		        }
		        else if (result == 0) {
		            result = currentDescriptor.compare(targetDescriptor, sortDescriptors[1]);
		            if (result >= 1 || (result == 0 && currentDescriptor.compare(targetDescriptor, sortDescriptors[2]) >= 1)) {
		                break;
		            }
		        }
	        }
	        sortedList.add(j, currentDescriptor);
	    }

	    return sortedList;
    }

    //////////
    // SPARE MANAGER TABLE MODEL
    // This class implements the data model underlying a spare manager table.

    static class SpareManagerTableModel extends KTableModel {

        private final SpareTable table;

        public SpareManagerTableModel(SpareTable table) {

	        // Save a pointer to the enclosing spare table.
	        this.table = table;

	        // Set the column headers.
	        setColumns(SpareDescriptor.fieldNames, SpareDescriptor.maxFieldText);
        }

        public Object[] getDefaultColumns() {

	        return table.defaultColumns;
        }

        //////////
        // UPDATE DISPLAY
        // This method updates the display of this table.

        public void updateDisplay() {

	        // The whole list is reported as changed. With an empty list, a delete of row 0 is
	        // fired so that the view clears the rows it still shows.
	        if (table.spareList.size() > 0) {
	            fireTableDataChanged();
	        }
	        else {
	            fireTableRowsDeleted(0, 0);
	        }
        }

        public int getRowCount() {

            return table.spareList.size();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {

	        String value;
            // A row past the end of the list shows an empty cell instead of failing. This can
            // happen while the list is being swapped.
            if (rowIndex >= table.spareList.size()) {
		        value = "";
            }
            else {

		        // Get the current spare descriptor.
		        SpareDescriptor spareDescriptor = (SpareDescriptor)table.spareList.get(rowIndex);
                // A value of "N/A", in any letter case, is shown as blank. Every value is given
                // one leading space as padding.
                value = spareDescriptor.getFieldValue(columnIndex);
		        if (value.equalsIgnoreCase("N/A")) {
		            value = "";
		        }
	        }

	        // Return the final value.
	        return (" " + value);
        }
    }
}
