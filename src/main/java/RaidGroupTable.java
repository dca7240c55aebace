/*
 * Shows RAID groups from a RaidGroupDatabase in a sortable Swing table, filtered by status,
 * metadata format and validate state chosen at construction. A database update listener fetches
 * the filtered list again, insertion-sorts it by three SortDescriptor keys, swaps it into
 * raidGroupList and restores the selection by group identity. The table model reads its rows
 * straight from that list. Double-clicking a header makes that column the primary sort key or
 * flips its direction, and each mouse release on the table queues the registered Runnables on the
 * event thread. Column order is written to Preferences when columns are added or moved and when
 * the sort changes.
 */
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class RaidGroupTable extends JPanel implements SortInterface, GlobalConstants
{
    DatabaseManager databaseManager;

    KTable raidGroupTable;
    RaidGroupManagerTableModel raidGroupTableModel;
    RaidGroupDatabaseUpdateListener raidGroupDatabaseUpdateListener;

    RaidGroupDatabase raidGroupDatabase;
    /**
     * Current filtered and sorted rows; table row indices are used directly as indices into this
     * list, and each refresh replaces the whole list.
     */
    ArrayList raidGroupList;

    Object[] defaultColumns;
    ArrayList sortedList;
    /**
     * Three sort keys, primary first; getRaidGroupList breaks ties on key 0 with key 1, then with
     * key 2.
     */
    SortDescriptor sortDescriptors[];

    JLabel raidGroupCountLabel;
    Preferences preferences;

    JScrollPane scrollPane;

    /**
     * "All" turns off the status and metadata-format filters, and "Minimum" in validateState
     * switches to the minimum-group query.
     */
    String raidGroupStatus = "All";
    String metadataFormat = "All";
    String validateState = "All";
    int listSelection = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;

    /**
     * Runnables queued after each mouse release; the list is created only after the first refresh
     * in initRaidGroupTable.
     */
    protected ArrayList notifyList;

    /**
     * Each constructor assigns its filter and selection fields before initRaidGroupTable, because
     * buildTable already fetches the list with them and sets the selection mode from
     * listSelection.
     */
    public RaidGroupTable(DatabaseManager databaseManager, Preferences preferences, int rows)
    {
        this.databaseManager = databaseManager;
        raidGroupDatabase = databaseManager.raidGroupDatabase;

        this.preferences = preferences;

        initRaidGroupTable(rows);
    }

    public RaidGroupTable(DatabaseManager databaseManager, Preferences preferences, int rows, String metadataFormat)
    {
        this.databaseManager = databaseManager;
        raidGroupDatabase = databaseManager.raidGroupDatabase;

        this.preferences = preferences;
        this.metadataFormat = metadataFormat;

        initRaidGroupTable(rows);
    }

    public RaidGroupTable(DatabaseManager databaseManager, Preferences preferences, int rows, int listSelection)
    {
        this.databaseManager = databaseManager;
        raidGroupDatabase = databaseManager.raidGroupDatabase;

        this.preferences = preferences;
        this.listSelection = listSelection;

        initRaidGroupTable(rows);
    }

    public RaidGroupTable(DatabaseManager databaseManager, Preferences preferences, int rows, String raidGroupStatus, int listSelection)
    {
        this.databaseManager = databaseManager;
        raidGroupDatabase = databaseManager.raidGroupDatabase;

        this.preferences = preferences;
        this.raidGroupStatus = raidGroupStatus;
        this.listSelection = listSelection;

        initRaidGroupTable(rows);
    }

    public RaidGroupTable(DatabaseManager databaseManager, Preferences preferences, int rows, String validateState, String metadataFormat)
    {
        this.databaseManager = databaseManager;
        raidGroupDatabase = databaseManager.raidGroupDatabase;

        this.preferences = preferences;
        this.validateState = validateState;
        this.metadataFormat = metadataFormat;

        initRaidGroupTable(rows);
    }


    /**
     * Order matters: loadPreferences creates the sort keys that the fetch in buildTable reads, and
     * buildTable creates raidGroupTable before the listener run and savePreferences use it.
     */
    private void initRaidGroupTable(int rows)
    {
        loadPreferences();
        buildTable(rows);

        raidGroupDatabaseUpdateListener =  new RaidGroupDatabaseUpdateListener();
        raidGroupDatabase.addUpdateListener(raidGroupDatabaseUpdateListener);
        // Performs one refresh now so the displayed list matches the database from the start.
        raidGroupDatabaseUpdateListener.run();

        notifyList = new ArrayList();
        savePreferences();
    }


    public JScrollPane getScrollPane()
    {
        return scrollPane;
    }

    /**
     * Stops database refreshes from reaching this table and drops every Runnable registered here.
     */
    public void dispose()
    {
        raidGroupDatabase.removeUpdateListener(raidGroupDatabaseUpdateListener);
        removeAllUpdateListeners();
    }

    public synchronized void addUpdateListener(Runnable updateListener)
    {
        notifyList.add(updateListener);
    }

    /**
     * Removes only the first entry that is the same object, compared by reference rather than
     * equals.
     */
    public synchronized void removeUpdateListener(Runnable updateListener)
    {
        for(int index = 0; index < notifyList.size(); index++)
        {
            if((Runnable)notifyList.get(index) == updateListener)
            {
                notifyList.remove(index);
                break;
            }
        }
    }

    private synchronized void removeAllUpdateListeners()
    {
        notifyList.clear();
    }

    /**
     * Not synchronized; each Runnable is handed to invokeLater, so it runs on the event thread
     * after the current event finishes.
     */
    private void notifyListeners()
    {
        for(int index = 0; index < notifyList.size(); index++)
        {
            SwingUtilities.invokeLater((Runnable)notifyList.get(index));
        }
    }


    /**
     * Selected view rows are used directly as raidGroupList indices, and the result follows the
     * order that getSelectedRows returns.
     */
    public ArrayList getSelectedRaidGroups()
    {
        ArrayList selectedList = new ArrayList();

        int selectedRows[] = raidGroupTable.getSelectedRows();
        for(int count = 0; count < selectedRows.length; count++)
        {
            RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor)raidGroupList.get(selectedRows[count]);

            selectedList.add(raidGroupDescriptor);
        }

        return selectedList;
    }


    /**
     * Joins the column identifiers in their current view order with commas and no trailing comma,
     * for example "RAID Group,Status".
     */
    private void savePreferences()
    {
        String columns = "";
        TableColumnModel tableColumnModel = raidGroupTable.getColumnModel();
        for (int count = 0; count < tableColumnModel.getColumnCount(); count++)
        {
            if(count != (tableColumnModel.getColumnCount() - 1))
            {
                columns = columns + ((String) tableColumnModel.getColumn(count).getIdentifier()).trim() + ",";
            }
            else
            {
                columns = columns + ((String) tableColumnModel.getColumn(count).getIdentifier()).trim();
            }
        }
        columns = columns.trim();

        preferences.put("Table Columns", columns);
    }

    private void loadPreferences()
    {
        ArrayList fieldList = new ArrayList();

        // Repeats until at least one stored name matches a RaidGroupDescriptor field name,
        // comparing after trimming; names that do not match are skipped.
        for(;;)
        {
            String columns = preferences.get("Table Columns", "RAID Group,Configuration,Status,Capacity");

            int startIndex = 0;
            int endIndex = 0;

            do
            {
                endIndex = columns.indexOf(",", startIndex);
                if (endIndex == -1)
                {
                    endIndex = columns.length();
                }

                String columnName = columns.substring(startIndex, endIndex);

                for (int column = 0; column < RaidGroupDescriptor.fieldNames.length; column++)
                {
                    if (RaidGroupDescriptor.fieldNames[column].trim().equals(columnName.trim()) == true)
                    {
                        fieldList.add(columnName);
                    }
                }
                startIndex = endIndex + 1;
            }
            while (startIndex < columns.length());

            if(fieldList.size() > 0)
            {
                break;
            }
            else
            {
                // Overwrites the stored value with the default list so that the next pass parses
                // it.
                preferences.put("Table Columns", "RAID Group,Configuration,Status,Capacity");
            }
        }

        defaultColumns = new Object[fieldList.size()];
        for(int index = 0; index < fieldList.size(); index++)
        {
            defaultColumns[index] = fieldList.get(index);
        }

        // Whatever was parsed above, getDefaultColumns returns these three fixed names.
        String defaultFields [] = {"RAID Group", "Configuration", "Status"};
        defaultColumns = defaultFields;

        sortedList = new ArrayList();

        sortDescriptors = new SortDescriptor [3];

        String[] defaultSortFields = {"RAID Group",               "Configuration",    "Status"};
        String[] defaultDirection = {"Ascending",              "Ascending",        "Ascending"};

        // Each of the three keys reads its own stored field and direction; if the field name
        // matches no entry in fieldNames exactly, that slot is left null.
        for(int index = 0; index < sortDescriptors.length; index++)
        {
            String fieldName = preferences.get("Table Sort Field" + index, defaultSortFields[index]);
            String direction = preferences.get("Table Sort Direction" + index, defaultDirection[index]);

            for (int field = 0; field < RaidGroupDescriptor.fieldNames.length; field++)
            {
                if (RaidGroupDescriptor.fieldNames[field].equals(fieldName))
                {
                    // direction 1 = ascending, 0 = descending
                    sortDescriptors[index] = new SortDescriptor(field, direction.equals("Ascending") ? 1 : 0);
                    break;
                }
            }
        }
    }



    private JScrollPane buildTable(int rows)
    {
        raidGroupList= getRaidGroupList();

        raidGroupTableModel = new RaidGroupManagerTableModel(this);
        // The model reads raidGroupList, which must already be filled before the table is created.
        raidGroupTable = new KTable(raidGroupTableModel, rows);
        raidGroupTable.setSelectionMode(listSelection);
        raidGroupTable.getColumnModel().addColumnModelListener(new RaidGroupTableColumnModelListener());

        /////////Sorting Listener/////////////////

        class ListMouseListener extends MouseAdapter
        {
            public void mouseClicked(MouseEvent e)
            {
                TableColumnModel colModel = raidGroupTable.getColumnModel();
                int viewColumn = colModel.getColumnIndexAtX(e.getX());
                int modelIndex = raidGroupTable.convertColumnIndexToModel(viewColumn);

                // Acts only on a double-click over a column; getColumnIndexAtX gives -1 past the
                // last column, and that converts to -1.
                if (e.getClickCount() == 2 && modelIndex != -1)
                {
                    SortDescriptor sorters[] = sortDescriptors;
                    SortDescriptor primarySorter = sorters[0];
                    String selectedColumn = raidGroupTableModel.getColumnName(modelIndex);

                    int sortIndex;
                    // Finds the field whose name matches the header text, ignoring case after
                    // trimming the header; when nothing matches, sortIndex ends at
                    // fieldNames.length and the click is ignored.
                    for(sortIndex = 0; sortIndex < RaidGroupDescriptor.fieldNames.length; sortIndex++)
                    {
                        if(selectedColumn.trim().equalsIgnoreCase(RaidGroupDescriptor.fieldNames[sortIndex]) == true)
                        {
                            break;
                        }
                    }
                    if(sortIndex < RaidGroupDescriptor.fieldNames.length)
                    {
                        if(primarySorter.field != sortIndex)
                        {
                            // Shifts the keys down by copying values, moving key 1 into key 2 and
                            // then key 0 into key 1. For keys (Status asc, RAID Group desc,
                            // Configuration asc), a double-click on Capacity gives (Capacity asc,
                            // Status asc, RAID Group desc).
                            for(int index = 1; index >= 0; index--)
                            {
                                sorters[index + 1].field = sorters[index].field;
                                sorters[index + 1].direction = sorters[index].direction;
                            }
                            primarySorter.field = sortIndex;
                            primarySorter.direction = 1;
                        }
                        else
                        {
                            // Double-clicking the current primary column only flips its direction
                            // between 1 and 0.
                            if(primarySorter.direction == 1)
                            {
                                primarySorter.direction = 0;
                            }
                            else
                            {
                                primarySorter.direction = 1;
                            }
                        }
                        // The same array, now changed in place, is passed back so the list is
                        // sorted again and the preferences are saved.
                        setSortDescriptors(sorters);
                    }
                }
            }
        };
        /////////////////////////////////////////////////////////////

        raidGroupTable.addMouseListener(new MouseTableListener(this));

        JTableHeader th = raidGroupTable.getTableHeader();
        th.addMouseListener(new ListMouseListener());

        scrollPane = new JScrollPane(raidGroupTable);
        scrollPane.getViewport().setBackground(raidGroupTable.getBackground());

        return scrollPane;
    }

    /**
     * Synchronized on this table, so a fetch cannot overlap setSortDescriptors, which replaces the
     * keys it reads.
     */
    private synchronized ArrayList getRaidGroupList()
    {
        ArrayList newRaidGroupList;

        // A "Minimum" validate state lists the Offline groups at Minimum; otherwise status "All"
        // lists every group in use and a specific status is passed to the database query.
        if(validateState.equals("Minimum") == true)
        {
            newRaidGroupList = raidGroupDatabase.getMinimumRaidGroupList(metadataFormat);
        }
        else if(raidGroupStatus.equals("All") == true)
        {
            newRaidGroupList = raidGroupDatabase.getRaidGroupList(false);
        }
        else
        {
            newRaidGroupList = raidGroupDatabase.getRaidGroupList(raidGroupStatus);
        }

        // Insertion sort: each kept group goes before the first entry for which compare returns a
        // positive result on key 0, or on a later key when the earlier keys return 0. If the
        // results against entries 0 and 1 are -1, then 0 followed by 1, the group is inserted at
        // index 1. When all three keys tie, it goes after the equal entries, so arrival order is
        // kept.
        ArrayList sortedList = new ArrayList();
        for (int currentIndex = 0; currentIndex < newRaidGroupList.size(); currentIndex++)
        {
            RaidGroupDescriptor sourceRaidGroup = (RaidGroupDescriptor)newRaidGroupList.get(currentIndex);
            // The metadata-format filter is applied here, after the query, whichever query was
            // used.
            if(sourceRaidGroup.metadataFormat.equals(metadataFormat) || metadataFormat.equals("All"))
            {
                int index;
                for (index = 0; index < sortedList.size(); index++)
                {
                    RaidGroupDescriptor destRaidGroup = (RaidGroupDescriptor) sortedList.get(index);

                    int result = sourceRaidGroup.compare(destRaidGroup, sortDescriptors [0]);
                    if (result >= 1)
                        break;
                    if (result == 0)
                    {
                        result = sourceRaidGroup.compare(destRaidGroup, sortDescriptors [1]);
                        if (result >= 1)
                            break;
                        if (result == 0)
                        {
                            result = sourceRaidGroup.compare(destRaidGroup, sortDescriptors [2]);
                            if (result >= 1)
                                break;
                        }
                    }
                }
                sortedList.add(index, sourceRaidGroup);
            }
        }

        return  sortedList;
    }



    protected class RaidGroupDatabaseUpdateListener implements Runnable
    {
        boolean active = true;

        public RaidGroupDatabaseUpdateListener()
        {
        }

        public void terminate()
        {
            active = false;
        }

        /**
         * Does nothing once active is false; otherwise it fetches and sorts the list again.
         */
        public void run()
        {
            if(active == false)
            {
                return;
            }

            ArrayList newRaidGroupList = getRaidGroupList();

            // With no selection, it simply swaps in the new list and tells views that the data
            // changed.
            if(raidGroupTable.getSelectedRow() == -1)
            {
                raidGroupList = newRaidGroupList;
                raidGroupTableModel.updateDisplay();
            }
            else
            {
                // Converts each selected row of the old list into the index of the same group in
                // the new list, or -1 if the group is gone.
                int selectedRows[] = raidGroupTable.getSelectedRows();

                for(int index = 0; index < selectedRows.length; index++)
                {
                    RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor)raidGroupList.get(selectedRows[index]);

                    boolean foundFlag = false;
                    int count;
                    for(count = 0; count < newRaidGroupList.size(); count++)
                    {
                        RaidGroupDescriptor newRaidGroupDescriptor = (RaidGroupDescriptor)newRaidGroupList.get(count);

                        // Matches on the raidGroup field with ==, so a group is followed by that
                        // field even when its position changes.
                        if(newRaidGroupDescriptor.raidGroup == raidGroupDescriptor.raidGroup)
                        {
                            foundFlag = true;
                            break;
                        }
                    }

                    if(foundFlag == true)
                    {
                        selectedRows[index] = count;
                    }
                    else
                    {
                        selectedRows[index] = -1;
                    }
                }

                raidGroupList = newRaidGroupList;
                // The old selection indices point into the old list, so they are cleared before
                // the new list is shown.
                raidGroupTable.clearSelection();
                raidGroupTableModel.updateDisplay();

                // Selected rows {2, 5}, where group 2 now sits at index 0 and group 5 has
                // disappeared, leave only row 0 selected.
                for(int index = 0; index < selectedRows.length; index++)
                {
                    int selectedRow = selectedRows[index];
                    if(selectedRow != -1)
                    {
                        raidGroupTable.addRowSelectionInterval(selectedRow, selectedRow);
                    }
                }

            }
        }
    }



    /**
     * Saves the column order after a column is added or moved; removals, margin changes and
     * selection changes are ignored.
     */
    class RaidGroupTableColumnModelListener implements TableColumnModelListener
    {
        public void columnAdded(TableColumnModelEvent e)
        {
            savePreferences();
        }

        public void columnMoved(TableColumnModelEvent e)
        {
            savePreferences();
        }

        public void columnRemoved(TableColumnModelEvent e)
        {
        }

        public void columnMarginChanged(ChangeEvent e)
        {
        }

        public void columnSelectionChanged(ListSelectionEvent e)
        {
        }
    }



    /**
     * Holds the owning table explicitly because it is a static nested class.
     */
    static class MouseTableListener extends MouseAdapter
    {
        private final RaidGroupTable table;

        MouseTableListener(RaidGroupTable table) {
            this.table = table;
        }

        public void mouseReleased(MouseEvent evt)
        {
            // Requires exactly the right-button mask with no other modifiers. The row under the
            // pointer is added to the selection before listeners are notified. rowAtPoint gives -1
            // outside any row, as after dragging off the table.
            if(evt.getModifiers() == evt.BUTTON3_MASK)
            {
                int mouseSelectedRow = table.raidGroupTable.rowAtPoint(new Point(evt.getX(), evt.getY()));
                if(mouseSelectedRow >= 0 && mouseSelectedRow < table.raidGroupTable.getRowCount())
                {
                    table.raidGroupTable.addRowSelectionInterval(mouseSelectedRow, mouseSelectedRow);
                }
            }

            // Runs on every mouse release, whichever button is used.
            table.notifyListeners();
        }

        public void mousePressed(MouseEvent evt) {}

        public void mouseClicked(MouseEvent e)
        {

        }
    }

    /**
     * Replaces the keys, runs the refresh at once so the table shows the new order, and then saves
     * the column order.
     */
    public synchronized void setSortDescriptors(SortDescriptor[] newSorterDescriptors)
    {
        sortDescriptors = newSorterDescriptors;
        raidGroupDatabaseUpdateListener.run();

        savePreferences();
    }

    /**
     * Columns come from the reduced field name lists, while every row is read from the owning
     * table's raidGroupList.
     */
    static class RaidGroupManagerTableModel extends KTableModel
    {
        private final RaidGroupTable table;

        public RaidGroupManagerTableModel(RaidGroupTable table)
        {
            this.table = table;
            setColumns(RaidGroupDescriptor.reducedFieldNames, RaidGroupDescriptor.reducedMaxFieldText);
        }

        public Object[] getDefaultColumns()
        {
            return table.defaultColumns;
        }

        /**
         * Every refresh is reported as the whole list changed, or a deletion of row 0 when the
         * list is empty, so views repaint against the current list.
         */
        public void updateDisplay()
        {
            if(table.raidGroupList.size() > 0)
            {
                fireTableDataChanged();
            }
            else
            {
                fireTableRowsDeleted(0, 0);
            }
        }

        public int getRowCount()
        {
            return table.raidGroupList.size();
        }

        public Object getValueAt(int row, int column)
        {
            String value;

            // Rows past the end of the list give a blank cell instead of an exception.
            if(row >= table.raidGroupList.size())
            {
                value = "";
            }
            else
            {
                RaidGroupDescriptor raidGroup = (RaidGroupDescriptor)table.raidGroupList.get(row);
                value = raidGroup.getFieldValue(column);
                if(value.equalsIgnoreCase("N/A"))
                    value = "";
            }

            // Each value, including empty ones and "N/A" changed to empty, is shown with one
            // leading space.
            return " " + value;
        }
    }
}
