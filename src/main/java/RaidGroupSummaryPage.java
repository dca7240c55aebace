/*
 * Shows the RAID groups held by a RaidGroupDatabase in a single-selection table, with File and
 * Options menus and a status bar giving the group count. The constructor loads the column and sort
 * preferences, builds the menus and the table, then registers an update listener. Each run of that
 * listener fetches and sorts the list again, refreshes the model, keeps the selection by RAID
 * group, and updates the count. Header double-clicks and the sort dialog both rerun the listener,
 * and sort and column changes are written back to the preferences. The table model reads the
 * page's raidGroupList directly, so that list must be replaced before updateDisplay is called.
 */
import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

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
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class RaidGroupSummaryPage extends KFrame implements SortInterface
{
	KTable raidGroupTable;
	RaidGroupManagerTableModel raidGroupTableModel;
	RaidGroupDatabaseUpdateListener raidGroupDatabaseUpdateListener;
	RaidGroupDatabase raidGroupDatabase;
	/**
	 * The sorted list the table shows; the update listener replaces it whole rather than editing
	 * it.
	 */
	ArrayList raidGroupList;

	AbstractMessageHandler messageHandler;

	/**
	 * Column names from the preferences that match a known field, handed to the model through
	 * getDefaultColumns.
	 */
	Object[] defaultColumns;
	ArrayList sortedList;
    /**
     * Holds one descriptor; only index 0 takes part in sorting and saving.
     */
    SortDescriptor[] sortDescriptors;

	JLabel raidGroupCountLabel;

	public RaidGroupSummaryPage(DatabaseManager databaseManager, String title)
	{
		beginFrameInit(databaseManager, title);
		this.raidGroupDatabase = databaseManager.raidGroupDatabase;

		// Must run before buildTable, because getRaidGroupList sorts by sortDescriptors[0] and the
		// model asks for defaultColumns.
		loadPreferences();
		buildMenus();

		getContentPane().add(buildTable(), BorderLayout.CENTER);
		
		buildStatusBar();

		// the database listener is registered only after the table has been built
		raidGroupDatabaseUpdateListener = new RaidGroupDatabaseUpdateListener();
		raidGroupDatabase.addUpdateListener(raidGroupDatabaseUpdateListener);
		// The first run fills the table and sets the count label; no row is selected yet.
		raidGroupDatabaseUpdateListener.run();

		// Writes the checked values back, so a column list or sort field that fell back to
		// defaults is stored in its corrected form.
		savePreferences();
		completeFrameInit();
	}

	protected void closeFrame()
	{
		// Detaching the listener keeps the database from calling back into the closed frame.
		raidGroupDatabase.removeUpdateListener(raidGroupDatabaseUpdateListener);
		completeFrameClosure();
	}

	private void buildMenus()
	{
		JMenuItem openItem = new JMenuItem("Open...", KeyEvent.VK_O);
		JMenuItem saveItem = new JMenuItem("Save...", KeyEvent.VK_S);
		JMenuItem printItem = new JMenuItem("Print...", KeyEvent.VK_P);
		JMenuItem exitItem = new JMenuItem("Exit", KeyEvent.VK_X);

		openItem.setEnabled(false);
		saveItem.setEnabled(false);
		printItem.setEnabled(false);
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
				new FieldsBox(RaidGroupSummaryPage.this, raidGroupTable, raidGroupTableModel);
			}
		});

		sortingItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The listener reruns after the dialog, so the list is sorted again with whatever
				// sortDescriptors holds at that point.
				new SortBox(RaidGroupSummaryPage.this, RaidGroupDescriptor.fieldNames, sortDescriptors);
				raidGroupDatabaseUpdateListener.run();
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
	
	private void buildStatusBar()
	{
		raidGroupCountLabel = new JLabel(" RAID Group Count: 0");
		raidGroupCountLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		getContentPane().add(raidGroupCountLabel, BorderLayout.SOUTH);
	}

	private void savePreferences()
	{
        // copy column settings to the user preferences
        TableColumnModel tableColumnModel = raidGroupTable.getColumnModel();
		// Builds the trimmed column identifiers in view order, joined by commas with no trailing
		// comma, e.g. "RAID Group,Label,Status".
		String columns = "";
        for (int i = 0; i < tableColumnModel.getColumnCount(); i++)
        {
			if (i != (tableColumnModel.getColumnCount() - 1))
				columns = columns + ((String)tableColumnModel.getColumn(i).getIdentifier()).trim() + ",";
			else
				columns = columns + ((String)tableColumnModel.getColumn(i).getIdentifier()).trim();
        }
        preferences.put("Table Columns", columns);

		// copy sort settings to the user preferences
		for (int i = 0; i < 1; i++)
		{
			// Stored under keys such as "Table Sort Field0"; direction 1 is saved as "Ascending"
			// and any other value as "Descending".
			preferences.put("Table Sort Field" + i, RaidGroupDescriptor.fieldNames[sortDescriptors[i].field]);
			preferences.put("Table Sort Direction" + i, sortDescriptors[i].direction == 1 ? "Ascending" : "Descending");
		}
	}

	private void loadPreferences()
	{
		ArrayList columnNames = new ArrayList();

		// If no stored name matches a known field, the default list is stored and parsed again;
		// the loop ends only once at least one name matches.
		while (true)
		{
			// load column settings from the user preferences
			String fields = preferences.get("Table Columns", "RAID Group,Label,Configuration,Status,Capacity");
			int startingIndex = 0;
			do 
			{
				// For "Label,Status": p is 5, giving "Label" and startingIndex 6; then indexOf
				// returns -1, p becomes 12, giving "Status" and startingIndex 13, which ends the
				// loop.
				int p = fields.indexOf(",", startingIndex);
				if (p == -1)
					p = fields.length();
				String fieldNameToAdd = fields.substring(startingIndex, p);
				for (int i = 0; i < RaidGroupDescriptor.fieldNames.length; i++)
				{
					if (RaidGroupDescriptor.fieldNames[i].trim().equals(fieldNameToAdd.trim()) == true)
					{
						// The untrimmed name is kept, and a name repeated in the stored list is
						// added once per occurrence.
						columnNames.add(fieldNameToAdd);
					}
				}
				// For an empty string the body runs once with an empty name, which matches
				// nothing, and startingIndex 1 ends the loop.
				startingIndex = p + 1;
			} while (startingIndex < fields.length());
			if (columnNames.size() > 0)
			{
				break;
			} else {
				preferences.put("Table Columns", "RAID Group,Label,Configuration,Status,Capacity");
			}
		}

		defaultColumns = new Object[columnNames.size()];
		for (int i = 0; i < columnNames.size(); i++)
			defaultColumns[i] = columnNames.get(i);

		sortedList = new ArrayList();

		// load sorting settings from the user preferences
		sortDescriptors = new SortDescriptor[1];
		String defaultFields[] = { "RAID Group" };
		String defaultDirections[] = { "Ascending" };
		for (int i = 0; i < sortDescriptors.length; i++)
		{
			String fields = preferences.get("Table Sort Field" + i, defaultFields[i]);
			String direction = preferences.get("Table Sort Direction" + i, defaultDirections[i]);
			// A stored sort field that matches no known field falls back to the default one.
			if (!Arrays.asList(RaidGroupDescriptor.fieldNames).contains(fields))
				fields = defaultFields[i];

			for (int j = 0; j < RaidGroupDescriptor.fieldNames.length; j++)
			{
				if (RaidGroupDescriptor.fieldNames[j].equals(fields))
				{
					// Any direction text other than "Ascending" gives 0, the descending value.
					sortDescriptors[i] = new SortDescriptor(j, direction.equals("Ascending") ? 1 : 0);
					break;
				}
			}
		}
	}

	private JScrollPane buildTable()
	{
		raidGroupList = getRaidGroupList();
		raidGroupTableModel = new RaidGroupManagerTableModel(this);
		raidGroupTable = new KTable(raidGroupTableModel, 24);
        raidGroupTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Adding or moving a column saves the column order at once.
		raidGroupTable.getColumnModel().addColumnModelListener(new RaidGroupTableColumnModelListener());

		// double-clicking a column header sorts by that column or toggles its direction
		MouseAdapter listMouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				TableColumnModel columnModel = raidGroupTable.getColumnModel();
				// The X position is turned into a view column and then a model column, so
				// reordered columns still map correctly; a click past the last column gives -1.
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				int column = raidGroupTable.convertColumnIndexToModel(viewColumn);
				if ((e.getClickCount() == 2) && (column != -1))
				{
					SortDescriptor[] sorters = sortDescriptors;
					SortDescriptor sorter = sorters[0];
					String name = raidGroupTableModel.getColumnName(column);
					int count;
					// Matches the header text, trimmed and ignoring case, against fieldNames; if
					// count reaches the array length, nothing changes.
					for (count = 0; count < RaidGroupDescriptor.fieldNames.length; count++) 
						if (name.trim().equalsIgnoreCase(RaidGroupDescriptor.fieldNames[count]))
							break;
					if (count < RaidGroupDescriptor.fieldNames.length)
					{
						if (sorter.field != count)
						{
							// With a single descriptor, j starts at -1 and this shift does
							// nothing.
							for (int j = sorters.length - 2; j >= 0; j--)
							{
								sorters[j+1].field = sorters[j].field;
								sorters[j+1].direction = sorters[j].direction;
							}
							// A new column always starts ascending; double-clicking the current
							// column flips between 1 and 0.
							sorter.field = count;
							sorter.direction = 1;
						} else {
							if (sorter.direction == 1)
								sorter.direction = 0;
							else
								sorter.direction = 1;
						}
						// Passes the same array back, which re-sorts the table and saves the
						// preferences.
						setSortDescriptors(sorters);
					}
				}
			}
		};

		raidGroupTable.addMouseListener(new MouseTableListener(this));
		JTableHeader th = raidGroupTable.getTableHeader();
		th.addMouseListener(listMouseListener);

		JScrollPane scrollPane = new JScrollPane(raidGroupTable);
		scrollPane.getViewport().setBackground(raidGroupTable.getBackground());
		return scrollPane;
	}

	protected class RaidGroupDatabaseUpdateListener implements Runnable
	{
		/**
		 * Once terminate clears this flag, run returns without doing anything.
		 */
		boolean active = true;

		public RaidGroupDatabaseUpdateListener() {
		}

		public void terminate()
		{
			active = false;
		}

		public void run()
		{
			if (active == false)
				return;

			ArrayList newRaidGroupList = getRaidGroupList();

			// With nothing selected, the new list can simply replace the old one.
			if (raidGroupTable.getSelectedRow() == -1)
			{
				raidGroupList = newRaidGroupList;
				raidGroupTableModel.updateDisplay();
			} else {
					// carry the selection over to the rows of the new list
					int selectedRows[] = raidGroupTable.getSelectedRows();
					for (int i = 0; i < selectedRows.length; i++)
					{
						// Each selected row is found in the new list by its raidGroup value; e.g.
						// group 7 at row 2 that moves to index 4 is reselected at 4, and -1 marks
						// a group that is gone.
						RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor)raidGroupList.get(selectedRows[i]);
						boolean match = false;
						int j;
						for (j = 0; j < newRaidGroupList.size(); j++)
						{
							RaidGroupDescriptor raidGroupDescriptorToMatch = (RaidGroupDescriptor)newRaidGroupList.get(j);
							if (raidGroupDescriptorToMatch.raidGroup == raidGroupDescriptor.raidGroup)
							{
								match = true;
								break;
							}
						}
						if (match == true)
							selectedRows[i] = j;
						else
							selectedRows[i] = -1;
					}
					raidGroupList = newRaidGroupList;
					// The selection is cleared before the refresh so that old indices do not land
					// on different rows.
					raidGroupTable.clearSelection();
					raidGroupTableModel.updateDisplay();
					for (int i = 0; i < selectedRows.length; i++)
					{
						if (selectedRows[i] != -1)
							raidGroupTable.addRowSelectionInterval(selectedRows[i], selectedRows[i]);
					}
			}

			raidGroupCountLabel.setText(" RAID Group Count: " + raidGroupList.size());
		}
	}

	static class MouseTableListener extends MouseAdapter
	{
		private final RaidGroupSummaryPage page;

		MouseTableListener(RaidGroupSummaryPage page)
		{
			this.page = page;
		}

		public void mouseReleased(MouseEvent evt) {
			// Event.META_MASK has the same value as InputEvent.BUTTON3_MASK, so this matches a
			// right-button release with no other modifier held.
			if (evt.getModifiers() == Event.META_MASK)
			{
				// In single-selection mode, adding this interval replaces the current selection
				// with the clicked row.
				int mouseSelectedRow = page.raidGroupTable.rowAtPoint(new Point(evt.getX(), evt.getY()));
				// rowAtPoint returns -1 outside every row, as after dragging off the table.
				if (mouseSelectedRow >= 0 && mouseSelectedRow < page.raidGroupTable.getRowCount())
				{
					page.raidGroupTable.addRowSelectionInterval(mouseSelectedRow, mouseSelectedRow);
				}
			}
		}
		public void mousePressed(MouseEvent evt) {
		}
		public void mouseClicked(MouseEvent e)
		{
		}
	}

    public synchronized void setSortDescriptors(SortDescriptor[] newSorterDescriptors)
    {
        sortDescriptors = newSorterDescriptors;
		// The listener reruns first so the table shows the new order, and then the descriptors are
		// saved.
		raidGroupDatabaseUpdateListener.run();
		savePreferences();
    }

	class RaidGroupTableColumnModelListener implements TableColumnModelListener
	{
		public void columnAdded(TableColumnModelEvent e) {
			savePreferences();
		}
		public void columnMoved(TableColumnModelEvent e) {
			savePreferences();
		}
		/**
		 * Removing a column does not save the preferences; only adds and moves do.
		 */
		public void columnRemoved(TableColumnModelEvent e) {}
		public void columnMarginChanged(ChangeEvent changeEvent) {}
		public void columnSelectionChanged(ListSelectionEvent e) {}
	};

	public synchronized ArrayList getRaidGroupList()
	{
		ArrayList newRaidGroupList = raidGroupDatabase.getRaidGroupList(false);
		ArrayList sortedList = new ArrayList();

		// insertion sort by the primary sort descriptor
		for (int i = 0; i < newRaidGroupList.size(); i++)
		{
			RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor)newRaidGroupList.get(i);
			int j = 0;
			for (j = 0; j < sortedList.size(); j++)
			{
				RaidGroupDescriptor sortedDescriptor = (RaidGroupDescriptor)sortedList.get(j);
				// Each descriptor goes before the first sorted entry where compare returns 1 or
				// more, and is appended otherwise, so entries that compare equal keep their
				// database order; the cost is quadratic in the list size.
				int result = raidGroupDescriptor.compare(sortedDescriptor, sortDescriptors[0]);
				if (result >= 1)
					break;
			}
			sortedList.add(j, raidGroupDescriptor);
		}
		return sortedList;
	}

	static class RaidGroupManagerTableModel extends KTableModel
	{
 		private final RaidGroupSummaryPage page;

		public RaidGroupManagerTableModel(RaidGroupSummaryPage page)
		{
			this.page = page;
			// Columns come from the reduced field lists, and getFieldValue receives model column
			// indices drawn from them.
			setColumns(RaidGroupDescriptor.reducedFieldNames, RaidGroupDescriptor.reducedMaxFieldText);
		}

		public Object[] getDefaultColumns()
		{
			return page.defaultColumns;
		}

		public void updateDisplay()
		{
			// An empty list fires a deletion of row 0 instead of a data change.
			if (page.raidGroupList.size() > 0)
				fireTableDataChanged();
			else
				fireTableRowsDeleted(0, 0);
		}

		public int getRowCount()
		{
			return page.raidGroupList.size();
		}

		public Object getValueAt(int row, int column)
		{
			String item;
			// A row past the end of the list gives a blank cell, and values equal to "N/A" in any
			// case are also shown blank.
			if (row >= page.raidGroupList.size())
			{
				item = "";
			} else {
 				RaidGroupDescriptor raidGroup = (RaidGroupDescriptor)page.raidGroupList.get(row);
				item = raidGroup.getFieldValue(column);
				if (item.equalsIgnoreCase("N/A"))
					item = "";
			}
			// Every cell value is prefixed with one space.
			return " " + item;
		}
	}
}
