/*
 * Shows the events of eventDatabase in a sortable Swing table, with a menu bar and an event-count
 * status line. The constructor loads the column list and the single sort key, builds the menus,
 * table and status bar, then registers an update listener and runs it once. Each run rebuilds
 * eventList as a sorted copy of the database list and tells the table model to redraw.
 * Double-clicking a header changes sortDescriptors[0], which re-sorts the list and saves
 * preferences; moving or adding a column, and closing the frame, also save them.
 */
import java.awt.BorderLayout;
import java.awt.Component;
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
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class EventSummaryPage extends KFrame implements SortInterface {
  KTable eventTable;
  EventTableModel eventTableModel;
  EventDatabaseUpdateListener eventDatabaseUpdateListener;
  ArrayList eventList;
  EventDatabase eventDatabase;
  AbstractMessageHandler messageHandler;
  Object[] defaultColumns;
  ArrayList sortedList;
  SortDescriptor[] sortDescriptors;
  JLabel eventCountLabel;
  static EventSummaryPage eventSummaryPage = null;
  /**
   * Static, so each construction overwrites it; the Event Log Options item passes it to
   * EventOptionsFrame.
   */
  static DatabaseManager myDatabaseManager = null;

  public EventSummaryPage(DatabaseManager databaseManager, String title) {
    myDatabaseManager = databaseManager;
    eventDatabase = myDatabaseManager.eventDatabase;
    beginFrameInit(databaseManager, title);

    // Must run before the listener's first run, which sorts on sortDescriptors[0], and before
    // savePreferences, which reads it.
    loadPreferences();

    buildMenus();
    buildTable();
    buildStatusBar();
    // Created only after buildTable and buildStatusBar, because run() uses eventTableModel and
    // eventCountLabel. The direct run() fills the table before any database update arrives.
    eventDatabaseUpdateListener = new EventDatabaseUpdateListener();
    eventDatabase.addUpdateListener(eventDatabaseUpdateListener);
    eventDatabaseUpdateListener.run();
    // Writes the loaded columns and sort key back at once; this needs eventTable from buildTable.
    savePreferences();

    completeFrameInit();
  }

  /**
   * Column identifiers are read in the current view order, trimmed and joined with commas, with no
   * trailing comma. After EventTime is dragged to the front, the value starts
   * "EventTime,EventDate". Only the first sort key is stored: direction 1 is written as Ascending
   * and any other value as Descending.
   */
  private void savePreferences() {
    String columns = "";
    TableColumnModel tableColumnModel = eventTable.getColumnModel();
    for (int index=0; index<tableColumnModel.getColumnCount(); index++) {
      if (index != tableColumnModel.getColumnCount()-1) {
        columns += ((String)tableColumnModel.getColumn(index).getIdentifier()).trim() + ",";
      } else {
        columns += ((String)tableColumnModel.getColumn(index).getIdentifier()).trim();
      }
    }

    preferences.put("Table Columns",columns);
    for (int index=0; index<1; index++) {
      preferences.put("Table Sort Field" + index,EventDescriptor.fieldNames[sortDescriptors[index].field]);
      preferences.put("Table Sort Direction" + index, sortDescriptors[index].direction == 1 ? "Ascending" : "Descending");
    }
  }

  private void loadPreferences() {
    String[] fieldNames = EventDescriptor.fieldNames;
    ArrayList fieldList = new ArrayList();
    while (true) {
      // The fixed six-name list is split on commas. Each name that matches a fieldNames entry
      // after trimming is kept in order, so all six are kept and the first pass leaves the loop.
      String columns = "EventDate,EventTime,EventSource,EventType,EventLevel,EventMessage";
      int startIndex = 0;
      do {
        int endIndex = columns.indexOf(",", startIndex);
        if (endIndex == -1) {
          endIndex = columns.length();
        }
        String columnName = columns.substring(startIndex, endIndex);
        for (int index=0; index<fieldNames.length; index++) {
          if (fieldNames[index].trim().equals(columnName.trim())) {
            fieldList.add(columnName);
          }
        }
        startIndex = endIndex+1;
      } while (startIndex < columns.length());
      if (fieldList.size() > 0) {
        break;
      }
      preferences.put("Table Columns","EventDate,EventTime,EventSource,EventType,EventLevel,EventMessage");
    }

    defaultColumns = new Object[fieldList.size()];
    for (int index=0; index<fieldList.size(); index++) {
      defaultColumns[index] = fieldList.get(index);
    }

    String[] defaultFields = {"EventDate"};
    String[] defaultDirection = {"Ascending"};
    // Only one sort key exists. A stored direction of exactly "Ascending" gives 1 and any other
    // text gives 0, so "EventTime" with "Descending" yields SortDescriptor(1, 0).
    sortDescriptors = new SortDescriptor[1];
    for (int sorter=0; sorter<sortDescriptors.length; sorter++) {
      String fieldName = preferences.get("Table Sort Field" + sorter, defaultFields[sorter]);
      // A stored field with no column in fieldNames (such as "Event") falls back to the default.
      if (!Arrays.asList(fieldNames).contains(fieldName)) {
        fieldName = defaultFields[sorter];
      }
      String direction = preferences.get("Table Sort Direction" + sorter, defaultDirection[sorter]);
      for (int index=0; index<fieldNames.length; index++) {
        if (fieldNames[index].equals(fieldName)) {
          sortDescriptors[sorter] = new SortDescriptor(index, direction.equals("Ascending") ? 1 : 0);
          break;
        }
      }
    }
  }

  protected void closeFrame() {
    // Unregistered first, so later database updates are no longer routed to this frame's table.
    eventDatabase.removeUpdateListener(eventDatabaseUpdateListener);
    savePreferences();
    completeFrameClosure();
  }

  /**
   * Saves on columnAdded and columnMoved, so the stored column order follows header drags.
   * Removals and margin or selection changes save nothing.
   */
  class EventTableColumnModelListener implements TableColumnModelListener {
    public void columnAdded(TableColumnModelEvent e) {
      savePreferences();
    }

    public void columnRemoved(TableColumnModelEvent e) {
    }

    public void columnMoved(TableColumnModelEvent e) {
      savePreferences();
    }

    public void columnMarginChanged(ChangeEvent e) {
    }

    public void columnSelectionChanged(ListSelectionEvent e) {
    }
  }

  private void buildTable() {
    eventList = eventDatabase.getEventList();
    eventTableModel = new EventTableModel(this);
    eventTable = new KTable(eventTableModel, 24);
    eventTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    TableColumnModel tableColumnModel = eventTable.getColumnModel();
    EventTableColumnModelListener eventTableColumnModelListener = new EventTableColumnModelListener();
    tableColumnModel.addColumnModelListener(eventTableColumnModelListener);

    MouseAdapter listMouseListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          TableColumnModel columnModel = eventTable.getColumnModel();
          int viewColumn = columnModel.getColumnIndexAtX(e.getX());
          // Converting the view column to a model column keeps the sort on the right field after
          // columns have been reordered.
          int column = eventTable.convertColumnIndexToModel(viewColumn);
          if (e.getClickCount() == 2 && column != -1) {
            SortDescriptor[] sorters = sortDescriptors;
            SortDescriptor sorter = sorters[0];

            String name = eventTableModel.getColumnName(column);
            int fieldIndex = 0;
            for (; fieldIndex<EventDescriptor.fieldNames.length; fieldIndex++) {
              // The header name is matched case-insensitively against fieldNames; a name with no
              // match leaves the sort unchanged.
              if (name.trim().equalsIgnoreCase(EventDescriptor.fieldNames[fieldIndex])) {
                break;
              }
            }
            if (fieldIndex < EventDescriptor.fieldNames.length) {
              if (sorter.field != fieldIndex) { // new column
                // With the one-element sorters array, the loop starts at offset -1 and does
                // nothing; with a longer array it would move each key one place down.
                for (int offset = sorters.length - 2; offset >= 0; offset--) {
                  sorters[offset+1].field = sorters[offset].field;
                  sorters[offset+1].direction = sorters[offset].direction;
                }
                // A new column starts at direction 1 (Ascending). Double-clicking the same column
                // again flips the direction, so EventDate ascending becomes descending and then
                // ascending again.
                sorter.field = fieldIndex;                      // set sort column ID
                sorter.direction = 1;    // set sort direction
              } else { // repeat of last column, flip direction
                if (sorter.direction == 1) {
                  sorter.direction = 0;
                } else {
                  sorter.direction = 1;
                }
              }
              // sorters is the same array as sortDescriptors and has already been changed in
              // place; passing it re-sorts the list and saves preferences.
              setSortDescriptors(sorters);
            }
          }
        }
      };
    eventTable.addMouseListener(new MouseTableListener(this));
    JTableHeader th = eventTable.getTableHeader();
    th.addMouseListener(listMouseListener);
    // Left-aligns header text through the header's shared default renderer.
    DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) eventTable.getTableHeader().getDefaultRenderer();
    renderer.setHorizontalAlignment(SwingConstants.LEFT);

    JScrollPane scrollPane = new JScrollPane(eventTable);
    scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
    // The viewport takes the table's background, so the area below the last row matches the rows.
    scrollPane.getViewport().setBackground(eventTable.getBackground());
    getContentPane().add(scrollPane, BorderLayout.CENTER);
  }

  private void buildMenus() {
    JMenuItem exitItem = new JMenuItem("Exit", KeyEvent.VK_X);
    exitItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Exit goes through closeFrame, so it also unregisters the listener and saves preferences.
        closeFrame();
      }
    });
    JMenu fileMenu = new JMenu("File");
    fileMenu.setMnemonic(KeyEvent.VK_F);
    fileMenu.add(exitItem);

    JMenuItem fieldsItem = new JMenuItem("Fields...", KeyEvent.VK_F);
    JMenuItem eventLogOptionsItem = new JMenuItem("Event Log Options", KeyEvent.VK_E);
    JMenuItem  turnOffAlertItem = new JMenuItem("Turn off current alert", KeyEvent.VK_A);

    fieldsItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        new FieldsBox(EventSummaryPage.this, eventTable, eventTableModel);
      }
    });

    eventLogOptionsItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        EventOptionsFrame eventOptionsFrame = EventOptionsFrame.getEventOptionsFrame(myDatabaseManager);
        eventOptionsFrame.setVisible(true);
      }
    });

    turnOffAlertItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
       IconAlert.getIconAlert();
       IconAlert.StopIconAlert();
      }
    });

    JMenu optionsMenu = new JMenu("Options");
    optionsMenu.setMnemonic(KeyEvent.VK_O);
    optionsMenu.add(fieldsItem);
    optionsMenu.add(eventLogOptionsItem);
    optionsMenu.add(turnOffAlertItem);

    JMenuBar menubar = new JMenuBar();
    menubar.add(fileMenu);
    menubar.add(optionsMenu);
    setJMenuBar(menubar);
  }

  private void buildStatusBar() {
    // Shows zero until the listener's first run replaces the text.
    eventCountLabel = new JLabel(" Event Count: 0");
    eventCountLabel.setBorder(BorderFactory.createLoweredBevelBorder());
    getContentPane().add(eventCountLabel, BorderLayout.SOUTH);
  }

  protected class EventDatabaseUpdateListener implements Runnable {
    /**
     * Cleared only by terminate(); once it is false, run() returns without touching the list, the
     * model or the label.
     */
    boolean active = true;

    public EventDatabaseUpdateListener() {
    }

    public void terminate() {
      active = false;
    }
    public void run() {
      if (!active) {
        return;
      }
      eventList = getEventList();
      eventTableModel.updateDisplay();
      // The count comes from the static EventDatabase.EventTableIndex, not from eventList.size().
      eventCountLabel.setText(" Event Count: " + EventDatabase.EventTableIndex);
    }
  }

  static class MouseTableListener extends MouseAdapter {
    private final EventSummaryPage summaryPage;

    MouseTableListener(EventSummaryPage page) {
      summaryPage = page;
    }

    public void mouseReleased(MouseEvent evt) {
      // The modifiers must equal BUTTON3_MASK exactly, so a right-button release with Shift or
      // Ctrl held is ignored.
      final boolean rightPressed = (evt.getModifiers() == MouseEvent.BUTTON3_MASK);
      if (rightPressed) {
        int mouseSelectedRow = summaryPage.eventTable.rowAtPoint(new Point(evt.getX(),evt.getY()));
        // rowAtPoint gives -1 outside every row, as after dragging off the table.
        if (mouseSelectedRow >= 0 && mouseSelectedRow < summaryPage.eventTable.getRowCount()) {
          // With the single-selection mode set in buildTable, adding an interval replaces the
          // current selection instead of extending it.
          summaryPage.eventTable.addRowSelectionInterval(mouseSelectedRow, mouseSelectedRow);
        }
      }
    }
  }

  /**
   * The database's events sorted on sortDescriptors[0] by insertion, as TaskManagerPage.getTaskList
   * does; events that compare equal keep their database order.
   */
  private ArrayList getEventList() {
    ArrayList newEventList = eventDatabase.getEventList();
    ArrayList list = new ArrayList();
    for (int i = 0; i < newEventList.size(); i++) {
      EventDescriptor event = (EventDescriptor)newEventList.get(i);
      int j = 0;
      // Skips every entry that the new event compares to as -1 or 0, and inserts before the first
      // entry that gives 1. If the results are -1, 0 and 1, the event goes to index 2, after its
      // equal.
      while (j < list.size() && event.compare((EventDescriptor)list.get(j), sortDescriptors[0]) < 1) {
        j++;
      }
      list.add(j, event);
    }
    return list;
  }

  public synchronized void setSortDescriptors(SortDescriptor[] newSorterDescriptors) {
    // Replaces the array, then rebuilds and redraws through the listener's run(), which does
    // nothing after terminate, and stores the new sort key.
    sortDescriptors = newSorterDescriptors;
    eventDatabaseUpdateListener.run();
    savePreferences();
  }

  static class EventTableModel extends KTableModel {
    private final EventSummaryPage summaryPage;

    public EventTableModel(EventSummaryPage page) {
      summaryPage = page;
      // Column names and sample texts are paired by index, so the two arrays must stay aligned.
      setColumns(EventDescriptor.fieldNames, EventDescriptor.maxFieldText);
    }

    public Object[] getDefaultColumns() {
      return summaryPage.defaultColumns;
    }

    /**
     * Reports the whole list as changed on each update rather than computing changes; an empty
     * list fires a delete of row 0.
     */
    public void updateDisplay() {
      if (summaryPage.eventList.size() > 0) {
        fireTableDataChanged();
      } else {
        fireTableRowsDeleted(0,0);
      }
    }

    public int getRowCount() {
      return summaryPage.eventList.size();
    }

    public Object getValueAt(int row, int column) {
      String value;
      // A row index at or past the end of eventList renders as a single space instead of throwing.
      if (row >= summaryPage.eventList.size()) {
        value = "";
      } else {
        EventDescriptor event = (EventDescriptor)summaryPage.eventList.get(row);
        // The model column indexes fieldNames, and getFieldValue reaches the same field through
        // fieldNameLookUp.
        value = event.getFieldValue(column);
        // "N/A" in any column but EventSource is blanked. A level of "n/a" therefore shows empty,
        // while the EventSource default set by nuke() still shows N/A.
        if (value.equalsIgnoreCase("N/A") && !EventDescriptor.fieldNames[column].equals("EventSource")) {
          value = "";
        }
      }
      // Every value gets one leading space, empty values included.
      return " " + value;
    }
  }
}
