/*
 * Shows the task database as a sortable Swing table with menus and a popup for suspending,
 * resuming, cancelling, deleting or rescheduling tasks. Those operations are sent as request
 * strings through the comm manager. The constructor loads column and sort preferences, builds
 * menus, table and status bar, then registers listeners and runs each once to load the first data.
 * TaskDatabaseUpdateListener.run rebuilds the sorted taskList from the database and keeps the
 * selection on the same task IDs. Selection changes and comm link updates call
 * updateTaskMenuItemsState, which enables each action by the status of the selected tasks. The
 * table model reads taskList directly, so taskList must only be replaced together with a model
 * update.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * Main window of the task manager; implements the callbacks that the schedule and sort dialogs use
 * to hand back new schedules and sort orders.
 */
public class TaskManagerPage extends KFrame
implements ScheduleTaskInterface, SortInterface
{
  KTable taskTable;
  /**
   * Reads rows from taskList through its page reference, so it always shows whatever list was last
   * assigned here.
   */
  TaskManagerTableModel taskTableModel;
  TaskDatabaseUpdateListener taskDatabaseUpdateListener;
  CommLinkUpdateListener commLinkUpdateListener;
  CommManager commManager;
  TaskDatabase taskDatabase;
  JPopupMenu taskPopupMenu;
  AbstractAction informationAction;
  AbstractAction modifyAction, suspendAction, resumeAction, cancelAction, deleteAction;
  JCheckBoxMenuItem gridLinesItem;
  JLabel taskCountLabel;
  /**
   * Current sorted list of task descriptors; row N of the table is element N here, so selected row
   * indexes index this list directly.
   */
  ArrayList taskList;
  AbstractMessageHandler messageHandler;
  /**
   * Column identifiers parsed from the saved "Table Columns" preference; handed to the table model
   * through getDefaultColumns.
   */
  Object[] defaultColumns;
  /**
   * Number of requests sent whose reply has not yet cleared the wait cursor; the cursor changes
   * only when this moves between 0 and 1.
   */
  int waitCount;

  // Sorting stuff
  ArrayList sortedList;
  /**
   * Holds one descriptor; only index 0 is used for sorting, saving and header-click toggling.
   */
  SortDescriptor sortDescriptors[];

  //
  //===========================================================================
  //

  public TaskManagerPage(DatabaseManager databaseManager, String title)
  {
    // Save globals
    beginFrameInit(databaseManager, title);
    // Order matters below: preferences are read before the table exists, saveProperties needs
    // taskTable, and the listeners' run methods need taskTable, taskTableModel and taskCountLabel,
    // so both are registered only after every build step.
    this.taskDatabase = databaseManager.taskDatabase;
    this.commManager = databaseManager.commManager;

    // Set up the empty task lists
    taskList = new ArrayList();
    sortedList = new ArrayList();

    // Set up sorting information
    sortDescriptors = new SortDescriptor[1];

    // Initialize instance variables
    waitCount = 0;

    // Load and put up the page
    loadProperties();
    buildMenus();
    buildTable();
    buildStatusBar();

    // Register for task database updates, then catch up with whatever has
    // happened so far with the task database
    taskDatabaseUpdateListener = new TaskDatabaseUpdateListener();
    // Running the listener by hand after registering loads the tasks already in the database,
    // which no update event would deliver.
    taskDatabase.addUpdateListener(taskDatabaseUpdateListener);
    taskDatabaseUpdateListener.run();

    // Get an update of the comm link
    commLinkUpdateListener = new CommLinkUpdateListener();
    commManager.addUpdateListener(commLinkUpdateListener);
    commLinkUpdateListener.run();

    // Update the state of the task menu items and save everything
    updateTaskMenuItemsState();
    // Writes back the loaded or defaulted column list and sort order, so the stored preferences
    // always hold valid values after the page opens.
    saveProperties();

    // Complete initialization by putting up the frame
    completeFrameInit();
  }

  //
  //===========================================================================
  //

  private void saveProperties()
  {
    // Joins the current visual column order into a comma list with trimmed identifiers, e.g.
    // columns " Task" and "Status " become "Task,Status".
    String columns = "";
    TableColumnModel tableColumnModel = taskTable.getColumnModel();

    for(int i = 0; i < tableColumnModel.getColumnCount(); i++)
    {
	    if(i != (tableColumnModel.getColumnCount() - 1))
      { columns += ((String)tableColumnModel.getColumn(i).getIdentifier()).trim() + ","; }
      else
      { columns += ((String)tableColumnModel.getColumn(i).getIdentifier()).trim(); }
    }


    preferences.put("Table Columns", columns);

    // Only the first sort descriptor is written; the direction is stored as "Ascending" when it is
    // 1 and "Descending" otherwise.
    for(int i = 0; i < 1; i++)
    {
      preferences.put("Table Sort Field" + i, TaskDescriptor.fieldNames[sortDescriptors[i].field]);
      preferences.put("Table Sort Direction" + i, sortDescriptors[i].direction == 1 ? "Ascending" : "Descending");
    }
  }

  //
  //===========================================================================
  //

  private void loadProperties()
  {

    // Parses the comma list and keeps only names that match a TaskDescriptor field name after
    // trimming, e.g. "Task,Bogus,Status" yields Task and Status. When none match, the loop writes
    // a fallback list and parses again.
    ArrayList fieldList = new ArrayList();

    // If there are zero valid columns then use the default columns
    while(true)
    {
	    String columns = preferences.get("Table Columns", "Task,Operation,Parameters,Status,Priority,Progress,Start Time,End Time,Remaining");

	    int startIndex = 0;
	    int endIndex = 0;

	    do
	    {
	      // Splits on commas by hand; a missing comma means the last name runs to the end of the
	      // string.
	      endIndex = columns.indexOf(",", startIndex);

	      if(endIndex == -1) endIndex = columns.length();

	      String columnName = columns.substring(startIndex, endIndex);

	      for(int i = 0; i < TaskDescriptor.fieldNames.length; i++)
	      {
	        if(TaskDescriptor.fieldNames[i].trim().equals(columnName.trim()))
	        {
	          fieldList.add(columnName);
	        }
        }

	      // Moving past the comma ends the loop once the last name has been consumed, since
	      // startIndex then reaches or passes the length.
	      startIndex = endIndex+1;
	    } while(startIndex < columns.length());

	    if(fieldList.size() > 0)
	    {
	      // Copied into a plain array because the table model hands out defaultColumns as
	      // Object[].
	      defaultColumns = new Object[fieldList.size()];

	      for(int i = 0; i < fieldList.size(); i++) { defaultColumns[i] = fieldList.get(i); }

	      break;
	    }
	    else
	    {
        // No valid columns chosen... replace with defaults
        preferences.put("Table Columns", "Task ID,Operation,Parameters,State,Start Time,End Time");
      }
	  }

	  // Load sorting information
	  String defaultSortFields[] = { "End Time" };
	  String defaultSortDirections[] = { "Descending" };

	  // Loop through all the sort descriptors and load them, falling back to defaults
	  for(int i = 0; i < sortDescriptors.length; i++)
	  {
      preferences.put("Table Columns", "Task ID,Operation,Parameters,State,Start Time,End Time");

	    // The sort field name must equal a field name exactly, without trimming; if none matches,
	    // this descriptor stays null.
	    String sortField = preferences.get("Table Sort Field" + i, defaultSortFields[i]);
	    String sortDirection = preferences.get("Table Sort Direction" + i, defaultSortDirections[i]);

	    for(int j = 0; j < TaskDescriptor.fieldNames.length; j++)
	    {
	      if(TaskDescriptor.fieldNames[j].equals(sortField))
	      {
		      // Direction 1 means "Ascending"; any other stored text gives 0.
		      sortDescriptors[i] = new SortDescriptor(j, sortDirection.equals("Ascending") ? 1 : 0 );
		      break;
	      }
	    }
	  }
  }

  //
  //===========================================================================
  //

  private void buildMenus()
  {
    // Open, Save and Print are created disabled and have no listeners; Exit routes through
    // closeFrame so that the listeners get unregistered.
    JMenuItem openItem = new JMenuItem("Open...", KeyEvent.VK_O);
    JMenuItem saveItem = new JMenuItem("Save...", KeyEvent.VK_S);
    JMenuItem printItem = new JMenuItem("Print...", KeyEvent.VK_P);
    JMenuItem exitItem = new JMenuItem("Exit", KeyEvent.VK_X);

    openItem.setEnabled(false);
    saveItem.setEnabled(false);
    printItem.setEnabled(false);

    exitItem.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          closeFrame();
        }
      }
    );

    JMenu fileMenu = new JMenu("File");
    fileMenu.setMnemonic(KeyEvent.VK_F);
    fileMenu.add(openItem);
    fileMenu.add(saveItem);
    fileMenu.add(printItem);
    fileMenu.addSeparator();
    fileMenu.add(exitItem);

    JMenuItem sortingItem = new JMenuItem("Sorting...", KeyEvent.VK_S);
    JMenuItem fieldsItem = new JMenuItem("Fields...", KeyEvent.VK_F);
    gridLinesItem = new JCheckBoxMenuItem("Grid Lines", true);

    fieldsItem.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // FieldsBox gets the table and model so it can change the visible columns; column adds
          // and moves then save the preferences through the column model listener.
          new FieldsBox(TaskManagerPage.this, taskTable, taskTableModel);
        }
      }
    );

    sortingItem.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          new SortBox(TaskManagerPage.this, TaskDescriptor.fieldNames, sortDescriptors);
          // Rebuilds the task list right after the sort box is created so the rows are ordered by
          // the current sortDescriptors.
          TaskManagerPage.this.taskDatabaseUpdateListener.run();
        }
      }
    );

    gridLinesItem.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The grid check box starts checked, matching a table that shows grid lines at first.
          taskTable.setShowGrid(gridLinesItem.getState());
        }
      });

    JMenu optionsMenu = new JMenu("Options");
    optionsMenu.setMnemonic(KeyEvent.VK_O);
    optionsMenu.add(sortingItem);
    optionsMenu.add(fieldsItem);
    optionsMenu.add(gridLinesItem);

    // Each action is shared by a menu bar item and a popup item, so enabling or disabling the
    // action updates both at once.
    modifyAction = new AbstractAction("Modify...")
    {

        public void actionPerformed(ActionEvent e)
        {
          // Relies on a selected row, which updateTaskMenuItemsState ensures by disabling Modify
          // when nothing is selected.
          TaskDescriptor currentTask = getSelectedTask();

          // Two operations get their own scheduling pages; every other task is edited through the
          // generic ModifyTaskBox.
          if(currentTask.operation.equals("Restore Redundancy"))
          {
            new RestoreRedundancySchedulePage(TaskManagerPage.this, false);
          }

          else if(currentTask.operation.equals("Backup System Configuration"))
          {
            new ScheduleBackupPage(TaskManagerPage.this);
          }

          else
          {
            new ModifyTaskBox(databaseManager, "Modify Task", currentTask);
          }

        }

    };
    // The suspend, resume, cancel and delete actions all apply to every selected row through
    // performOperationOnSelectedTask, with the operation name used as the request type.
    suspendAction = new AbstractAction("Suspend...")
    {

        public void actionPerformed(ActionEvent e)
        {
          performOperationOnSelectedTask("SuspendTask");
        }

    };
    resumeAction = new AbstractAction("Resume...")
    {

        public void actionPerformed(ActionEvent e)
        {
          performOperationOnSelectedTask("ResumeTask");
        }

    };
    cancelAction = new AbstractAction("Cancel...")
    {

        public void actionPerformed(ActionEvent e)
        {
          performOperationOnSelectedTask("CancelTask");
        }

    };
    deleteAction = new AbstractAction("Delete...")
    {

        public void actionPerformed(ActionEvent e)
        {
          performOperationOnSelectedTask("DeleteTask");
        }

    };

    // Create the menu items from the actions
    JMenuItem modifyItem = new JMenuItem(modifyAction);
    JMenuItem suspendItem = new JMenuItem(suspendAction);
    JMenuItem resumeItem = new JMenuItem(resumeAction);
    JMenuItem cancelItem = new JMenuItem(cancelAction);
    JMenuItem deleteItem = new JMenuItem(deleteAction);

    // Specify the mnemoinic letters (these only show up for the menu bar)
    modifyItem.setMnemonic(KeyEvent.VK_M);
    suspendItem.setMnemonic(KeyEvent.VK_S);
    resumeItem.setMnemonic(KeyEvent.VK_R);
    cancelItem.setMnemonic(KeyEvent.VK_C);
    deleteItem.setMnemonic(KeyEvent.VK_D);

    // Create for the menu bar
    JMenu taskMenu = new JMenu("Task");
    taskMenu.setMnemonic(KeyEvent.VK_T);
    taskMenu.add(modifyItem);
    taskMenu.addSeparator();
    taskMenu.add(suspendItem);
    taskMenu.add(resumeItem);
    taskMenu.add(cancelItem);
    taskMenu.addSeparator();
    taskMenu.add(deleteItem);

    // Create for the right-mouse popup menu (same as for menu bar)
    JMenuItem modifyPopupItem = new JMenuItem(modifyAction);
    // Swing components can only sit in one container, so the popup needs its own items built on
    // the same actions.
    JMenuItem suspendPopupItem = new JMenuItem(suspendAction);
    JMenuItem resumePopupItem = new JMenuItem(resumeAction);
    JMenuItem cancelPopupItem = new JMenuItem(cancelAction);
    JMenuItem deletePopupItem = new JMenuItem(deleteAction);

    taskPopupMenu = new JPopupMenu();
    taskPopupMenu.add(modifyPopupItem);
    taskPopupMenu.addSeparator();
    taskPopupMenu.add(suspendPopupItem);
    taskPopupMenu.add(resumePopupItem);
    taskPopupMenu.add(cancelPopupItem);
    taskPopupMenu.addSeparator();
    taskPopupMenu.add(deletePopupItem);

    // Add items to the menu bar
    JMenuBar menubar = new JMenuBar();
    menubar.add(fileMenu);
    menubar.add(optionsMenu);
    menubar.add(taskMenu);

    setJMenuBar(menubar);
  }

  /**
   * Only key releases are handled. Enter is consumed; the Delete, Up and Down branches do nothing.
   */
  class TableKeyListener implements KeyListener
  {

    public TableKeyListener()
    {
    }

    public void keyTyped(KeyEvent e)
    {
    }

    public void keyPressed(KeyEvent e)
    {
    }

    public void keyReleased(KeyEvent e)
    {
      int keyCode = e.getKeyCode();
      // Keys are matched by their display text from KeyEvent.getKeyText rather than by key code
      // constants.
      String keyString = KeyEvent.getKeyText(keyCode);

      if(keyString.equalsIgnoreCase("Delete"))
      {

      }

      else if(keyString.equalsIgnoreCase("Enter"))
      {
        e.consume();
      }

      else if(keyString.equalsIgnoreCase("Up"))
      {

      }

      else if(keyString.equalsIgnoreCase("Down"))
      {

      }

    }

  }

  //
  //===========================================================================
  //

  public TaskDescriptor getSelectedTask()
  { return (TaskDescriptor)taskList.get(taskTable.getSelectedRow()); }

  //
  //===========================================================================
  //

  public int getSelectedRow()
  { return taskTable.getSelectedRow(); }

  //
  //===========================================================================
  //

  public int getRowCount()
  { return taskTable.getRowCount(); }

  //
  //===========================================================================
  //

  public boolean moveSelectedRowDown()
  { return taskTable.moveSelectedRowDown(); }

  //
  //===========================================================================
  //

  public boolean moveSelectedRowUp()
  { return taskTable.moveSelectedRowUp(); }

  /**
   * Adding or moving a column saves the column order right away; removal and margin or selection
   * changes save nothing.
   */
  class TaskTableColumnModelListener implements TableColumnModelListener
  {
    public void columnAdded(TableColumnModelEvent e)
    { saveProperties(); }

    public void columnMoved(TableColumnModelEvent e)
    { saveProperties(); }

    public void columnRemoved(TableColumnModelEvent e)
    { }

    public void columnMarginChanged(ChangeEvent e)
    { }

    public void columnSelectionChanged(ListSelectionEvent e)
    { }
  }

  /**
   * Installs the descriptors handed back by the sort dialog or a header click, re-sorts and
   * redisplays the tasks, then persists the new order.
   */
  public synchronized void setSortDescriptors(SortDescriptor[] newSorterDescriptors)
  {
    sortDescriptors = newSorterDescriptors;
    taskDatabaseUpdateListener.run();
    saveProperties();
  }

  /**
   * Insertion sort on a fresh list. Each task goes before the first already placed item it
   * compares at 1 or more against, else at the end. If compare returns 1 for B against A, A then B
   * become B, A.
   */
  public synchronized ArrayList getTaskList() {
      ArrayList newTaskList = taskDatabase.getTaskList();
      ArrayList sortedList = new ArrayList();
      for (int i = 0; i < newTaskList.size(); i++) {
          TaskDescriptor task = (TaskDescriptor) newTaskList.get(i);
          int j = 0;
          while (true) {
              if (j < sortedList.size()) {
                  TaskDescriptor sortedListItem = (TaskDescriptor) sortedList.get(j);
                  
                  // Only sortDescriptors[0] decides the order; other entries are ignored.
                  int comparision = task.compare(sortedListItem, sortDescriptors[0]);
                  if (comparision >= 1) {
                      // Found sorted location
                      break;
                  }
              } else {
                  // Reached the end of the sorted list without a larger-ranked item, so the task
                  // is appended.
                  break;
              }
              j++;
          }
          sortedList.add(j, task);
      }
      // A new list is returned on each call, so the caller can still read the old taskList while
      // remapping the selection.
      return sortedList;
  }
  
  //
  //===========================================================================
  //

  private void buildTable()
  {
    // Set up the table model and table and update the status bar
    taskTableModel = new TaskManagerTableModel(this);

    // Set up the table and columns
    taskTable = new KTable(taskTableModel, 24);
    // The mouse listener takes the page explicitly because it is a static nested class.
    taskTable.addMouseListener(new MouseTableListener(this));
    taskTable.addListSelectionListener(new TableSelectionListener());
    taskTable.getColumnModel().addColumnModelListener(new TaskTableColumnModelListener());

    // taskList is still empty when the constructor calls this, so no initial selection is made
    // here.
    if(taskList.size() > 0) taskTable.changeSelection(0, 0, false, false);

    // Now create a scroll pane in which the table can live
    JScrollPane scrollPane = new JScrollPane(taskTable);
    // Makes the viewport area below the last row match the table's background color.
    scrollPane.getViewport().setBackground(taskTable.getBackground());

    taskTable.setColumnSelectionAllowed(false);

    MouseAdapter listMouseListener = new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        if(e.getClickCount() == 1)
        {
          // This listener is attached only to the table header, so the event's component can be
          // cast to JTableHeader.
          TableColumnModel columnModel = ((JTableHeader) e.getComponent()).getColumnModel();
          int columnIndex = columnModel.getColumnIndexAtX(e.getX());
          // A click outside any column yields -1 and is ignored.
          if(columnIndex == -1) return;

          // Sort on the field of the clicked column, reversing the direction
          // when it already is the sort field
          String fieldName = ((String)columnModel.getColumn(columnIndex).getIdentifier()).trim();
          for(int field = 0; field < TaskDescriptor.fieldNames.length; field++)
          {
            if(TaskDescriptor.fieldNames[field].trim().equals(fieldName))
            {
              // Clicking the current sort column while it is ascending (direction 1) switches to
              // 0; any other click sorts ascending. E.g. sorted on End Time ascending, clicking
              // End Time gives direction 0, clicking Status gives Status with 1.
              int direction = (sortDescriptors[0] != null && sortDescriptors[0].field == field && sortDescriptors[0].direction == 1) ? 0 : 1;
              // Goes through setSortDescriptors so the list is re-sorted and the new order is
              // saved in one step.
              setSortDescriptors(new SortDescriptor[] { new SortDescriptor(field, direction) });
              break;
            }
          }
        }
      }
    };

    JTableHeader th = taskTable.getTableHeader();
    th.addMouseListener(listMouseListener);

    // Finally add the scroll pane to the content pane
    getContentPane().add(scrollPane, BorderLayout.CENTER);

    taskTable.addKeyListener(new TableKeyListener());

  }

  //
  //===========================================================================
  //

  private void buildStatusBar()
  {
    // Add the status bar to the bottom of the content pane
    taskCountLabel = new JLabel(" Task Count: 0");
    // The label starts at zero and is rewritten on every task list rebuild.
    taskCountLabel.setBorder(BorderFactory.createLoweredBevelBorder());
    getContentPane().add(taskCountLabel, BorderLayout.SOUTH);
  }

  //
  //===========================================================================
  //

  final synchronized void performOperationOnSelectedTask(String operation)
  {
    // Works on the selected row indexes, read through taskList, so the table and taskList must not
    // be out of step while this runs.
    long minSequenceNumber = 0;

    // Get all of the selected rows (tasks)
    int selectedRowArray[] = taskTable.getSelectedRows();

    // If the operation is a delete operation, get the earliest sequence number
    // The sequence number is used to determine if a task can be deleted
    if(operation.equals("DeleteTask")) minSequenceNumber = databaseManager.taskDatabase.getMinTaskNumber();

    // Apply the operation to each of the tasks... let the controller figure out
    // if the state should be modified... if the operation is a delete operation
    // then only send the request if the operation should be performed, but
    // delete all other tasks
    for (int i = 0; i < selectedRowArray.length; i++)
    {
      TaskDescriptor currentTask = (TaskDescriptor)taskList.get(selectedRowArray[i]);

      if(operation.equals("DeleteTask"))
      {
        // A valid task gets a DeleteTask request and also has its local database entry removed at
        // once, without waiting for the reply.
        if(currentTask.valid)
        {
          sendRequest(operation, currentTask);

          // Forcefully delete the database entry for this task
          databaseManager.taskDatabase.deleteTask(Long.toString(currentTask.task));
        }

        else if(currentTask.done && (!currentTask.valid || (currentTask.task < minSequenceNumber)))
        {
          databaseManager.taskDatabase.deleteTask(Long.toString(currentTask.task));
        }

        else
        {
          // A task that is neither valid nor done gets a request only, and the database entry
          // stays until an update removes it.
          sendRequest(operation, currentTask);
        }
      }

      else
      {
        sendRequest(operation, currentTask);
      }
    }

  }

  //
  //===========================================================================
  //

  private void sendRequest(String operation, TaskDescriptor currentTask)
  { sendRequest(operation, currentTask, ""); }

  /**
   * Wraps the operation and task number in an si:Request string; parameters, already formatted as
   * elements, are appended as-is after si:Task. Each call raises the wait count once, and the
   * reply handler lowers it.
   */
  private void sendRequest(String operation, TaskDescriptor currentTask, String parameters)
  {
    // E.g. operation "SuspendTask" on task 42 with no parameters gives
    // "<si:Request><si:Type>SuspendTask</si:Type><si:Task>42</si:Task></si:Request>".
    String requestString = "<si:Request><si:Type>"+operation+"</si:Type>"+"<si:Task>"+currentTask.task+"</si:Task>"+parameters+"</si:Request>";

    AbstractMessageHandler responseMessageHandler = new AbstractMessageHandler()
    {
      // Here we turn off the wait cursor and put up a pop-up
      // telling the user if the operation failed.
      public void handleMessage(Message message)
      {
        // The cursor is cleared for every reply, fault or not, so each sent request lowers the
        // wait count once when its reply arrives.
        clearCursorWait();
        XmlData xml = new XmlData(message.response);
        // Only the first element of the reply is checked; a Fault there shows its reason in an
        // error box, and anything else counts as success.
        if (xml.getNextElement() && xml.element.equals("Fault")) {
            FaultDescriptor faultDescriptor = new FaultDescriptor(xml.elementValue);
            new ErrorMessageBox(TaskManagerPage.this, "The Requested Operation Failed: "+faultDescriptor.reason, "Task Manager Error");
        }
      }
    };

    // Turn on the wait cursor to indicate operation in progress
    setCursorWait();

    // Send the request and if the operation fails, tell the user
    commManager.sendMessage("Execute", requestString, responseMessageHandler);
  }

  //
  //===========================================================================
  //

  private synchronized void setCursorWait()
  {
    // the cursor is changed on the event thread: the reply's clearCursorWait runs on the comm thread
    if(waitCount++ == 0)
    {
      // With two requests pending, the count goes 0 to 1 (wait cursor), then 1 to 2 (no change).
      SwingUtilities.invokeLater(() -> setCursor(new Cursor(Cursor.WAIT_CURSOR)));
    }
  }

  //
  //===========================================================================
  //

  private synchronized void clearCursorWait()
  {
    // Continuing that example, the first reply takes the count to 1 and the cursor stays busy; the
    // second takes it to 0 and restores the default cursor.
    if(--waitCount == 0)
    {
      SwingUtilities.invokeLater(() -> setCursor(new Cursor(Cursor.DEFAULT_CURSOR)));
    }
  }

  //
  //===========================================================================
  //

  // Compares the new schedule with the selected task and sends what changed.
  public synchronized void updateTaskSchedule(TaskSchedule taskSchedule)
  {
    // Get the selected task descriptor (task record from database)
    TaskDescriptor previousTaskSchedule = (TaskDescriptor)taskList.get(taskTable.getSelectedRow());

    // Initialize state change flags
    boolean priorityChanged = false;
    // The stored priority is text and is parsed with Integer.parseInt, which throws
    // NumberFormatException if it is not a whole number.
    boolean startTimeChanged = false;
    boolean intervalChanged = false;

    // Check the priority
    if(taskSchedule.priority != Integer.parseInt(previousTaskSchedule.priority))
    {
      priorityChanged = true;
    }

    // Check the start time
    if(taskSchedule.editStartTime)
    {
      // Start immediately always counts as a change; otherwise the new start time's string form is
      // compared with the stored text.
      if(taskSchedule.startImmediately || !taskSchedule.startTime.toString().equals(previousTaskSchedule.startTime))
      {
        startTimeChanged = true;
      }
    }

    // Check the repeat interval
    if(taskSchedule.editRepeatInterval)
    {
      if(!taskSchedule.repeatInterval.equals(previousTaskSchedule.interval))
      {
        intervalChanged = true;
      }
    }

    // Priority goes in its own PrioritizeTask request; start time and interval share one
    // ScheduleTask request holding only the changed elements. E.g. a new interval alone sends
    // ScheduleTask with just si:Interval.
    if(priorityChanged) sendRequest("PrioritizeTask", previousTaskSchedule, "<si:Priority>"+taskSchedule.priority+"</si:Priority>");
    if(startTimeChanged || intervalChanged) sendRequest("ScheduleTask", previousTaskSchedule,
      (startTimeChanged ? "<si:StartTime>"+taskSchedule.startTime+"</si:StartTime>" : "")+
      (intervalChanged ? "<si:Interval>"+taskSchedule.repeatInterval+"</si:Interval>" : ""));
  }

  //
  //===========================================================================
  //

  protected void closeFrame()
  {
    // Deactivating the listener first makes any run already on its way return at once instead of
    // touching the closing frame.
    taskDatabaseUpdateListener.terminate();
    taskDatabase.removeUpdateListener(taskDatabaseUpdateListener);
    commManager.removeUpdateListener(commLinkUpdateListener);
    completeFrameClosure();
  }

  //
  //===========================================================================
  //

  private void updateTaskMenuItemsState()
  {
    // Bit flags for the multi-selection case; each stands for one action that may stay enabled.
    final int SUSPEND = 1;
    final int RESUME = 2;
    final int CANCEL = 4;
    final int DELETE = 8;

    int selectedRowArray[] = taskTable.getSelectedRows();

    // If there are no selected items... turn off all the task actions
    if(selectedRowArray.length == 0)
    {
	    // With nothing selected every action is disabled, which also keeps getSelectedTask from
	    // being reached through Modify.
	    modifyAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      cancelAction.setEnabled(false);
      deleteAction.setEnabled(false);
    }

    // If there is one selected task
    else if(selectedRowArray.length == 1)
    {
	    // A single selection sets each action directly from the task's status, checked in the
	    // order Pending, Active, Suspended, Blocked, then the done flag.
	    TaskDescriptor currentTask = (TaskDescriptor)taskList.get(selectedRowArray[0]);

      // Turn on/off the menu items based on the state of the selected item
      if(currentTask.status.equalsIgnoreCase("Pending"))
      {
	      modifyAction.setEnabled(true);
        suspendAction.setEnabled(true);
        resumeAction.setEnabled(false);
        cancelAction.setEnabled(true);
        deleteAction.setEnabled(false);
      }
      else if(currentTask.status.equalsIgnoreCase("Active"))
      {
	      modifyAction.setEnabled(true);
        resumeAction.setEnabled(false);
        deleteAction.setEnabled(false);
        // An active Format Device task cannot be suspended or cancelled from here.
        if (currentTask.operation.equals("Format Device")) {
            suspendAction.setEnabled(false);
            cancelAction.setEnabled(false);
        } else {
            suspendAction.setEnabled(true);
            cancelAction.setEnabled(true);
        }
      }
      else if(currentTask.status.equalsIgnoreCase("Suspended"))
      {
	      modifyAction.setEnabled(true);
        suspendAction.setEnabled(false);
        resumeAction.setEnabled(true);
        cancelAction.setEnabled(true);
        deleteAction.setEnabled(false);
      }
      else if(currentTask.status.equalsIgnoreCase("Blocked"))
      {
	      modifyAction.setEnabled(true);
        suspendAction.setEnabled(false);
        resumeAction.setEnabled(false);
        cancelAction.setEnabled(true);
        deleteAction.setEnabled(false);
      }
      else if(currentTask.done)
      {
	      // Only tasks whose status matches none of the four names reach the done check; a done
	      // task can only be deleted.
	      modifyAction.setEnabled(false);
        suspendAction.setEnabled(false);
        resumeAction.setEnabled(false);
        cancelAction.setEnabled(false);
        deleteAction.setEnabled(true);
      }
      else
      {
	      // A task that is neither in a known status nor done gets every action disabled.
	      modifyAction.setEnabled(false);
        suspendAction.setEnabled(false);
        resumeAction.setEnabled(false);
        cancelAction.setEnabled(false);
        deleteAction.setEnabled(false);
      }

      // Restore Redundancy never offers Cancel, whatever its status.
      if(currentTask.operation.equals("Restore Redundancy"))
      {
        cancelAction.setEnabled(false);
      }
    }

    // This for multiple selected items (loop through the list
    // and and check the state of each task
    else
    {
	    // Modify works on one task only, so it is always disabled for several selected rows.
	    modifyAction.setEnabled(false);
      // Starts with all four bits set (15); each selected task can only clear bits. E.g. one
      // Pending plus one Suspended: Pending clears RESUME and DELETE leaving 5, Suspended clears
      // SUSPEND and DELETE leaving 4, so only Cancel stays enabled.
      int stateBitmap = SUSPEND | RESUME | CANCEL | DELETE;

      for (int i=0; i < selectedRowArray.length; i++)
      {
        // Selected indexes past the end of taskList are skipped instead of read.
        if(selectedRowArray[i] < taskList.size())
        {
          TaskDescriptor currentTask = (TaskDescriptor)taskList.get(selectedRowArray[i]);

          // Turn on and off various flags based on the desired combined state
          // of all of the selected tasks
          if(currentTask.operation.equals("Format Device"))
          {
            // The operation checks come before the status checks, and both apply; a Format Device
            // task that is Suspended clears SUSPEND, RESUME, CANCEL and DELETE.
            stateBitmap &= ~(SUSPEND | RESUME | CANCEL);
          }

          else if(currentTask.operation.equals("Restore Redundancy"))
          {
            stateBitmap &= ~(CANCEL);
          }

          // Unlike the single-selection branch, Pending and Active are treated alike here.
          if(currentTask.status.equalsIgnoreCase("Pending") || currentTask.status.equalsIgnoreCase("Active"))
          {
            stateBitmap &= ~(RESUME | DELETE);
          }
          else if(currentTask.status.equalsIgnoreCase("Suspended"))
          {
            stateBitmap &= ~(SUSPEND | DELETE);
          }
          else if(currentTask.status.equalsIgnoreCase("Blocked"))
          {
            stateBitmap &= ~(SUSPEND | RESUME | DELETE);
          }
          else if(currentTask.done)
          {
            // A done task keeps only DELETE; a task matching no status and not done clears no
            // bits.
            stateBitmap &= ~(SUSPEND | RESUME | CANCEL);
          }
        }
      }

      // Use the bitmap to determine which menu items should be grayed out and which should not
      if((stateBitmap & SUSPEND) != 0) suspendAction.setEnabled(true);
      else suspendAction.setEnabled(false);
      // Each action is enabled only if its bit survived every selected task.
      if((stateBitmap & RESUME) != 0) resumeAction.setEnabled(true);
      else resumeAction.setEnabled(false);
      if((stateBitmap & CANCEL) != 0) cancelAction.setEnabled(true);
      else cancelAction.setEnabled(false);
      if((stateBitmap & DELETE) != 0) deleteAction.setEnabled(true);
      else deleteAction.setEnabled(false);
    }
  }

  /**
   * Opens the task popup on a right-button release over a row.
   */
  static class MouseTableListener extends MouseAdapter {

      private final TaskManagerPage page;

      MouseTableListener(TaskManagerPage page) {
          this.page = page;
      }

    public void mousePressed(MouseEvent evt)
    {
    }

    public void mouseReleased(MouseEvent evt)
    {
      // This equals the right-button mask only with no modifier keys held, so only a plain
      // right-button release opens the popup.
      if(evt.getModifiers() == InputEvent.BUTTON3_MASK)
      {
        // rowAtPoint returns -1 outside any row, which the range check below rejects.
        int mouseSelectedRow = page.taskTable.rowAtPoint(new Point(evt.getX(), evt.getY()));
        if(mouseSelectedRow >= 0 && mouseSelectedRow < page.taskTable.getRowCount())
        {
          // The clicked row is added to the existing selection rather than replacing it, so the
          // popup's actions also apply to rows selected before.
          page.taskTable.addRowSelectionInterval(mouseSelectedRow, mouseSelectedRow);
          Utility.displayPopupMenu(page, page.taskPopupMenu, evt);
        }
      }
    }

    public void mouseClicked(MouseEvent e)
    {
    }

  };

  //
  //===========================================================================
  //

  protected class TableSelectionListener implements ListSelectionListener
  {
    public TableSelectionListener()
    { }

    /**
     * Each selection change re-derives which task actions are enabled.
     */
    public void valueChanged(ListSelectionEvent e)
    { updateTaskMenuItemsState(); }
  }

  //
  //===========================================================================
  //

  protected class CommLinkUpdateListener implements Runnable
  {
    /**
     * A comm link update only refreshes the enabled state of the task actions.
     */
    public void run()
    { updateTaskMenuItemsState(); }
  }

  //
  //===========================================================================
  //

  protected class TaskDatabaseUpdateListener implements Runnable
  {
    /**
     * Cleared by closeFrame so that runs after closing do nothing.
     */
    boolean active = true;

    public TaskDatabaseUpdateListener()
    { }

    public void terminate()
    { active = false; }

    /**
     * Runs from the constructor, after sort changes and on each task database update. It builds
     * the sorted list, moves the old selection onto the same task numbers, swaps in the list and
     * updates the count.
     */
    public void run()
    {
      if(!active) return;

      // Get the new task list
      ArrayList newTaskList = getTaskList();

      int newSelectedRowArray[] = null;

      // When nothing is selected the remapping is skipped and the new list is simply installed.
      if(taskTable.getSelectedRow() != -1)
      {
        // Get the selected row here
        int oldSelectedRowArray[] = taskTable.getSelectedRows();
        // One slot per old selected row, holding its new index or -1.
        newSelectedRowArray = new int[oldSelectedRowArray.length];

        // Get the selected row for each entry
        for (int i = 0; i < oldSelectedRowArray.length; i++)
        {

          // For display purposes, hold on to the index of the task that should be selected
          TaskDescriptor oldTask = (TaskDescriptor)taskList.get(oldSelectedRowArray[i]);
          boolean found = false;
          int newIndex = 0;

          // Search ther tasks list for where the old task should be
          for(newIndex = 0; newIndex < newTaskList.size(); newIndex++)
          {
            TaskDescriptor newTask = (TaskDescriptor)newTaskList.get(newIndex);
            // Tasks are matched by task number, not by object, since the new list holds fresh
            // entries. E.g. task 42 on old row 3 that sorts first now gets row 0.
            if(newTask.task == oldTask.task)
            {
              found = true;
              break;
            }
          }

          // If the old task was found, keep the new index
          if(found)
          {
            newSelectedRowArray[i] = newIndex;
          }

          // If the old task was not found, there is no selection to keep
          else
          {
            // A task no longer in the new list leaves a -1, which is skipped when rows are
            // selected again.
            newSelectedRowArray[i] = -1;
          }

        }

        // Put the new list into effect
        taskList = newTaskList;

        // Now select each row in the list of selected row indexes
        taskTable.clearSelection();
        // The selection is cleared before the display update so that old row indexes are not
        // carried over to the new list.
        taskTableModel.updateDisplay();

        for (int i = 0; i < newSelectedRowArray.length; i++)
        {
          int currentSelectedRow = newSelectedRowArray[i];
          // Rows are re-added one at a time, keeping a selection with gaps.
          if (currentSelectedRow != -1) {
            taskTable.addRowSelectionInterval(currentSelectedRow, currentSelectedRow);
          }
        }
      }

      else
      {
        // Put the new list into effect
        taskList = newTaskList;
        // Both branches install the new list before the model is told, because the model reads
        // taskList on each call.
        taskTableModel.updateDisplay();
      }

      // Update the count
      taskCountLabel.setText(" Task Count: " + taskList.size());
    }
  }

  //
  //===========================================================================
  //

  static class TaskManagerTableModel extends KTableModel
  {

      /**
       * The model holds no rows of its own; every row count and cell is read through this page's
       * taskList.
       */
      private final TaskManagerPage page;

      public TaskManagerTableModel(TaskManagerPage page)
      {
        this.page = page;
        // Every TaskDescriptor field is registered as a possible column with its maximum content
        // width; defaultColumns picks which are shown.
        setColumns(TaskDescriptor.fieldNames, TaskDescriptor.fieldContentsMaxWidth);
      }

      /**
       * Returns the page's parsed column preference, so loadProperties must run before this is
       * called.
       */
      public Object[] getDefaultColumns()
      { return page.defaultColumns; }

      public void updateDisplay() {
          // Reports the whole current list as inserted rows, from 0 to size-1, whenever the list
          // is replaced.
          if (page.taskList.size() > 0) {
              fireTableRowsInserted(0, page.taskList.size()-1);
          } else {
              // An empty list is reported as row 0 being deleted.
              fireTableRowsDeleted(0, 0);
          }
      }

      /**
       * Follows the current taskList size, so it changes as soon as the page assigns a new list.
       */
      public int getRowCount()
      { return page.taskList.size(); }

      public Object getValueAt(int row, int column)
      {
        String value;

        // Rows past the end of the list show as a blank cell instead of failing.
        if(row >= page.taskList.size()) value = "";
        else
        {
          TaskDescriptor currentTask = (TaskDescriptor)page.taskList.get(row);
          value = currentTask.getFieldValue(column);
          // "N/A" in any letter case is shown as a blank cell.
          if(value.equalsIgnoreCase("N/A")) value = "";
        }

        // Every cell gets a leading space, e.g. "Active" shows as " Active" and a blanked "N/A" as
        // " ".
        return " " + value;
      }
  }

}
