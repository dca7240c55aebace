/*
 * Shows one table row per RAID group member whose status equals a given status, built from the
 * RAID group database and ordered by three sort descriptors, inside a scroll pane. The
 * constructors first choose the columns and sort keys (from caller arguments or stored
 * preferences), then build the model, table and listeners, then register an update listener with
 * the database and run it once to fill the rows. The field extendedMemberList is shared by the
 * table model, the selection accessors and the update listener, and each rebuild replaces it
 * wholesale. Double-clicking a header changes the sort, while adding or moving a column writes
 * preferences back. dispose or closeFrame detaches the database listener.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class ExtendedMemberTable extends JPanel
	implements SortInterface, GlobalConstants
{
	KTable extendedMemberTable;
	ExtendedMemberTableModel extendedMemberTableModel;
	RaidGroupDatabaseUpdateListener raidGroupDatabaseUpdateListener;
	RaidGroupDatabase raidGroupDatabase;
	DatabaseManager databaseManager;
	AbstractMessageHandler messageHandler;
	/**
	 * Column identifiers chosen by loadPreferences. The model reads them through
	 * getDefaultColumns, so they must be set before buildTable creates the model.
	 */
	Object defaultColumns[];
	ArrayList sortedList;
	/**
	 * Exactly three entries, with index 0 as the primary key. getExtendedMemberList compares with
	 * all three, and savePreferences stores them as "Table Sort Field0" to "Table Sort Field2".
	 */
	SortDescriptor sortDescriptors[];
	/**
	 * Current sorted rows. A table row index is used directly as an index into this list by
	 * getValueAt, getSelectedExtendedMembers and getExtendedMemberDescriptor.
	 */
	ArrayList extendedMemberList;
	JScrollPane scrollPane;
	Preferences preferences;
	/**
	 * When non-null, columns come from this list, sort keys come from sortDefaultFields, and
	 * savePreferences writes nothing.
	 */
	String memberFields;
	/**
	 * Only members whose status string equals this value exactly become rows.
	 */
	String memberStatus;
	String raidGroupStatuses[];
	/**
	 * Indexed 0 to 2 by loadPreferences, so it needs at least three entries.
	 */
	String sortDefaultFields[];
	boolean onlyRedundant;
	String metadataFormat;
	/**
	 * Runnables queued on the event thread on every selection change.
	 */
	protected ArrayList notifyList;	

	/**
	 * The order matters: getExtendedMemberList, called from buildTable, compares with
	 * sortDescriptors, so loadPreferences must run first. The final savePreferences writes back
	 * any values that loadPreferences replaced with defaults.
	 */
	public ExtendedMemberTable
		(DatabaseManager parm_databaseManager,
		Preferences parm_preferences,
		String parm_memberFields,
		String parm_raidGroupStatuses[],
		String parm_memberStatus,
		String parm_sortDefaultFields[],
		int rowCount, String parm_metadataFormat)
	{
		preferences = parm_preferences;
		databaseManager = parm_databaseManager;
		memberFields = parm_memberFields;
		raidGroupStatuses = parm_raidGroupStatuses;
		sortDefaultFields = parm_sortDefaultFields;
		memberStatus = parm_memberStatus;
		onlyRedundant = false;
		raidGroupDatabase = databaseManager.raidGroupDatabase;
		metadataFormat = parm_metadataFormat;

		loadPreferences();
		buildTable(rowCount);

		raidGroupDatabaseUpdateListener =
			new RaidGroupDatabaseUpdateListener();

		raidGroupDatabase.addUpdateListener(raidGroupDatabaseUpdateListener);
		raidGroupDatabaseUpdateListener.run();
		savePreferences();
	}

	/**
	 * Same as the other constructor, except that onlyRedundant comes from the caller and is passed
	 * on to getRaidGroupList.
	 */
	public ExtendedMemberTable
		(DatabaseManager parm_databaseManager,
		Preferences parm_preferences,
		String parm_memberFields,
		String parm_raidGroupStatuses[],
		String parm_memberStatus,
		String parm_sortDefaultFields[],
		boolean parm_onlyRedundant,
		int rowCount, String parm_metadataFormat)
	{
		preferences = parm_preferences;
		databaseManager = parm_databaseManager;
		memberFields = parm_memberFields;
		raidGroupStatuses = parm_raidGroupStatuses;
		sortDefaultFields = parm_sortDefaultFields;
		memberStatus = parm_memberStatus;
		onlyRedundant = parm_onlyRedundant;
		raidGroupDatabase = databaseManager.raidGroupDatabase;
		metadataFormat = parm_metadataFormat;

		loadPreferences();
		buildTable(rowCount);

		raidGroupDatabaseUpdateListener =
			new RaidGroupDatabaseUpdateListener();

		raidGroupDatabase.addUpdateListener(raidGroupDatabaseUpdateListener);
		raidGroupDatabaseUpdateListener.run();
		savePreferences();
	}

	public void setSelectionMode(int parm_selectionMode)
	{
		extendedMemberTable.setSelectionMode(parm_selectionMode);
	}


	/**
	 * Each selected table row index is used as-is to look up the descriptor in extendedMemberList,
	 * and the descriptors are returned in selection order.
	 */
	public ArrayList getSelectedExtendedMembers()
	{
		ArrayList tempList;

		tempList = new ArrayList();

		int rows[] = extendedMemberTable.getSelectedRows();
		ExtendedMemberDescriptor extendedMemberDescriptor;
		for (int count = 0; count < rows.length; count ++)
		{
			extendedMemberDescriptor = (ExtendedMemberDescriptor)extendedMemberList.get(rows[count]);
			tempList.add(extendedMemberDescriptor);
		}

		return(tempList);
	}		

	/**
	 * After this call, database updates no longer rebuild this table. closeFrame does the same.
	 */
	public void dispose()
	{
		raidGroupDatabase.removeUpdateListener(raidGroupDatabaseUpdateListener);
	}

	public JScrollPane getScrollPane()
	{
		return(scrollPane);
	}

	public int getSelectedRow()
	{
		return(extendedMemberTable.getSelectedRow());
	}

	public KTable getTable()
	{
		return(extendedMemberTable);
	}

	public ExtendedMemberTableModel getTableModel()
	{
		return(extendedMemberTableModel);
	}

	public void addRowSelectionInterval(int index0, int index1)
	{
		extendedMemberTable.addRowSelectionInterval(index0, index1);
	}

	/**
	 * Writes the column identifiers in current view order, trimmed and comma-joined; for example,
	 * columns Member then Status give "Member,Status". Then it writes the three sort fields, with
	 * direction 1 stored as "Ascending" and any other value as "Descending".
	 */
	private void savePreferences()
	{
		if (memberFields != null)
		{
			// if field names from calling routine, then don't
			// save preferences!
			return;
		}

		String value = "";
		TableColumnModel tableColumnModel;

		tableColumnModel = extendedMemberTable.getColumnModel();

		for (int count = 0; count < tableColumnModel.getColumnCount(); count ++)
		{
			if (count != tableColumnModel.getColumnCount() - 1)
			{
				value = value + ((String)tableColumnModel.getColumn(count).getIdentifier()).trim() + ",";
			}
			else
			{
				value = value + ((String)tableColumnModel.getColumn(count).getIdentifier()).trim();
			}
		}

		value = value.trim();
		preferences.put("Table Columns", value);

		for (int index = 0; index < 3; index ++)
		{
			value = "Table Sort Field" + index;
			preferences.put(value,
				ExtendedMemberDescriptor.fieldNames[sortDescriptors[index].field]);

			value = "Table Sort Direction" + index;
			preferences.put(value,
				(sortDescriptors[index].direction == 1 ? "Ascending" : "Descending"));
		}
	}


	/**
	 * Parses a comma list and keeps each token that equals a field name once both are trimmed; a
	 * kept token is added untrimmed. For example, "Member, Status,Bogus" keeps "Member" and "
	 * Status". The outer loop runs again only after swapping in the default list.
	 */
	private void loadPreferences()
	{
		String fieldNames[] = ExtendedMemberDescriptor.fieldNames;
		ArrayList columnList = new ArrayList();
		do
		{
			String columns;

			if (memberFields != null)
			{
				columns = memberFields;
			}
			else
			{
				columns = preferences.get("Table Columns", "RAID Group,Member,Status,Capacity");
			}

			// i is the start of the current token and j is the next comma or the string end. A
			// trailing comma ends the scan, because i then reaches the length.
			int i = 0;
			do
			{
				int j = columns.indexOf(",", i);
				if (j == -1)
				{
					j = columns.length();
				}

				String key = columns.substring(i,j);
				for (int count = 0; count < fieldNames.length; count ++)
				{
					if (fieldNames[count].trim().equals(key.trim()))
					{
						columnList.add(key);
					}
				}

				i = j + 1;
			} while (i < columns.length());
			// When no name matched, a caller's list gives way to the default one, or the stored list
			// is reset to it, and the outer loop parses again.
			if (columnList.size() > 0)
			{
				defaultColumns = new Object[columnList.size()];
				for (int count = 0; count < columnList.size(); count ++)
				{
					defaultColumns[count] = columnList.get(count);
				}
			}
			else
			{
				// No legit column names
				if (memberFields != null)
				{
					memberFields = "RAID Group,Member,Status,Capacity";
					continue;
				}

				preferences.put("Table Columns", "RAID Group,Member,Status,Capacity");
				continue;
			}

			// With a caller field list, the sort is the three defaults, all ascending. Otherwise
			// the stored values are used, and any direction other than exactly "Ascending" becomes
			// 0.
			String defaultFields[] = sortDefaultFields;
			String defaultDirections[] = new String[]{"Ascending","Ascending","Ascending"};
			sortDescriptors = new SortDescriptor[3];
			for (int count = 0; count < sortDescriptors.length; count ++)
			{
				String fieldStr = defaultFields[count];
				String directionStr = defaultDirections[count];
				if (memberFields == null)
				{
					fieldStr = preferences.get("Table Sort Field" + count, defaultFields[count]);
					directionStr = preferences.get("Table Sort Direction" + count, defaultDirections[count]);
				}
				if (!Arrays.asList(fieldNames).contains(fieldStr))
				{
					fieldStr = defaultFields[count];
				}

				for (int fieldIndex = 0; fieldIndex < fieldNames.length; fieldIndex ++)
				{
					// Matching here is exact and case-sensitive. A stored name that matches no
					// field has given way to the default above.
					if (fieldNames[fieldIndex].equals(fieldStr))
					{
						sortDescriptors[count] = new SortDescriptor(fieldIndex, directionStr.equals("Ascending") ? 1 : 0);
						break;
					}
				}

			}

			// Reached only when at least one column matched, so this break is the loop's normal
			// exit.
			break;
		} while (true);
	}

	protected void closeFrame()
	{
		raidGroupDatabase.removeUpdateListener(raidGroupDatabaseUpdateListener);
	}

	/**
	 * notifyList is created first because the selection listener uses it. extendedMemberList is
	 * filled before the model exists, so getRowCount has a list to read.
	 */
	private void buildTable(int rowCount)
	{
		notifyList = new ArrayList();

		extendedMemberList = getExtendedMemberList();

		extendedMemberTableModel = new ExtendedMemberTableModel(this);

		extendedMemberTable = new KTable(extendedMemberTableModel, rowCount);

		extendedMemberTable.getColumnModel().addColumnModelListener(
			new ExtendedMemberTableColumnModelListener());

		extendedMemberTable.addListSelectionListener(new TableSelectionListener());

		// Double-clicking a column header sorts by that column
		MouseAdapter listMouseListener = new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				TableColumnModel columnModel = extendedMemberTable.getColumnModel();
				// The click x is mapped to a view column, then to a model column, so that
				// reordered columns still find the right field. The check against -1 below skips
				// clicks that hit no column.
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				int column = extendedMemberTable.convertColumnIndexToModel(viewColumn);
				if (e.getClickCount() == 2)
				{
					if (column != -1)
					{
						SortDescriptor sorters[] = sortDescriptors;
						SortDescriptor primarySorter = sorters[0];

						String columnName = extendedMemberTableModel.getColumnName(column);
						int field = 0;
						do
						{
							// The header name is matched case-insensitively against
							// ExtendedMemberDescriptor.fieldNames. If the loop runs off the end, no sort
							// change is made.
							if (field >= ExtendedMemberDescriptor.fieldNames.length ||
								columnName.trim().equalsIgnoreCase(ExtendedMemberDescriptor.fieldNames[field]))
							{
								break;
							}

							field ++;
						} while (true);

						if (field < ExtendedMemberDescriptor.fieldNames.length)
						{
							// Double-clicking the current primary column flips its direction
							// between 1 and 0.
							if (primarySorter.field == field) // cycle sort direction
							{
								if (primarySorter.direction == 1)
								{
									primarySorter.direction = 0;
								}
								else	// == 0
								{
									primarySorter.direction = 1;
								}
							}
							else
							{
								// Going from i=1 down to 0 copies slot 1 into slot 2 before slot 1
								// is overwritten. For example, Member,Status,Capacity becomes
								// Member,Member,Status, and then slot 0 takes the new field. The
								// old third key is dropped.
								for (int i = 1; i >= 0; i --)
								{
									sorters[i+1].field = sorters[i].field;
									sorters[i+1].direction = sorters[i].direction;
								}
								primarySorter.field = field;
								primarySorter.direction = 1;
							}
							// The edited array itself is passed in, so the rebuild and the saved
							// preferences both reflect the change.
							setSortDescriptors(sorters);
						}
					}
				}
			}
		};
		JTableHeader tableHeader = extendedMemberTable.getTableHeader();
		tableHeader.addMouseListener(listMouseListener);

		scrollPane = new JScrollPane(extendedMemberTable);
		// Makes the empty area below the rows match the table background.
		scrollPane.getViewport().setBackground(extendedMemberTable.getBackground());
	}

	/**
	 * Every selection change queues each registered runnable with invokeLater.
	 */
	public synchronized void addUpdateListener(Runnable parm_runnable)
	{
		notifyList.add(parm_runnable);
	}

	/**
	 * Removes only the first entry with the identical reference. Equal but distinct runnables stay
	 * in the list.
	 */
	public synchronized void removeUpdateListener(Runnable parm_runnable)
	{
		for (int count = 0; count < notifyList.size(); count ++)
		{
			if ((Runnable)notifyList.get(count) == parm_runnable)
			{
				notifyList.remove(count);
				break;
			}
		}
	}

	/**
	 * Adjusting events are not filtered out, so a drag selection can queue each runnable many
	 * times.
	 */
	private void notifyListeners()
	{
		for (int count = 0; count < notifyList.size(); count ++)
		{
			SwingUtilities.invokeLater((Runnable)notifyList.get(count));
		}
	}

	protected class TableSelectionListener
		implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			notifyListeners();			
		}

	}

	/**
	 * Registered with the database so that every database update rebuilds the rows. After
	 * terminate, run does nothing.
	 */
	protected class RaidGroupDatabaseUpdateListener
		implements Runnable
	{
		boolean active;

		public RaidGroupDatabaseUpdateListener()
		{
			active = true;
		}

		public void terminate()
		{
			active = false;
		}

		/**
		 * Rebuilds the rows and carries the selection over by matching descriptors with same().
		 * For example, if rows 2 and 5 are selected and the member from row 2 is now at row 0
		 * while the member from row 5 has gone, only row 0 ends up selected.
		 */
		public void run()
		{
			if (!active)
			{
				return;
			}
			ArrayList tempMemberList;

			tempMemberList = getExtendedMemberList();

			// Preserve the record that was previously selected,
			// despite the updates.

			if (extendedMemberTable.getSelectedRow() == -1)
			{
				extendedMemberList = tempMemberList;
				extendedMemberTableModel.updateDisplay();
				return;
			}

			int index;
			int newRow;

			int selectedRows[] = extendedMemberTable.getSelectedRows();

			ExtendedMemberDescriptor extendedMemberDescriptor;
			ExtendedMemberDescriptor tempExtendedMemberDescriptor;
			boolean found;
			for(index = 0; index < selectedRows.length; index ++)
			{
				extendedMemberDescriptor =
						(ExtendedMemberDescriptor)extendedMemberList.get(selectedRows[index]);

				found = false;
				for (newRow = 0; newRow < tempMemberList.size(); newRow ++)
				{
					tempExtendedMemberDescriptor = (ExtendedMemberDescriptor)tempMemberList.get(newRow);
					if (tempExtendedMemberDescriptor.same(extendedMemberDescriptor))
					{
						selectedRows[index] = newRow;
						found = true;
						break;
					}
				}
				if (!found)
				{
					selectedRows[index] = -1;
				}
			}

			extendedMemberList = tempMemberList;

			// The old row indexes are stale once the list is swapped. The selection is cleared,
			// the view is refreshed, and then the remapped rows are added back.
			extendedMemberTable.clearSelection();

			extendedMemberTableModel.updateDisplay();

			int selectedRow;
			for (index = 0; index < selectedRows.length; index ++)
			{
				selectedRow = selectedRows[index];
				if (selectedRow != -1)
				{
					extendedMemberTable.addRowSelectionInterval(selectedRow, selectedRow);
				}
			}
		}
	}

	/**
	 * Stores the caller's array itself, not a copy, so later edits to that array change the sort
	 * in use. Shares the lock with getExtendedMemberList.
	 */
	public synchronized void setSortDescriptors(SortDescriptor parm_sortDescriptors[])
	{
		sortDescriptors = parm_sortDescriptors;
		// run() rebuilds the list with the new descriptors and keeps the selection; the rebuild
		// that follows gives the same rows again, so the view is told only that they were
		// updated and the selection stays.
		raidGroupDatabaseUpdateListener.run();
		extendedMemberList = getExtendedMemberList();
		extendedMemberTableModel.fireTableRowsUpdated(0, extendedMemberList.size() - 1);
		savePreferences();
	}		

	/**
	 * Builds one descriptor per member with the wanted status, in the groups returned by
	 * getRaidGroupList, then insertion-sorts them. The cost is quadratic in the row count.
	 */
	public synchronized ArrayList getExtendedMemberList()
	{
		ArrayList memberList = new ArrayList();
		ArrayList tempList = new ArrayList();
		ArrayList raidGroupList;
		RaidGroupDescriptor raidGroupDescriptor;

		raidGroupList = databaseManager.raidGroupDatabase.getRaidGroupList(raidGroupStatuses, onlyRedundant, metadataFormat);

		int i;
		for (i = 0; i < raidGroupList.size(); i ++)
		{
			raidGroupDescriptor = (RaidGroupDescriptor)raidGroupList.get(i);

			int j;

			MemberDescriptor memberDescriptor;
			String capacity;

			// Every row of a group gets the capacity of its first Online member, or "N/A" when no
			// member is Online. getValueAt shows "N/A" as blank.
			capacity = "N/A";
			for (j = 0; j < raidGroupDescriptor.memberArray.size(); j ++)
			{
				memberDescriptor = (MemberDescriptor)raidGroupDescriptor.memberArray.get(j);

				if (memberDescriptor.status.equals("Online"))
				{
					capacity = memberDescriptor.getCapacity(databaseManager);
					break;
				}
			}

			for (j = 0; j < raidGroupDescriptor.memberArray.size(); j ++)
			{
				memberDescriptor = (MemberDescriptor)raidGroupDescriptor.memberArray.get(j);
				if (!memberDescriptor.status.equals(memberStatus))
				{
					continue;
				}
				ExtendedMemberDescriptor extendedMemberDescriptor = new ExtendedMemberDescriptor();

				extendedMemberDescriptor.member = memberDescriptor.member;
				extendedMemberDescriptor.status = memberDescriptor.status;
				extendedMemberDescriptor.pathId = memberDescriptor.pathId;
				extendedMemberDescriptor.targetId = memberDescriptor.targetId;
				extendedMemberDescriptor.startingPlbn = memberDescriptor.startingPlbn;
				extendedMemberDescriptor.capacity = capacity;

				extendedMemberDescriptor.device =
					Integer.toString(memberDescriptor.getDevice(databaseManager));

				extendedMemberDescriptor.raidGroup =
					Integer.toString(raidGroupDescriptor.raidGroup);

				memberList.add(extendedMemberDescriptor);
			}
		}

		ExtendedMemberDescriptor sourceMember;

		for (i = 0; i < memberList.size(); i ++)
		{
			sourceMember = (ExtendedMemberDescriptor)memberList.get(i);

			int k =0;
			int result = 0;

			// Scans for the first existing row that the new row compares positive against,
			// checking the primary key and, on a tie, the next key. The new row is inserted before
			// that row. A row tied on all three keys goes after its equals, so arrival order is
			// kept among ties.
			for (k = 0; k < tempList.size(); k++)
			{
				ExtendedMemberDescriptor destMember = (ExtendedMemberDescriptor)tempList.get(k);

				result = sourceMember.compare(destMember, sortDescriptors[0]);
				if (result >= 1)
					break;

				if (result == 0)
				{
					result = sourceMember.compare(destMember, sortDescriptors[1]);
					if (result < 1)
					{
						if (result != 0 ||
							sourceMember.compare(destMember, sortDescriptors[2]) < 1)
							continue;
					}
					break;
				}
			}

			tempList.add(k, sourceMember);
		}
		return(tempList);
	}

	public ExtendedMemberDescriptor getExtendedMemberDescriptor(int index)
	{
		return((ExtendedMemberDescriptor)extendedMemberList.get(index));
	}

	/**
	 * Only added and moved columns are persisted. Removals and width changes do not trigger
	 * savePreferences.
	 */
	class ExtendedMemberTableColumnModelListener
		implements TableColumnModelListener
	{
		public void columnAdded(TableColumnModelEvent e)
		{
			savePreferences();
		}

		public void columnRemoved(TableColumnModelEvent e)
		{
		}

		public void columnMoved(TableColumnModelEvent e)
		{
			savePreferences();
		}

		public void columnMarginChanged(ChangeEvent e)
		{
		}

		public void columnSelectionChanged(ListSelectionEvent e)
		{
		}
	}	

	/**
	 * The model starts with every field as a possible column, using maxFieldText, and reads its
	 * rows and default columns live from the owning table.
	 */
	static class ExtendedMemberTableModel extends KTableModel
	{
		private final ExtendedMemberTable table;

		public ExtendedMemberTableModel(ExtendedMemberTable parm_table)
		{
			table = parm_table;
			setColumns(ExtendedMemberDescriptor.fieldNames, ExtendedMemberDescriptor.maxFieldText);
		}

		public Object[] getDefaultColumns()
		{
			return(table.defaultColumns);
		}

		/**
		 * Every refresh reports the whole list as changed. An empty list reports row 0 as
		 * deleted.
		 */
		public void updateDisplay()
		{
			if (table.extendedMemberList.size() > 0)
			{
				fireTableDataChanged();
			}
			else
			{
				fireTableRowsDeleted(0,0);
			}
		}

		public int getRowCount()
		{
			return(table.extendedMemberList.size());
		}

		/**
		 * An index past the end of the list yields blank text, and "N/A" in any case is shown
		 * blank. Every value gets one leading space, so "512" becomes " 512" and "N/A" becomes "
		 * ".
		 */
		public Object getValueAt(int row, int column)
		{
			ExtendedMemberDescriptor extendedMemberDescriptor;

			String str;

			if(row >= table.extendedMemberList.size())
			{
				str = "";
			}
			else
			{
				extendedMemberDescriptor = (ExtendedMemberDescriptor)table.extendedMemberList.get(row);

				str = extendedMemberDescriptor.getFieldValue(column);

				if(str.equalsIgnoreCase("N/A"))
				{
					str = "";
				}
			}
			return(" " + str);
		}
	}
}
