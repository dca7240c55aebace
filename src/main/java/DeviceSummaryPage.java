/*
 * Shows the device database as a sorted table. deviceList holds a sorted copy, rebuilt by
 * DeviceDatabaseUpdateListener on each database update, on each sort change and once at
 * construction. The table model reads page.deviceList directly, so a new list must be in place
 * before updateDisplay fires. Preferences hold the visible column order and one sort field and
 * direction. They are loaded before the table is built, because the model's getDefaultColumns
 * returns defaultColumns, and saved after column moves and sort changes. closeFrame detaches the
 * listener.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumnModel;

/**
 * Window listing the devices, with the Fields and Sorting options of RaidGroupSummaryPage.
 */
public class DeviceSummaryPage extends KFrame implements SortInterface
{
	/**
	 * The names in fieldNames, joined by commas; used when the stored column list has no valid
	 * name.
	 */
	static final String defaultColumnHeaders = "Device,Path ID,Target ID,Model,Serial Number,Capacity,Status";

	KTable deviceTable;
	DeviceManagerTableModel deviceTableModel;
	DeviceDatabaseUpdateListener deviceDatabaseUpdateListener;
	DeviceDatabase deviceDatabase;
	ArrayList deviceList;
	Object[] defaultColumns;
	SortDescriptor[] sortDescriptors;
	JLabel deviceCountLabel;

	public DeviceSummaryPage(DatabaseManager databaseManager, String title)
	{
		beginFrameInit(databaseManager, title);
		this.deviceDatabase = databaseManager.deviceDatabase;

		// Must precede buildTable: the table model reads defaultColumns and the update listener
		// sorts with sortDescriptors.
		loadPreferences();
		buildMenus();
		getContentPane().add(buildTable(), BorderLayout.CENTER);
		deviceCountLabel = new JLabel(" Device Count: 0");
		deviceCountLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		getContentPane().add(deviceCountLabel, BorderLayout.SOUTH);

		deviceDatabaseUpdateListener = new DeviceDatabaseUpdateListener();
		deviceDatabase.addUpdateListener(deviceDatabaseUpdateListener);
		// Fills the table and the count label once; later runs come from database updates.
		deviceDatabaseUpdateListener.run();

		// Writes back the cleaned column list, so names that matched no field leave the stored
		// preferences.
		savePreferences();
		completeFrameInit();
	}

	protected void closeFrame()
	{
		deviceDatabase.removeUpdateListener(deviceDatabaseUpdateListener);
		completeFrameClosure();
	}

	private void buildMenus()
	{
		JMenuItem exitItem = new JMenuItem("Exit", KeyEvent.VK_X);
		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeFrame();
			}
		});
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		fileMenu.add(exitItem);

		JMenuItem sortingItem = new JMenuItem("Sorting...", KeyEvent.VK_S);
		JMenuItem fieldsItem = new JMenuItem("Fields...", KeyEvent.VK_F);
		fieldsItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new FieldsBox(DeviceSummaryPage.this, deviceTable, deviceTableModel);
			}
		});
		sortingItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new SortBox(DeviceSummaryPage.this, DeviceDescriptor.fieldNames, sortDescriptors);
			}
		});
		JMenu optionsMenu = new JMenu("Options");
		optionsMenu.setMnemonic(KeyEvent.VK_O);
		optionsMenu.add(sortingItem);
		optionsMenu.add(fieldsItem);

		JMenuBar menubar = new JMenuBar();
		menubar.add(fileMenu);
		menubar.add(optionsMenu);
		setJMenuBar(menubar);
	}

	private void savePreferences()
	{
		TableColumnModel tableColumnModel = deviceTable.getColumnModel();
		String columns = "";
		// Joins column identifiers in their current view order, e.g. "Device,Model,Status".
		for (int i = 0; i < tableColumnModel.getColumnCount(); i++)
			columns = columns + (i == 0 ? "" : ",") + ((String)tableColumnModel.getColumn(i).getIdentifier()).trim();
		preferences.put("Table Columns", columns);
		preferences.put("Table Sort Field0", DeviceDescriptor.fieldNames[sortDescriptors[0].field]);
		// Only the primary sort is stored; direction 1 is Ascending and any other value is saved
		// as Descending.
		preferences.put("Table Sort Direction0", sortDescriptors[0].direction == 1 ? "Ascending" : "Descending");
	}

	private void loadPreferences()
	{
		ArrayList columnNames = new ArrayList();
		// Stored names that match no field are dropped; with none left the default list is used.
		String fields = preferences.get("Table Columns", defaultColumnHeaders);
		// The second pass runs only when the first found no valid name: stored "Foo,Bar" gives
		// none, so the default seven columns are used.
		for (int pass = 0; pass < 2 && columnNames.size() == 0; pass++, fields = defaultColumnHeaders)
		{
			String[] names = fields.split(",");
			for (int i = 0; i < names.length; i++)
				if (fieldIndex(names[i]) != -1)
					columnNames.add(names[i].trim());
		}
		defaultColumns = columnNames.toArray();

		// An unknown stored field falls back to index 0 (Device), and any direction text other
		// than "Ascending" maps to 0.
		int field = fieldIndex(preferences.get("Table Sort Field0", "Device"));
		sortDescriptors = new SortDescriptor[] { new SortDescriptor(field == -1 ? 0 : field,
			preferences.get("Table Sort Direction0", "Ascending").equals("Ascending") ? 1 : 0) };
	}

	private static int fieldIndex(String name)
	{
		// Trimmed and case-insensitive: "path id" gives 1.
		for (int i = 0; i < DeviceDescriptor.fieldNames.length; i++)
			if (DeviceDescriptor.fieldNames[i].trim().equalsIgnoreCase(name.trim()))
				return i;
		return -1;
	}

	private JScrollPane buildTable()
	{
		deviceList = getDeviceList();
		deviceTableModel = new DeviceManagerTableModel(this);
		deviceTable = new KTable(deviceTableModel, 24);
		deviceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Adding or moving a column saves the layout at once.
		deviceTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnAdded(TableColumnModelEvent e) { savePreferences(); }
			public void columnMoved(TableColumnModelEvent e) { savePreferences(); }
			public void columnRemoved(TableColumnModelEvent e) {}
			public void columnMarginChanged(ChangeEvent e) {}
			public void columnSelectionChanged(ListSelectionEvent e) {}
		});

		// double-clicking a column header sorts by that column or toggles its direction
		deviceTable.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				// The view index is turned into a model index, so a moved column still maps to its
				// own name.
				int column = deviceTable.convertColumnIndexToModel(deviceTable.getColumnModel().getColumnIndexAtX(e.getX()));
				if ((e.getClickCount() == 2) && (column != -1))
				{
					int field = fieldIndex(deviceTableModel.getColumnName(column));
					if (field == -1)
						return;
					SortDescriptor sorter = sortDescriptors[0];
					// A new column sorts ascending; a double-click on the current column flips its
					// direction, so two double-clicks on Capacity sort it ascending, then
					// descending.
					if (sorter.field != field)
					{
						sorter.field = field;
						sorter.direction = 1;
					} else
						sorter.toggleDirection();
					setSortDescriptors(sortDescriptors);
				}
			}
		});

		JScrollPane scrollPane = new JScrollPane(deviceTable);
		// The empty area below the last row takes the table's colour.
		scrollPane.getViewport().setBackground(deviceTable.getBackground());
		return scrollPane;
	}

	protected class DeviceDatabaseUpdateListener implements Runnable
	{
		public void run()
		{
			ArrayList newDeviceList = getDeviceList();
			// The selected device stays selected, matched by device number.
			int selectedRow = deviceTable.getSelectedRow();
			// The device number is read from the old list, since the selected row indexes the old
			// order.
			int device = selectedRow == -1 ? -1 : ((DeviceDescriptor)deviceList.get(selectedRow)).device;
			deviceList = newDeviceList;
			// If the selected device is gone from the new list, no row is selected again.
			deviceTable.clearSelection();
			deviceTableModel.updateDisplay();
			for (int i = 0; i < deviceList.size(); i++)
				if (((DeviceDescriptor)deviceList.get(i)).device == device)
					deviceTable.addRowSelectionInterval(i, i);
			deviceCountLabel.setText(" Device Count: " + deviceList.size());
		}
	}

	public synchronized void setSortDescriptors(SortDescriptor[] newSorterDescriptors)
	{
		sortDescriptors = newSorterDescriptors;
		// Re-sorts and refreshes the table before the new sort is saved.
		deviceDatabaseUpdateListener.run();
		savePreferences();
	}

	/**
	 * Returns the devices sorted on the primary sort descriptor; equal keys keep database order.
	 */
	public synchronized ArrayList getDeviceList()
	{
		ArrayList newDeviceList = deviceDatabase.getDeviceList();
		ArrayList sortedList = new ArrayList();
		for (int i = 0; i < newDeviceList.size(); i++)
		{
			DeviceDescriptor deviceDescriptor = (DeviceDescriptor)newDeviceList.get(i);
			int j;
			// Insertion sort: a device goes before the first entry it compares at 1 or more
			// against; on a tie the scan goes on, so equal keys keep database order.
			for (j = 0; j < sortedList.size(); j++)
				if (deviceDescriptor.compare((DeviceDescriptor)sortedList.get(j), sortDescriptors[0]) >= 1)
					break;
			sortedList.add(j, deviceDescriptor);
		}
		return sortedList;
	}

	static class DeviceManagerTableModel extends KTableModel
	{
		private final DeviceSummaryPage page;

		public DeviceManagerTableModel(DeviceSummaryPage page)
		{
			this.page = page;
			setColumns(DeviceDescriptor.fieldNames, DeviceDescriptor.maxFieldText);
		}

		public Object[] getDefaultColumns()
		{
			return page.defaultColumns;
		}

		public void updateDisplay()
		{
			// An empty list fires a delete of row 0 instead of an insert.
			if (page.deviceList.size() > 0)
				fireTableRowsInserted(0, page.deviceList.size() - 1);
			else
				fireTableRowsDeleted(0, 0);
		}

		public int getRowCount()
		{
			return page.deviceList.size();
		}

		public Object getValueAt(int row, int column)
		{
			// A row past the end of the list gives a lone space; "N/A" also shows blank, and every
			// value gets a leading space.
			String item = "";
			if (row < page.deviceList.size())
			{
				item = ((DeviceDescriptor)page.deviceList.get(row)).getFieldValue(column);
				if (item.equalsIgnoreCase("N/A"))
					item = "";
			}
			return " " + item;
		}
	}
}
