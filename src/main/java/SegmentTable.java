/*
 * Shows disk segments from the device database in a Swing table, keeps them ordered by three sort
 * keys and carries the user's row selection across reloads. The constructor loads column and sort
 * settings first, then builds the model, renderer and header mouse handler, and registers a
 * runnable with the device database that rebuilds the sorted segment list. Reloads come from that
 * runnable, from the qualify and spare runnables, from a clear, or from a header double-click that
 * changes the sort keys; each replaces segmentList, which the model reads for row count and cell
 * values. Column order and sort keys are written back to preferences on column moves, key changes
 * and dispose, and registered runnables are posted to the event thread when the mouse is released
 * over the table.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class SegmentTable extends JPanel implements SortInterface, GlobalConstants {
    KTable 			segmentTable;
    SegmentTableModel 		segmentTableModel;
    DeviceDatabaseUpdateListener deviceDatabaseUpdateListener;
    QualifyUpdateListener 	qualifyUpdateListener;
    SpareUpdateListener 	spareUpdateListener;
    DeviceDatabase 		deviceDatabase;
    DatabaseManager 		databaseManager;
    /**
     * Column names taken from the chosen source in its order, with tokens kept untrimmed; the
     * model hands them out through getDefaultColumns.
     */
    Object[]			defaultColumns;
    ArrayList			sortedList;
    /**
     * Exactly three keys, primary first; direction 1 means ascending and 0 descending, matching
     * what savePreferences writes.
     */
    SortDescriptor[]		sortDescriptors;
    JLabel 			deviceCountLabel;
    /**
     * Current rows in display order; the model, the selection code and every reload use a table
     * row index directly as a position in this list.
     */
    ArrayList 			segmentList;
    JScrollPane 		scrollPane;
    Preferences 		preferences;
    String			segmentFields;
    String[]			segmentStatuses;
    String 			metadataFormat;
    /**
     * Runnables posted to the event thread on mouse release; add and remove hold this object's
     * monitor.
     */
    protected ArrayList 	notifyList;

    public SegmentTable(DatabaseManager databaseManager, Preferences preferences, String segmentFields, 
    String[]segmentStatuses, int rowCount, String metadataFormat) {
	super();
	this.preferences = preferences;
	this.databaseManager = databaseManager;
	this.segmentFields = segmentFields;
	this.segmentStatuses = segmentStatuses;
	this.deviceDatabase = databaseManager.deviceDatabase;
	this.metadataFormat = metadataFormat;
	notifyList = new ArrayList();
	// Preferences must load before buildTable, since getSegmentList there orders by
	// sortDescriptors and the model reads defaultColumns.
	loadPreferences();
	buildTable(rowCount);
        deviceDatabaseUpdateListener = new DeviceDatabaseUpdateListener();
        deviceDatabase.addUpdateListener(deviceDatabaseUpdateListener);
        // One immediate run fills the view with the current database contents instead of waiting
        // for the first database update.
        deviceDatabaseUpdateListener.run();
        qualifyUpdateListener = new QualifyUpdateListener();
        spareUpdateListener = new SpareUpdateListener();
    }

    public void setSelectionMode(int selectionMode) {
	segmentTable.setSelectionMode(selectionMode);
    }

    public ArrayList getSelectedSegments() {
	ArrayList	selectedList;

	selectedList = new ArrayList();
	int[] selectedRows = segmentTable.getSelectedRows();
	for(int count = 0; count < selectedRows.length; count++) {
	    // Selected row indexes are used as list positions with no view-to-model conversion, so the
	    // table must show segmentList in its own order.
	    SegmentDescriptor	segmentDescriptor = (SegmentDescriptor)segmentList.get(selectedRows[count]);
	    selectedList.add(segmentDescriptor);
	}
	return(selectedList);
    }

    public void dispose() {
        // Detaching from the database first stops further reloads; preferences are then saved from
        // the final column layout.
        deviceDatabase.removeUpdateListener(deviceDatabaseUpdateListener);
	removeAllUpdateListeners();
	savePreferences();
    }

    public synchronized void addUpdateListener(Runnable updateListener) {
	notifyList.add(updateListener);
    }

    public synchronized void removeUpdateListener(Runnable updateListener) {
	for(int index = 0; index < notifyList.size(); index++) {
	    // Matching is by identity and stops at the first hit, so a runnable added twice must be
	    // removed twice.
	    if((Runnable)notifyList.get(index) == updateListener) {
		notifyList.remove(index);
		break;
	    }
	}
    }

    /* Remove all update listeners */
    private synchronized void removeAllUpdateListeners() {
	notifyList.clear();
    }

    /* Signal that the contents of this table has updated */
    private void notifyListeners() {
	for(int index = 0; index < notifyList.size(); index++) {
	    // Each runnable is queued with invokeLater rather than run here, so it executes later on
	    // the event dispatch thread.
	    SwingUtilities.invokeLater((Runnable)notifyList.get(index));
	}
    }

    public JScrollPane getScrollPane() {
	return(scrollPane);
    }

    public KTable getTable() {
	return(segmentTable);
    }

    public SegmentTableModel getTableModel() {
	return(segmentTableModel);
    }

    public int getSelectedRow() {
	return(segmentTable.getSelectedRow());
    }

    public void addRowSelectionInterval(int selectionIndex0, int selectionIndex1) {
	segmentTable.addRowSelectionInterval(selectionIndex0, selectionIndex1);

    }

    private void savePreferences() {
	// Nothing is saved when the caller fixed the columns through segmentFields or when there is no
	// preferences node.
	if(segmentFields != null || preferences == null) return;
	String columns = "";
	TableColumnModel tableColumnModel = segmentTable.getColumnModel();
	// Columns are read in view order, so a dragged column is saved in its new place; Device then
	// Status gives "Device,Status" with no trailing comma.
	for(int index = 0; index < tableColumnModel.getColumnCount(); index++) {
	    if(index != (tableColumnModel.getColumnCount() - 1)) {
		columns += ((String)tableColumnModel.getColumn(index).getIdentifier()).trim() + ",";
	    } else {
		columns += ((String)tableColumnModel.getColumn(index).getIdentifier()).trim();
	    }
	}
	preferences.put("Table Columns", columns);

	for(int index = 0; index < 3; index++) {
	    // Each key's field indexes SegmentDescriptor.fieldNames, so the stored value is a field
	    // name, for example "Table Sort Field0" holding "Path ID".
	    preferences.put("Table Sort Field" + index, SegmentDescriptor.fieldNames[sortDescriptors[index].field]);
	    preferences.put("Table Sort Direction" + index, 
		(sortDescriptors[index].direction == 1 ? "Ascending" : "Descending"));
	}
    }

    private void loadPreferences() {
	String[] 	fieldNames = SegmentDescriptor.fieldNames;
        ArrayList	fieldList;

	fieldList = new ArrayList();
	String columns;
	// The column source, in order of priority: segmentFields, then the saved preference, then the
	// built-in default list. A source that names no known field gives way to the default list.
	while(true) {
	    if(segmentFields != null) {
		columns = segmentFields;
	    } else if (preferences != null) {
	    columns = preferences.get("Table Columns", "Device,Status,Capacity,Starting LBN");
	} else {
		columns = "Device,Status,Capacity,Starting LBN";
	    }
	    int index = 0;
	    // Tokens are the spans between commas; in "Device,,Status" the empty middle token matches
	    // no field and is dropped, and a trailing comma ends the scan without an empty token.
	    while(true) {
		int commaIndex = columns.indexOf(",", index);
		if(commaIndex == -1) commaIndex = columns.length();
		String token = columns.substring(index, commaIndex);
		for (int fieldCount = 0; fieldCount < fieldNames.length; fieldCount++) {
		    if (fieldNames[fieldCount].trim().equals(token.trim())) {
			// The untrimmed token is kept, so " Status" from a source stays " Status" in
			// defaultColumns.
			fieldList.add(token);
			break;
		    }
		}
		index = commaIndex + 1;
		if(index >= columns.length()) break;
	    }
	    // When no token matched, the failing source is replaced by the default list and parsing
	    // repeats; the loop ends only once a source names at least one known field.
	    if(fieldList.size() > 0) {
		break;
	    } else {
		if(segmentFields == null && preferences != null) {
		    preferences.put("Table Columns", "Device,Status,Capacity,Starting LBN");
		} else if(segmentFields != null) {
		    segmentFields = "Device,Status,Capacity,Starting LBN";
		}
	    }
	}
	defaultColumns = new Object[fieldList.size()];
	for(int index = 0; index < fieldList.size(); index++) defaultColumns[index] = fieldList.get(index);
	String[] defaultFields = {"Path ID", "Target ID", "Capacity"};
	String[] defaultDirection = {"Ascending", "Ascending", "Ascending"};
	sortDescriptors = new SortDescriptor[3];
	for(int index = 0; index < sortDescriptors.length; index++) {
	    String fieldName = defaultFields[index];
	    String direction = defaultDirection[index];
	    // Saved keys are read only when columns come from preferences; with caller-given
	    // segmentFields the defaults Path ID, Target ID and Capacity, all ascending, apply.
	    if(segmentFields == null && preferences != null) {
		fieldName = preferences.get("Table Sort Field" + index, defaultFields[index]);
		direction = preferences.get("Table Sort Direction" + index,
		defaultDirection[index]);
	    }
	    // A saved key that names no field gives way to the default one.
	    if(!Arrays.asList(fieldNames).contains(fieldName)) fieldName = defaultFields[index];
	    for(int fieldIndex = 0; fieldIndex < fieldNames.length; fieldIndex++) {
		if(fieldNames[fieldIndex].equals(fieldName)) {
		    // Any saved direction other than exactly "Ascending" becomes 0, the descending value.
		    sortDescriptors[index] = new SortDescriptor(fieldIndex, (direction.equals("Ascending") ? 1 : 0));
		    break;
		}
	    }
	}
    }

    private void buildTable(int rowCount) {
	// The list is loaded before the model and table that read it are created.
	segmentList = getSegmentList();
        segmentTableModel = new SegmentTableModel(this);
        segmentTable = new KTable(segmentTableModel, rowCount);
        DefaultTableCellRenderer renderer = 
            (DefaultTableCellRenderer)segmentTable.getTableHeader().getDefaultRenderer();
        // Header text is left-aligned by changing the header's shared default renderer.
        renderer.setHorizontalAlignment(SwingConstants.LEFT);

	// Cells whose column class is String are drawn by NewCellRenderer, which sets fonts, focus
	// border and pass-through colors.
	segmentTable.setDefaultRenderer(String.class, new NewCellRenderer(this));
	segmentTable.getColumnModel().addColumnModelListener(new DeviceTableColumnModelListener());

	MouseAdapter listMouseListener = new MouseAdapter() {
	    // The handler sits on the header, so only header double-clicks re-sort; the model column's
	    // name, trimmed, is matched to SegmentDescriptor.fieldNames ignoring case.
	    public void mouseClicked(MouseEvent e) {
		TableColumnModel columnModel = segmentTable.getColumnModel();
		int viewColumn = columnModel.getColumnIndexAtX(e.getX());
		int column = segmentTable.convertColumnIndexToModel(viewColumn);
		if (e.getClickCount() == 2 && column != -1) {
		    SortDescriptor[] sorters = sortDescriptors;
		    SortDescriptor sorter = sorters[0];
		    String name = segmentTableModel.getColumnName(column);
		    int count = 0;
		    while(count < SegmentDescriptor.fieldNames.length) {
			if(name.trim().equalsIgnoreCase(SegmentDescriptor.fieldNames[count])) break;
			count++;
		    }
		    if(count < SegmentDescriptor.fieldNames.length) {
			if (sorter.field != count) {
			    // A new field pushes the old keys down one place, copying index 1 to 2 before 0 to
			    // 1 so nothing is overwritten before it is copied; keys Path ID, Target ID,
			    // Capacity become Device ascending, Path ID, Target ID after a double-click on
			    // Device.
			    for (int offset = 1; offset >= 0; offset--) {
				sorters[(offset + 1)].field = sorters[offset].field;
				sorters[(offset + 1)].direction = sorters[offset].direction;
			    }
			    sorter.field = count;
			    sorter.direction = 1;
			} else if (sorter.direction == 1) {
			    sorter.direction = 0;
			} else {
			    sorter.direction = 1;
			}
			// The same array is changed in place and passed back, so setSortDescriptors reloads,
			// redraws and saves with the new keys.
			setSortDescriptors(sorters);
		    }
		}
	    }
	};
	// Row clicks reach the registered runnables only through mouseReleased in MouseTableListener.
	segmentTable.addMouseListener(new MouseTableListener(this));
	JTableHeader th = segmentTable.getTableHeader();
	th.addMouseListener(listMouseListener);
	scrollPane = new JScrollPane(segmentTable);
	// The viewport background matches the table, so space below the last row looks like empty
	// table.
	scrollPane.getViewport().setBackground(segmentTable.getBackground());
    }

    /**
     * Re-sorts, reloads and redisplays, then saves the new keys. The reload gives the rows run()
     * has just shown, so the view is told only that they were updated and the selection stays.
     */
    public synchronized void setSortDescriptors(SortDescriptor[] newSorterDescriptors) {
	sortDescriptors = newSorterDescriptors;
        deviceDatabaseUpdateListener.run();
	segmentList = getSegmentList();
	segmentTableModel.fireTableRowsUpdated(0, segmentList.size() - 1);
	savePreferences();
    }

    public synchronized ArrayList getSegmentList() {
	ArrayList newSegmentList;
	// Only the exact string "New" selects the newer segment query; any other format uses the
	// legacy query.
	if (metadataFormat.equals("New")) {
	    newSegmentList = deviceDatabase.getSegmentList(segmentStatuses);
	} else {
	    newSegmentList = deviceDatabase.getLegacySegmentList(segmentStatuses);
	}
	// Insertion sort: each segment goes before the first existing row it compares at 1 or more
	// against, checking the second key only when the first ties and the third only when both tie.
	ArrayList sortedList = new ArrayList();
	for(int sourceIndex = 0; sourceIndex < newSegmentList.size(); sourceIndex++) {
	    SegmentDescriptor sourceSegment = (SegmentDescriptor)newSegmentList.get(sourceIndex);
	    int destIndex = 0;
	    for(destIndex = 0; destIndex < sortedList.size(); destIndex++) {
		SegmentDescriptor destSegment = (SegmentDescriptor)sortedList.get(destIndex);
		int result;
		result = sourceSegment.compare(destSegment, sortDescriptors[0]);
		if(result >= 1) break;
		if(result == 0) {
		    result = sourceSegment.compare(destSegment, sortDescriptors[1]);
		    if(result >= 1) break;
		    if(result == 0) {
			result = sourceSegment.compare(destSegment, sortDescriptors[2]);
			if(result >= 1) break;
		    }
		}
	    }
	    // A segment equal on all three keys passes every equal row already placed, so ties keep
	    // the database order; n segments take up to n(n-1)/2 comparisons.
	    sortedList.add(destIndex, sourceSegment);
	}
	return(sortedList);
    }

    public synchronized void segmentTableQualifiedUpdate(String metaformat, String configuration) {
	// Arguments are stored on the shared runnable and run under this object's monitor, so the run
	// uses the arguments of the call that made it.
	qualifyUpdateListener.setArguments(metaformat, configuration);
	qualifyUpdateListener.run();
    }

    public synchronized void segmentTableClearUpdate() {
	// Selection is cleared before the list is emptied, because a later reload looks up each
	// selected row in segmentList and an empty list has no entry for it.
	segmentTable.clearSelection();
	segmentList = new ArrayList();
	segmentTableModel.updateDisplay();
    }

    public synchronized void segmentTableSpareUpdate(String metaformat, int raidGroup) {
	spareUpdateListener.setArguments(metaformat, raidGroup);
	spareUpdateListener.run();
    }

    public synchronized void segmentTableUpdate() {
	// Runs the database reload directly on the calling thread, not through the event queue.
	deviceDatabaseUpdateListener.run();
    }

    static class SegmentTableModel extends KTableModel {
	private final SegmentTable owner;

	public SegmentTableModel(SegmentTable table) {
	    super();
	    owner = table;
	    // The model's columns are all of SegmentDescriptor.fieldNames; getDefaultColumns
	    // separately returns the chosen column list.
	    setColumns(SegmentDescriptor.fieldNames, SegmentDescriptor.maxFieldText);
	}

	public Object[] getDefaultColumns() {
	    return(owner.defaultColumns);
	}

        /**
         * The whole current list is reported as changed. An empty list reports a delete of row 0
         * so the view still refreshes.
         */
        public void updateDisplay() {
            if(owner.segmentList.size() > 0) {
                fireTableDataChanged();
            } else {
                fireTableRowsDeleted(0, 0);
            }
        }

        public int getRowCount() {
            return(owner.segmentList.size());
        }

	public Object getValueAt(int row, int column) {
	    String value;
	    // A row past the end of the list renders as a single space instead of failing, which
	    // covers a repaint between a list swap and its model event.
	    if (row >= owner.segmentList.size()) {
		value = "";
	    } else {
		SegmentDescriptor segment = (SegmentDescriptor)owner.segmentList.get(row);
		value = segment.getFieldValue(column);
		// "N/A" in any case shows blank, and each value gets one leading space, so "12" becomes "
		// 12" and N/A becomes " ".
		if(value.equalsIgnoreCase("N/A")) value = "";
	    }
	    return new StringBuffer().append(" ").append(value).toString();
	}
    }

    static class NewCellRenderer extends DefaultTableCellRenderer {
	private final SegmentTable owner;

	NewCellRenderer(SegmentTable table) {
	    owner = table;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
	    Object o = value;
	    Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

	    // Hex font applies to values with "0x" right after the leading space or at position 0;
	    // length above 3 keeps substring(1, 3) in range, so " 0x1F" qualifies while " 0x" does
	    // not.
	    if(owner.segmentTable.hexFont != null && ((String)o).length() > 3) {/* Show hex font */
		String stringValue = ((String)o);
		if(stringValue.charAt(0) == ' ') {
		    if(stringValue.substring(1, 3).equals("0x")) {
			c.setFont(owner.segmentTable.hexFont);
		    }
		} else if(stringValue.substring(0, 2).equals("0x")) {
		    c.setFont(owner.segmentTable.hexFont);
                }
	    }

	    if(owner.segmentTable.alternateFont != null) {
		String stringValue = ((String)o).trim();
		// A length above 6 makes charAt(6) valid. The alternate font applies only to values that
		// start with "0x", after the cell's leading space, and have a space at position 6.
		if(stringValue.length() > 6) {
		    // For " 0x1234 56" the trim gives "0x1234 56", length 9, with a space at charAt(6), so
		    // the alternate font replaces any hex font set above.
		    if(stringValue.substring(0, 2).equals("0x")) {
			if(stringValue.charAt(6) == ' ') {
			    c.setFont(owner.segmentTable.alternateFont);
			}
		    }
		}
	    }

	    // A focused cell gets a line border in the selection color when rows are selectable and
	    // one is selected, otherwise in the table background so the outline does not show.
	    if(hasFocus) {
		if(table.getRowSelectionAllowed() && table.getSelectedRow() != -1) {
		    setBorder(BorderFactory.createLineBorder(table.getSelectionBackground()));
		} else {
		    setBorder(BorderFactory.createLineBorder(table.getBackground()));
		}
	    }

	    /* Highlight pass-through devices */

	    int pathId = 0;
	    int targetId = 0;
	    String pathIdStr = "";
	    String targetIdStr = "";
	    int columns = table.getColumnCount();
	    TableColumnModel columnModel = table.getColumnModel();
            boolean pathIdFound = false;
            boolean targetIdFound = false;
	    // Headers are searched in view order and values read from the same view row, so the ids
	    // come from the row being drawn whatever the column order; the column parameter is reused
	    // as the loop counter.
	    for(column = 0; column < columns; column++) {
		String header = ((String)columnModel.getColumn(column).getHeaderValue()).trim();
		if(header.equals("Path ID")) {
		    pathIdStr = (String)table.getValueAt(row, column);
		    pathIdFound = true;
		} else if(header.equals("Target ID")) {
		    targetIdStr = (String)table.getValueAt(row, column);
		    targetIdFound = true;
		}
                if(pathIdFound && targetIdFound) break;
	    }
            // A failed parse leaves targetId, and pathId too if it failed first, at 0; with
            // neither column shown the search looks for a pass-through device at path 0, target 0.
            try {
                pathId = Integer.parseInt(pathIdStr.trim());
                targetId = Integer.parseInt(targetIdStr.trim());
            } catch (Exception ex) {
            }

	    // The whole device list is scanned for every cell painted.
	    ArrayList deviceList = owner.deviceDatabase.getDeviceList();
	    boolean passThruFound = false;
	    for(int device = 0; device < deviceList.size(); device++) {
		DeviceDescriptor deviceDescriptor = (DeviceDescriptor)deviceList.get(device);
		if(deviceDescriptor.pathId == pathId && deviceDescriptor.targetId == targetId
			&& deviceDescriptor.passThru) {
		    passThruFound = true;
		    break;
		}
	    }
	    if(passThruFound) {
		c.setBackground(passThruColor);
		c.setForeground(Color.black); 
	    } else {
		c.setBackground(table.getBackground());
		c.setForeground(table.getForeground());
	    }
	    // Selection colors are applied last, so they override the pass-through highlight on
	    // selected rows.
	    if (isSelected)  {
		c.setBackground(table.getSelectionBackground());
		c.setForeground(table.getSelectionForeground());
	    }
	    return (c);
	}
    }

    static class MouseTableListener extends MouseAdapter {
	private final SegmentTable owner;

	MouseTableListener(SegmentTable table) {
	    owner = table;
	}

	public void mouseReleased(MouseEvent evt) {
	    // Fires after each mouse release over the table body, so registered runnables learn of
	    // selections made by click or drag.
	    owner.notifyListeners();
	}

	public void mousePressed(MouseEvent evt) { }
	public void mouseClicked(MouseEvent e) { }
    }

    protected class DeviceDatabaseUpdateListener implements Runnable {
	/**
	 * Once terminate clears this flag, run does nothing; registration with the database is left in
	 * place.
	 */
	boolean active = true;

	public DeviceDatabaseUpdateListener() {
	}

	public void terminate() {
	    active = false;
	}

	/**
	* Run method is called whenever the device database has been updated.
	*/

	public void run() { 
	    ArrayList newSegmentList;

	    if(!active) return;
	    // The new sorted list is built before segmentList changes, because the selected row
	    // numbers still refer to the old list.
	    newSegmentList = getSegmentList();
	    if(segmentTable.getSelectedRow() == -1) {
		segmentList = newSegmentList;
		segmentTableModel.updateDisplay();
	    } else {
		int[] selectedRows = segmentTable.getSelectedRows();
		for(int index = 0; index < selectedRows.length; index++) {
		    // Each selected row is matched into the new list with same(), first match wins, and a
		    // segment no longer present maps to -1; with rows 2 and 5 selected, if row 2's segment
		    // now sits at 0 and row 5's is gone, only row 0 is selected afterwards.
		    SegmentDescriptor segmentDescriptor = (SegmentDescriptor)segmentList.get(selectedRows[index]);
		    boolean found = false;
		    int newRow;
		    for(newRow = 0; newRow < newSegmentList.size(); newRow++) {
			SegmentDescriptor newSegmentDescriptor = (SegmentDescriptor)newSegmentList.get(newRow);
			if(segmentDescriptor.same(newSegmentDescriptor)) {
			    found = true;
			    break;
			}
		    }
		    if(found) {
			selectedRows[index] = newRow;
		    } else {
			selectedRows[index] = -1;
		    }
		}
		segmentList = newSegmentList;
		// Selection is cleared before the model event so no old row index outlives the list swap;
		// the found rows are then added back one at a time.
		segmentTable.clearSelection();
		segmentTableModel.updateDisplay();
		for(int index = 0; index < selectedRows.length; index++) {
		    int newRow = selectedRows[index];
		    if(newRow != -1) segmentTable.addRowSelectionInterval(newRow, newRow);
		}
	    }
	}
    }

    protected class SpareUpdateListener implements Runnable {
	String metaformat;
	int raidGroup;

	public void setArguments(String metaformat, int raidGroup) {
	    this.metaformat = metaformat;
	    this.raidGroup = raidGroup;
	}

	/**
	* Reloads the table with the spare segments qualified for the current
	* arguments, leaving out those on healthy devices already used by the RAID group.
	*/

	public void run() { 

	    // Spare segments are used in the order returned; the three sort keys are not applied here.
	    ArrayList newSegmentList = databaseManager.deviceDatabase.getQualifiedSegments(metaformat, "Spare");
	    for(int index = 0 ; index < newSegmentList.size(); index++) {
		SegmentDescriptor newSegmentDescriptor = (SegmentDescriptor)newSegmentList.get(index);
		DeviceDescriptor deviceDescriptor = 
		    deviceDatabase.getDevice(Integer.parseInt(newSegmentDescriptor.device));
		if(deviceDescriptor.status.equals("Healthy")) {
		    for(int segment = 0; segment < deviceDescriptor.segmentArray.size(); segment++) {
			SegmentDescriptor devSegmentDescriptor =
			    (SegmentDescriptor)deviceDescriptor.segmentArray.get(segment);
			// Only segments assigned a RAID group, not "N/A", are looked up in the RAID group
			// database.
			if(!devSegmentDescriptor.raidGroup.equals("N/A")) {
			    RaidGroupDescriptor raidGroupDescriptor = databaseManager.raidGroupDatabase.get(Integer.parseInt(devSegmentDescriptor.raidGroup));
			    if(raidGroupDescriptor.raidGroup == raidGroup && !raidGroupDescriptor.status.equals("Unused")) {
				// Removing at index and stepping it back one makes the loop's increment land on
				// the element that slid into this slot; break stops scanning the removed segment's
				// device.
				newSegmentList.remove(index--);
				break;
			    }
			}
		    }
		}
	    }
	    // The selection is carried over the reload in the same way as in the database reload
	    // runnable.
	    if(segmentTable.getSelectedRow() == -1) {
		segmentList = newSegmentList;
		segmentTableModel.updateDisplay();
	    } else {
		int[] selectedRows = segmentTable.getSelectedRows();
		for(int index = 0; index < selectedRows.length; index++) {
		    SegmentDescriptor segmentDescriptor = (SegmentDescriptor)segmentList.get(selectedRows[index]);
		    boolean found = false;
		    int newRow;
		    for(newRow = 0; newRow < newSegmentList.size(); newRow++) {
			SegmentDescriptor newSegmentDescriptor = (SegmentDescriptor)newSegmentList.get(newRow);
			if(segmentDescriptor.same(newSegmentDescriptor)) {
			    found = true;
			    break;
			}
		    }
		    if(found) {
			selectedRows[index] = newRow;
		    } else {
			selectedRows[index] = -1;
		    }
		}
		segmentList = newSegmentList;
		segmentTable.clearSelection();
		segmentTableModel.updateDisplay();
		for(int index = 0; index < selectedRows.length; index++) {
		    int newRow = selectedRows[index];
		    if(newRow != -1) segmentTable.addRowSelectionInterval(newRow, newRow);
		}
	    }
	}
    }

    protected class QualifyUpdateListener implements Runnable {
	String metaformat;
	String configuration;

	public void setArguments(String metaformat, String configuration) {
	    this.metaformat = metaformat;
	    this.configuration = configuration;
	}

	/**
	* Reloads the table with the segments qualified for the current arguments.
	*/

	public void run() { 
	    ArrayList newSegmentList;

	    // Qualified segments are used in the order returned, without the three sort keys, and the
	    // selection is carried over as in the other reloads.
	    newSegmentList = databaseManager.deviceDatabase.getQualifiedSegments(metaformat, configuration);
	    if(segmentTable.getSelectedRow() == -1) {
		segmentList = newSegmentList;
		segmentTableModel.updateDisplay();
	    } else {
		int[] selectedRows = segmentTable.getSelectedRows();
		for(int index = 0; index < selectedRows.length; index++) {
		    SegmentDescriptor segmentDescriptor = (SegmentDescriptor)segmentList.get(selectedRows[index]);
		    boolean found = false;
		    int newRow;
		    for(newRow = 0; newRow < newSegmentList.size(); newRow++) {
			SegmentDescriptor newSegmentDescriptor = (SegmentDescriptor)newSegmentList.get(newRow);
			if(segmentDescriptor.same(newSegmentDescriptor)) {
			    found = true;
			    break;
			}
		    }
		    if(found) {
			selectedRows[index] = newRow;
		    } else {
			selectedRows[index] = -1;
		    }
		}
		segmentList = newSegmentList;
		segmentTable.clearSelection();
		segmentTableModel.updateDisplay();
		for(int index = 0; index < selectedRows.length; index++) {
		    int newRow = selectedRows[index];
		    if(newRow != -1) segmentTable.addRowSelectionInterval(newRow, newRow);
		}
	    }
	}
    }

    class DeviceTableColumnModelListener implements TableColumnModelListener {

	public void columnMoved(TableColumnModelEvent e) {
	    // Moves and additions save at once; removals, width and column selection changes save
	    // nothing here, though the next save records whatever columns are then shown.
	    savePreferences();
	}

	public void columnAdded(TableColumnModelEvent e) {
	    savePreferences();
	}

	public void columnRemoved(TableColumnModelEvent e) {}
	public void columnMarginChanged(ChangeEvent e) {}
	public void columnSelectionChanged(ListSelectionEvent e) {}
    }
}
