/*
 * Shows a table of devices that are neither pass-thru nor "Empty", sorted by one user-chosen
 * field, and lets the user convert the selected ones to pass-thru after confirming. Construction
 * first loads the column and sort preferences and builds the table. It then registers a listener
 * with the device database and runs it once, then saves the preferences. The listener swaps in a
 * freshly sorted list and carries the selection across by serial number. Convert checks every
 * selected device for RAID groups or spares before sending one MakePassThru XML request per
 * selected row, and each reply refreshes the database and reports any fault. Closing removes the
 * listener and saves the preferences.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class MakePassThruBox extends KFrame implements SortInterface
{
    /**
     * Row numbers of this table are used directly as indexes into deviceList, so the two must
     * always be replaced together.
     */
    KTable					  	  deviceTable;
    DeviceManagerTableModel   deviceTableModel;
    DeviceDatabaseUpdateListener deviceDatabaseUpdateListener;
    /**
     * The filtered, sorted list the table model reads for its row count and cell values; the
     * update listener replaces it as a whole rather than editing it.
     */
    ArrayList					      deviceList;
    DeviceDatabase            deviceDatabase;
    AbstractMessageHandler    messageHandler;
    /**
     * Column identifiers parsed from the "Table Columns" preference; the table model hands them
     * out through getDefaultColumns.
     */
    Object[]  				  	defaultColumns;
    ArrayList                 sortedList;
    /**
     * Holds a single descriptor; element 0 alone orders getDeviceList, and a header double-click
     * changes its field or direction.
     */
    SortDescriptor[]			  sortDescriptors;

    public MakePassThruBox (DatabaseManager databaseManager, String title)
    {
	      this.beginFrameInit (databaseManager, title);
	      this.deviceDatabase = databaseManager.deviceDatabase;


	      // Must come before buildTable, because getDeviceList compares devices with
	      // sortDescriptors[0] and the model takes its default columns from defaultColumns.
	      loadPreferences();
	      buildTable();

	      // Device Table Panel
        JPanel mainPanel = new JPanel();
        // This panel holds only the label; the table's scroll pane is added to the centre of the
        // content pane inside buildTable.
        mainPanel.add(buildDeviceTablePanel());
        getContentPane().add(mainPanel, BorderLayout.NORTH);

        getContentPane().add (buildButtonPanel(), BorderLayout.SOUTH);

        // Created after buildTable because run reads deviceTable and deviceTableModel; the
        // immediate run rebuilds the list and pushes it to the display.
        this.deviceDatabaseUpdateListener = new DeviceDatabaseUpdateListener();
        deviceDatabase.addUpdateListener (deviceDatabaseUpdateListener);
        deviceDatabaseUpdateListener.run();

	// Writes back what was actually loaded, so an invalid stored column list is replaced by the
	// parsed result.
	savePreferences();
        this.completeFrameInit();
    }

    protected void closeDialog ()
    {
        // The listener is removed first so later database updates no longer touch this frame's
        // table.
        this.deviceDatabase.removeUpdateListener (this.deviceDatabaseUpdateListener);
        this.savePreferences();
        this.completeFrameClosure();
    }

protected JPanel buildDeviceTablePanel() {
        JPanel tablePanel = new JPanel();
        tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.Y_AXIS));
        tablePanel.add(new JLabel("Select Device(s): "));
        tablePanel.add(Box.createRigidArea(new Dimension(0, 3)));
        tablePanel.setBorder (BorderFactory.createEmptyBorder(10, 14, 0, 14));
        return tablePanel;
    }
     private JPanel buildButtonPanel ()
    {
        ButtonPanel buttonPanel = new ButtonPanel();
		JButton 	convertButton = new JButton("Convert");
        JButton 	cancelButton = new JButton("Cancel");
        convertButton.setMnemonic (KeyEvent.VK_R);
        cancelButton.setMnemonic (KeyEvent.VK_C);
	convertButton.addActionListener(new ActionListener()
        {
        public void actionPerformed (ActionEvent e) {

	    // Only YES proceeds; any other answer falls through to closeDialog without sending
	    // anything.
	    int answer = JOptionPane.showConfirmDialog(MakePassThruBox.this, "Are you sure you want to convert specified device(s) to Pass-Thru device(s)?", "Convert to Pass-Thru Verification", JOptionPane.YES_NO_OPTION);
	    if (answer == JOptionPane.YES_OPTION) {
	  		int[] selectedRows = MakePassThruBox.this.deviceTable.getSelectedRows();
				// All selected devices are checked before any request is sent; the first one with
				// RAID groups or spares shows the warning and returns, leaving the dialog open
				// with nothing sent.
				for (int selectedIndex = 0; selectedIndex < selectedRows.length; ++selectedIndex) {

		  			DeviceDescriptor deviceDescriptor = (DeviceDescriptor)  MakePassThruBox.this.deviceList.get (selectedRows[selectedIndex]);
		  			if (MakePassThruBox.this.deviceDatabase.containsRaidGroupsAndSpares(deviceDescriptor)) {
		    				JOptionPane.showMessageDialog(MakePassThruBox.this, "WARNING: One or more selected disks have active RAID Groups or Spares present on them.\nPlease delete any active RAID Groups and Spares on the selected disks before continuing.", "Active RAID Groups or Spares Warning", JOptionPane.WARNING_MESSAGE);
			      		return;
		  			}
	    	   }
	 	   // sendRequest reads the table selection again itself, so the array passed here is not
	 	   // what it uses.
	 	   sendRequest( selectedRows);
        }
	// Runs after a completed send and also after a No answer.
	MakePassThruBox.this.closeDialog();
        }
      });
  	   cancelButton.addActionListener(new ActionListener()
       	    {
               public void actionPerformed (ActionEvent e) {
	       	    MakePassThruBox.this.closeDialog();
               }
            });

        buttonPanel.add (convertButton);
        buttonPanel.add (cancelButton);
        buttonPanel.setBorder (BorderFactory.createEmptyBorder(4, 8, 4, 8));
        return buttonPanel;
    }
    private void savePreferences ()
    {
        // Builds a comma-separated list of column identifiers in current view order, e.g.
        // "Model,Path ID" after the user drags Model to the front.
        String columns = "";
        TableColumnModel tableColumnModel = deviceTable.getColumnModel();

        for (int column = 0; column < tableColumnModel.getColumnCount(); ++column) {
            if (column != tableColumnModel.getColumnCount () - 1)
		columns = columns + ((String) tableColumnModel.getColumn (column).getIdentifier()).trim() + ",";
            else
		columns = columns + ((String) tableColumnModel.getColumn (column).getIdentifier()).trim();
        }

        preferences.put ("Table Columns", columns);

	// Only one sort level is stored, under the keys "Table Sort Field0" and "Table Sort
	// Direction0"; direction 1 is written as "Ascending" and anything else as "Descending".
	for (int index = 0; index < 1; ++index)
	{
	    preferences.put ("Table Sort Field" +index, DeviceDescriptor.fieldNames[sortDescriptors[index].field]);
	    preferences.put ("Table Sort Direction" +index, sortDescriptors[index].direction == 1 ? "Ascending" : "Descending");
	}
    }

    private void loadPreferences ()
    {
        String defaultColumnHeaders = "Path ID,Target ID,Model,Serial Number,Capacity";
        String[] fieldNames = DeviceDescriptor.fieldNames;

        ArrayList fieldList = new ArrayList();


        // If the stored value yields no recognised column names, the default list is stored and
        // the loop parses it on the next pass.
        while (true)
        {
            String columns = this.preferences.get ("Table Columns", defaultColumnHeaders);

            // parse the columns string.  Unrecognized columns are skipped; if none remain, store the default columns and parse again
            int startIndex = 0;
            // Splits on commas by hand: "Path ID,Model" gives "Path ID" and then "Model", and the
            // loop stops once startIndex moves past the end; an empty string still runs the body
            // once.
            do
            {
                int endIndex = columns.indexOf (",", startIndex);
                if (endIndex == -1)
                    endIndex = columns.length();
                String columnName = columns.substring (startIndex, endIndex);

                // verify the validity of the column
                for (int index = 0; index < fieldNames.length; ++index)
                    if (fieldNames[index].trim().equals (columnName.trim()))
                        fieldList.add (columnName);
                // Skips over the comma just found.
                startIndex = endIndex + 1;
            } while (startIndex < columns.length());
            if (fieldList.size() > 0)
                break;
            this.preferences.put ("Table Columns", defaultColumnHeaders);
        }

        this.defaultColumns = new Object[fieldList.size()];
        for (int index = 0; index < fieldList.size(); ++index)
            this.defaultColumns [index] = fieldList.get (index);

	String[] defaultFields = new String[]
	{
		"Device"
	};

	String[] defaultDirection = new String[]
	{
		"Ascending"
	};

	// A stored direction other than exactly "Ascending" becomes 0; the field name must match a
	// fieldNames entry exactly, without trimming or case folding.
	this.sortDescriptors = new SortDescriptor[1];
	for (int sorter = 0; sorter < sortDescriptors.length; ++sorter)
	{
	    String fieldName = this.preferences.get ("Table Sort Field" +sorter, defaultFields[sorter]);
	    String direction = this.preferences.get ("Table Sort Direction" +sorter, defaultDirection[sorter]);

	    for (int index = 0; index < fieldNames.length; ++index)
		if (fieldNames[index].equals (fieldName))
		{
		    sortDescriptors[sorter] = new SortDescriptor (index, direction.equals ("Ascending") ? 1 : 0);

		    break;
		}
	}
    }

    /**
     * Persists the layout when columns are added or moved; removals, margin and selection changes
     * are ignored.
     */
    class DeviceTableColumnModelListener implements TableColumnModelListener
    {
        public void columnAdded (TableColumnModelEvent e)
        {
            MakePassThruBox.this.savePreferences();
        }

        public void columnMoved (TableColumnModelEvent e)
        {
            MakePassThruBox.this.savePreferences();
        }

        public void columnRemoved (TableColumnModelEvent e) {}

        public void columnMarginChanged (ChangeEvent e) {}

        public void columnSelectionChanged (ListSelectionEvent e) {}
    }

    private void buildTable ()
    {
        // The list must exist before the model is created, because the model's row count reads
        // deviceList.
        this.deviceList = getDeviceList();
        this.deviceTableModel = new DeviceManagerTableModel (this);
        this.deviceTable = new KTable (deviceTableModel, 24);
        this.deviceTable.setSelectionMode (ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

	// The first row starts out selected, so Convert has a target without any click (when there is one).
	if (this.deviceList.size() > 0) this.deviceTable.setRowSelectionInterval( 0, 0);
	this.deviceTable.getColumnModel().addColumnModelListener (new DeviceTableColumnModelListener());

        // add a listener to deal with the column headers
        MouseAdapter listMouseListener = new MouseAdapter()
        {
            public void mouseClicked (MouseEvent e) {
                TableColumnModel columnModel = MakePassThruBox.this.deviceTable.getColumnModel();
                // getColumnIndexAtX gives a view index, converted to the model index so the header
                // name is right even after columns have been reordered.
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());

                int column = MakePassThruBox.this.deviceTable.convertColumnIndexToModel (viewColumn);
		// Only double-clicks on a real column change the sort; single clicks do nothing here.
		if (e.getClickCount() == 2 && column != -1) {
		    SortDescriptor[] sorters = MakePassThruBox.this.sortDescriptors;
		    SortDescriptor sorter = sorters[0];

		    String name = MakePassThruBox.this.deviceTableModel.getColumnName (column);

                    int fieldIndex = 0;
                    // Matches the header text to a field index, ignoring case and surrounding
                    // spaces in the header.
                    while (fieldIndex < DeviceDescriptor.fieldNames.length && ! (name.trim().equalsIgnoreCase (DeviceDescriptor.fieldNames[fieldIndex])))
                        ++fieldIndex;

                    if (fieldIndex < DeviceDescriptor.fieldNames.length) {
                        // A new field pushes existing levels down one slot (with one descriptor
                        // the shift loop never runs) and becomes ascending; the same field flips
                        // direction, e.g. 1 becomes 0.
                        if (sorter.field != fieldIndex) {
                            for (int offset = sorters.length - 2; offset >= 0; --offset) {
                                sorters [offset + 1].field = sorters[offset].field;
                                sorters [offset + 1].direction = sorters[offset].direction;
                            }

                            sorter.field = fieldIndex;
                            sorter.direction = 1;
                        } else {
                            if (sorter.direction == 1)
                                sorter.direction = 0;
                            else
                                sorter.direction = 1;
                        }

                        // The same array is passed back; setSortDescriptors re-runs the update
                        // listener so the list is re-sorted and redrawn, then saves the
                        // preferences.
                        MakePassThruBox.this.setSortDescriptors (sorters);
                    }
	    }
            }
        };

	this.deviceTable.addMouseListener (new MouseTableListener (this));

        JTableHeader th = deviceTable.getTableHeader();
        th.addMouseListener (listMouseListener);

        JScrollPane scrollPane = new JScrollPane (deviceTable);
        // Makes the empty area below the last row match the table's background.
        scrollPane.getViewport().setBackground (deviceTable.getBackground());
        getContentPane().add (scrollPane, BorderLayout.CENTER);
    }

    protected class DeviceDatabaseUpdateListener implements Runnable
    {
		/**
		 * terminate clears this flag, after which run returns without touching the list or table.
		 */
		boolean active = true;

		public DeviceDatabaseUpdateListener () {}

		public void terminate () {
			this.active = false;
		}

		public void run () {
			if (! this.active)
				return;

			ArrayList newDeviceList = MakePassThruBox.this.getDeviceList();

			// code special for table items being selected.
			if (MakePassThruBox.this.deviceTable.getSelectedRow() == -1) {
				MakePassThruBox.this.deviceList = newDeviceList;
				MakePassThruBox.this.deviceTableModel.updateDisplay();
			} else {
				int[] selectedRows = MakePassThruBox.this.deviceTable.getSelectedRows();
				for (int selectedIndex = 0; selectedIndex < selectedRows.length; ++selectedIndex) {
					int currentRow = selectedIndex;
					// Old row numbers must be resolved against the old list before it is replaced.
					// For example, a selected row 2 whose device now sorts first maps to row 0,
					// and a device that has disappeared (for instance now pass-thru) maps to -1.
					DeviceDescriptor deviceDescriptor = (DeviceDescriptor) MakePassThruBox.this.deviceList.get (selectedRows[currentRow]);
					boolean found = false;

					int newRow;
					for (newRow = 0; newRow < newDeviceList.size(); ++newRow) {
						DeviceDescriptor newDeviceDescriptor = (DeviceDescriptor) newDeviceList.get (newRow);
						if (newDeviceDescriptor.serialNumber.equals (deviceDescriptor.serialNumber)) {
							found = true;
							break;
						}
					}

					if (found)
						selectedRows[currentRow] = newRow;
					else
						selectedRows[currentRow] = -1;
				}

				// now, update the list, clear the selection, verify the selection,
				// and then select the rows.
				MakePassThruBox.this.deviceList = newDeviceList;
				// Clearing before the display update prevents stale row indexes from staying
				// selected against the new list.
				MakePassThruBox.this.deviceTable.clearSelection();
				MakePassThruBox.this.deviceTableModel.updateDisplay();
				for (int selectedIndex = 0; selectedIndex < selectedRows.length; ++selectedIndex) {
					int newRow = selectedRows[selectedIndex];
					// Rows mapped to -1 are dropped from the selection.
					if (newRow != -1)
					MakePassThruBox.this.deviceTable.addRowSelectionInterval (newRow, newRow);
				}
			}
		}
	}

    static class MouseTableListener extends MouseAdapter
    {
    private final MakePassThruBox box;

    MouseTableListener(MakePassThruBox box)
    {
        this.box = box;
    }

	public void mousePressed (MouseEvent evt) {}

	public void mouseReleased (MouseEvent evt)
	{
	    // Compares the modifiers for exact equality, so only a right-button release with no Shift,
	    // Ctrl or other modifier counts; the row is added to the existing selection rather than
	    // replacing it.
	    if (evt.getModifiers() == InputEvent.BUTTON3_MASK)
	    {
		int mouseSelectedRow = this.box.deviceTable.rowAtPoint (new Point (evt.getX(), evt.getY()));
		if (mouseSelectedRow < this.box.deviceTable.getRowCount())
		{
		    this.box.deviceTable.addRowSelectionInterval (mouseSelectedRow, mouseSelectedRow);

		}
	    }
	}


	public void mouseClicked (MouseEvent e) {}
    }

    /**
     * Synchronized with getDeviceList, which the listener calls during run, so the descriptors are
     * not swapped while a sort is in progress.
     */
    public synchronized void setSortDescriptors (SortDescriptor[] newSorterDescriptors)
    {
        this.sortDescriptors = newSorterDescriptors;
        this.deviceDatabaseUpdateListener.run();
        this.savePreferences();
    }

    /**
     * Insertion sort: each kept device goes before the first entry it compares as 1 or more
     * against, so ties keep database order. For example, [A,B] with C.compare(A)=0 and
     * C.compare(B)=1 gives [A,C,B].
     */
    private synchronized ArrayList getDeviceList ()
    {
	ArrayList newDeviceList = this.deviceDatabase.getDeviceList();
	ArrayList sortedList = new ArrayList();

	// sort each element into the final list

	for (int sourceIndex = 0; sourceIndex < newDeviceList.size(); ++sourceIndex)
	{
	    DeviceDescriptor sourceDevice = (DeviceDescriptor) newDeviceList.get (sourceIndex);

	    // Devices already pass-thru and slots with status "Empty" are never offered for
	    // conversion.
	    if (sourceDevice.passThru || sourceDevice.status.equals("Empty"))
		continue;
	    int destIndex = 0;

	    while (true)
	    {
		if (destIndex >= sortedList.size())
		    break;

		DeviceDescriptor destDevice = (DeviceDescriptor) sortedList.get  ( destIndex);

		int result = sourceDevice.compare (destDevice, this.sortDescriptors [0]);
		if (result >= 1)
		    break;

		++destIndex;
	    }

	    sortedList.add  ( destIndex, sourceDevice);
	}

	return sortedList;
    }

    /**
     * Reads deviceList from the frame on every call, so replacing the list and calling
     * updateDisplay is enough to refresh the view.
     */
    static class DeviceManagerTableModel extends KTableModel
    {
    private final MakePassThruBox box;
    public DeviceManagerTableModel(MakePassThruBox box)
    {
        this.box = box;
        setColumns (DeviceDescriptor.fieldNames, DeviceDescriptor.maxFieldText);
    }

    public Object[] getDefaultColumns ()
    {
        return this.box.defaultColumns;
    }

    public void updateDisplay ()
    {
        // Signals an insert over the whole list rather than a data change; an empty list signals
        // deletion of row 0.
        if (this.box.deviceList.size() > 0)
            this.fireTableRowsInserted (0, this.box.deviceList.size() - 1);
        else
            this.fireTableRowsDeleted (0, 0);
    }

    public int getRowCount ()
    {
        return this.box.deviceList.size();
    }

    public Object getValueAt (int row, int column) {
        String value;

        // Rows past the end of the list return blank, covering a view that asks for a row after
        // the list has shrunk.
        if (row >= this.box.deviceList.size())
            value = "";
        else
	{
            DeviceDescriptor device = (DeviceDescriptor) this.box.deviceList.get  ( row);

	    value = device.getFieldValue (column);
	    // "N/A" in any case is shown blank, and every value gets a leading space as padding.
	    if (value.equalsIgnoreCase ("N/A"))
		value = "";
        }
        return " " +value;
    }
    }

    private void sendRequest (int[] selectedRows)
    {
  			// The parameter is overwritten with the table's current selection.
  			selectedRows = deviceTable.getSelectedRows();
			for (int selectedIndex = 0; selectedIndex < selectedRows.length; ++selectedIndex)
			{

	  			DeviceDescriptor deviceDescriptor = (DeviceDescriptor)  deviceList.get (selectedRows[selectedIndex]);
	  			// Each device gets its own request carrying its path id, target id and logical
	  			// device type.
	  			String request = "<si:Request>" +"<si:Type>MakePassThru</si:Type>" +"<si:DeviceParams>" +"<si:PathId>" +deviceDescriptor.pathId +"</si:PathId>" +"<si:TargetId>" +deviceDescriptor.targetId +"</si:TargetId>" +"<si:LogicalDeviceType>" +deviceDescriptor.logicalDeviceType +"</si:LogicalDeviceType>" +"</si:DeviceParams>" +"</si:Request>";

           // Each request has its own reply handler, which refreshes the database, clears the wait
           // state and shows an error box if the reply's first element is a Fault.
           AbstractMessageHandler responseMessageHandler = new AbstractMessageHandler()
	   {   	
	       public void handleMessage (Message message)
	       {
				databaseManager.refresh();
				storageManagementUtility.clearWait();

				XmlData xmlData = new XmlData (message.response);

	       		if (xmlData.getNextElement ())
	    			if (xmlData.element.equals ("Fault"))
				        {
					   FaultDescriptor faultDescriptor = new FaultDescriptor (xmlData.elementValue);
		      			   new ErrorMessageBox (MakePassThruBox.this, "The Requested Operation Failed: " +faultDescriptor.reason,
					   "Make Pass-Thru Error");
	    			   } // if
	   } //handle message
	   };//anonymous abstract msg handler class	
	   

	   // The wait state is set once per device before sending, and each reply's handler clears it.
	   storageManagementUtility.setWait();
	
			databaseManager.commManager.sendMessage ("Execute", request, responseMessageHandler);
				
			} // for each device
    } // send request

}
