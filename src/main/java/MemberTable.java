/*
 * Shows, in a scrollable table, the members of each RAID group that the raid group database
 * returns for the given statuses, cloned and sorted by three keys. loadPreferences must run before
 * buildTable, because the model's getDefaultColumns returns defaultColumns and getMemberList reads
 * sortDescriptors. savePreferences runs after buildTable because it reads the table's column
 * model. Columns and sort keys come from memberFields when one is given, otherwise from the user's
 * Preferences, which are written back only in that second case. Double-clicking a header changes
 * sortDescriptors in place, and setSortDescriptors then rebuilds memberList, which
 * MemberTableModel reads row by row.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

//=============================================================================
//=============================================================================
//==                                                                         ==
//==    MemberTable: this class displays a table of all member descriptors   ==
//==    for the system.   The list may be sorted in ascending or descending  ==
//==    order by specified fields.                                           ==
//==                                                                         ==
//=============================================================================
//=============================================================================
public class MemberTable extends JPanel implements SortInterface, GlobalConstants
{
    KTable                memberTable;
    MemberTableModel      memberTableModel;
     
    DeviceDatabase        deviceDatabase;
    DatabaseManager       databaseManager;
    AbstractMessageHandler     messageHandler;

    /**
     * Column names parsed from memberFields or from the stored preference, in the order given;
     * only names matching an entry of MemberDescriptor.fieldNames are kept.
     */
    Object[]              defaultColumns;         // a list of names of columns for this JTable instance

    ArrayList             sortedList;             // sorted list of devices
    /**
     * Three entries once loadPreferences has run: index 0 is the primary key, and 1 and 2 break
     * ties; getMemberList, savePreferences and the header click handler all index 0 to 2.
     */
    SortDescriptor[]      sortDescriptors;        // the sort descriptors    

    JLabel                deviceCountLabel;
    /**
     * The sorted members currently shown; its positions are the table's row numbers, so it is
     * replaced whenever the sort keys change.
     */
    ArrayList             memberList; 
    
    JScrollPane           scrollPane;

    Preferences           preferences;            // table properties specific to the user

    /**
     * When non-null, fixes the columns and sort keys for a specific configuration and turns off
     * saving to preferences.
     */
    String memberFields; 
    String[] statuses; 

    //---------------------
    //  MemberTable
    //---------------------
    public MemberTable(DatabaseManager databaseManager, Preferences preferences,  String memberFields,  String[] statuses, int rowCount)
    {
	this.preferences = preferences;

	this.databaseManager = databaseManager;
	this.memberFields = memberFields; 
	this.statuses = statuses; 

        deviceDatabase = databaseManager.deviceDatabase;
	System.out.println("member fields = \"" + memberFields + "\"");

	// Order matters: buildTable builds the model, which hands out defaultColumns, and calls
	// getMemberList, which reads sortDescriptors, and loadPreferences sets both.
	loadPreferences();
        buildTable(rowCount);
       
	// Writes back the columns actually built, which can differ from the stored string once unknown
	// names have been dropped.
	savePreferences();        
    }


    public void setSelectionMode(int selMode)
    {
	memberTable.setSelectionMode(selMode);
    }

    public ArrayList getSelectedMembers()
    {
	ArrayList selectedList = new ArrayList();

	// Selected row numbers are used directly as positions in memberList, the same list whose order
	// the model reports.
	int[] rows = memberTable.getSelectedRows();
	for(int a=0;a<rows.length;a++)
	    {
		MemberDescriptor memberDesc = (MemberDescriptor) memberList.get(rows[a]);
		selectedList.add(memberDesc);
	    } 

	return selectedList;
    }

    public void dispose()
    {

    }


    public JScrollPane getScrollPane()
    {return scrollPane;}


    public KTable getTable()
    { return memberTable;}

    public MemberTableModel getTableModel()
    { return memberTableModel;}


    //-------------------
    //  savePreferences
    //-------------------
    private void savePreferences()
    {
  	//---------------------------------------------
	//    We save fields only if they weren't
	//    part of specific config such as "part of
	//    RaidGroup"
	//---------------------------------------------
	if(memberFields != null)
	    return;

	// Builds the comma list in the current view order, so a dragged column is stored at its new
	// place; Member, Status and Capacity shown in that order are stored as
	// "Member,Status,Capacity".
	String columns="";
	TableColumnModel columnModel=memberTable.getColumnModel();

	for (int a = 0; a < columnModel.getColumnCount(); a++)
	    if (a != columnModel.getColumnCount() - 1)
		columns += (((String)columnModel.getColumn(a).getIdentifier()).trim() + ",");
	    else
		columns += ((String)columnModel.getColumn(a).getIdentifier()).trim();
	preferences.put("Table Columns", columns);               

	// save sort preferences
	for (int a = 0; a < 3; ++a)
	    {
		// The field index is turned back into its name, and direction 1 into "Ascending" and
		// anything else into "Descending", the form loadPreferences reads.
		preferences.put("Table Sort Field" + a, MemberDescriptor.fieldNames[sortDescriptors[a].field]);
		preferences.put("Table Sort Direction" + a, (sortDescriptors[a].direction == 1)? "Ascending" : "Descending");
	    }
    } // end savePreferences



    //-------------------
    //  loadPreferences:
    //-------------------    
    private void loadPreferences()
    {
	//-------------------------------------
	//   Populate our sort fields
	//-------------------------------------
        String[] fieldNames = MemberDescriptor.fieldNames;                
	ArrayList columnNames    =  new ArrayList();

	// The loop repeats until at least one name matches a known field. When none match, a given
	// memberFields list gives way to the default one, or the stored list is reset to it.
	while(true)
	    {
		//-------------------------------------
		//      Load our last columns visible
		//-------------------------------------
		String columnsString;

		// A given memberFields list takes the place of the stored preference; the default
		// "Member,Status,StartingPlbn" applies only when nothing is stored.
		if(memberFields != null)
		    columnsString = memberFields;
		else
		    columnsString = preferences.get("Table Columns", "Member,Status,StartingPlbn");
           
		int i=0;
		// Splits on commas: for "Member,Status,StartingPlbn" the pieces run 0 to 6, 7 to 13 and 14
		// to the end, and i then passes the length, ending the loop.
		do
		    {
			int j = columnsString.indexOf(",", i);
			if (j == -1)
			    j = columnsString.length();
			String fieldName = columnsString.substring(i, j);
		
			for (int a = 0; a < fieldNames.length; ++a)
			    {
				// Both sides are trimmed for the comparison, but the untrimmed piece is stored, so
				// " Status" keeps its leading space; a name listed twice is added twice.
				if (fieldNames[a].trim().equals(fieldName.trim()))
				    columnNames.add(fieldName);
			    }
			i = j + 1;
		    } while (i < columnsString.length());
	    
		if(columnNames.size() > 0)
		    break;

		//-----------------------------------------------
		//   Failing to read string, try again with defaults
		//-----------------------------------------------
		if(memberFields == null)
		    preferences.put("Table Columns", "RAID Group,Member,Device,Status,Capacity");
		else
		    memberFields = "RAID Group,Member,Device,Status,Capacity";
	    }
	
	defaultColumns = new Object[columnNames.size()];

	for(int a=0;a< columnNames.size();a++)
	    defaultColumns[a] = columnNames.get(a);

	//-------------------------------------
	//      Load our sort fields
	//-------------------------------------
	String[] defaultField = { "RAID Group", "Member", "Device" }; 	
	String[] defaultDirection = { "Ascending", "Ascending", "Ascending" };

	// A stored sort field whose name is not in fieldNames falls back to the default one. Exact,
	// case-sensitive matching applies here, unlike the trimmed match used for columns.
	sortDescriptors = new SortDescriptor[3];
	for (int a = 0; a < sortDescriptors.length; ++a)
	    {
		String fieldName = defaultField[a];
		String directionName = defaultDirection[a];

		// With memberFields given, stored sort keys are ignored and the three defaults, all
		// ascending, apply.
		if(memberFields == null)
		    {
			fieldName = preferences.get("Table Sort Field" + a, defaultField[a]);
			directionName = preferences.get("Table Sort Direction" + a, defaultDirection[a]);
		    }
		if(!Arrays.asList(fieldNames).contains(fieldName))
		    fieldName = defaultField[a];

		int b;
		
		for (b = 0; b < fieldNames.length; ++b)                    
		    {
			if (fieldNames[b].equals(fieldName))
			    {
				// Any direction text other than "Ascending" maps to 0, which savePreferences
				// writes as "Descending" and the click handler toggles with 1.
				sortDescriptors[a] = new SortDescriptor(b, (directionName.equals("Ascending"))? 1 : 0);
				break;
			    }
		    }
	    }
    } // end loadPreferences



    protected void closeFrame()
    {    }


    //================================
    //  DeviceTableColumnModelListener
    //================================
    class DeviceTableColumnModelListener implements TableColumnModelListener
    {
	/**
	 * Added and moved columns are saved at once; savePreferences returns early when memberFields
	 * is set, so only the preference-driven table keeps a dragged order.
	 */
	public void columnAdded(TableColumnModelEvent e) 
	{
	    savePreferences();
	}
	
	public void columnMoved(TableColumnModelEvent e) 
	{
	    savePreferences();
	} 
	
	public void columnRemoved(TableColumnModelEvent e)   
	{ }

	public void columnMarginChanged(ChangeEvent e)    
	{ }

	public void columnSelectionChanged(ListSelectionEvent e)  
	{ }
    } // end  DeviceTableColumnModelListener


    //--------------
    //  buildTable
    //--------------
    private void buildTable(int rowCount)        
    {
	// memberList has to exist before the model and table are built, since the model's row count
	// and cells read it.
	memberList = getMemberList();  
        memberTableModel = new MemberTableModel(this);
        memberTable = new KTable(memberTableModel, rowCount);
        memberTable.getColumnModel().addColumnModelListener(new DeviceTableColumnModelListener());

        //---------------------------
        //   MouseAdapter 
        //---------------------------
	MouseAdapter listMouseListener = new MouseAdapter()
	    {

		public void mouseClicked(MouseEvent evt)
		{
		    TableColumnModel cModel = memberTable.getColumnModel();
		    int colView = cModel.getColumnIndexAtX(evt.getX());
		    // The view column under the pointer is converted to a model index because columns may
		    // have been dragged into another order; a click outside every column gives -1 and is
		    // ignored.
		    int col = memberTable.convertColumnIndexToModel(colView);
                
		    if(evt.getClickCount() == 2 && col != -1)			    
			{
			    SortDescriptor[] sortDescArray = sortDescriptors;

			    SortDescriptor sortDescriptor = sortDescArray[0];
			    //-------------------------------------------------------------------
			    //   Cycle through our sort descriptors and select the proper index
			    //-------------------------------------------------------------------
			    String name = memberTableModel.getColumnName(col);
   			    int a=0;
			    // The header name is matched against MemberDescriptor.fieldNames, ignoring case.
			    while( a < MemberDescriptor.fieldNames.length &&  !name.trim().equalsIgnoreCase(MemberDescriptor.fieldNames[a]) )
				a++;


			    if(a < MemberDescriptor.fieldNames.length)
				{
				    //---------------------------------------------------------
				    //   User clicked on a new index so shuffle the sort lists
				    //---------------------------------------------------------			    
				    int b=1;
				    // A new field becomes the primary ascending key and the old keys move down one
				    // place, dropping the third: keys RAID Group, Member, Device and a
				    // double-click on Status give Status, RAID Group, Member.
				    if(sortDescriptor.field != a)
					{
					    // Copies run from the back, slot 1 into 2 and then 0 into 1, and copy
					    // field and direction instead of moving object references, because the
					    // object in slot 0 is then reused for the new key; moving references would
					    // leave slots 0 and 1 sharing one object.
					    for(;b >= 0; b--)
						{
						    sortDescArray[b + 1].field = sortDescArray[b].field;
						    sortDescArray[b + 1].direction = sortDescArray[b].direction;
						}
					
	
					    sortDescriptor.field = a;
					    sortDescriptor.direction = 1;
					}
            
				    //------------------------------------------
				    // User clicked on current index but we
				    // need to swap the ascending/descending
				    //------------------------------------------
				    else
					{
					    // A double-click on the current primary key only flips its direction
					    // between 1 and 0.
					    if(sortDescriptor.direction == 1)
						sortDescriptor.direction = 0;
					    else
						sortDescriptor.direction = 1;
					}
				    // The same array, now changed in place, is passed on so the list is rebuilt
				    // and the keys saved.
				    setSortDescriptors(sortDescArray);
				}
			}
		}
	    };

	//complete the header listener
        JTableHeader th = memberTable.getTableHeader();
        th.addMouseListener(listMouseListener);
				

	scrollPane = new JScrollPane(memberTable);
	// The viewport takes the table's background so the area below the last row matches the rows.
	scrollPane.getViewport().setBackground(memberTable.getBackground());
    } // end buildTable




    //---------------------
    //  setSortDescriptors
    //---------------------
    public synchronized void setSortDescriptors(SortDescriptor[] newSorterDescriptors)
    {
        // memberList must be rebuilt before updateDisplay, since the model reads it for every row
        // count and cell.
        sortDescriptors = newSorterDescriptors;
	memberList        = getMemberList();
        memberTableModel.updateDisplay();

        savePreferences();
    } // end setSortDescriptors




    //-------------------
    //  getMemberList
    //-------------------
    public synchronized ArrayList getMemberList()
    {
	ArrayList rawMemberList = new ArrayList();
	ArrayList sortedList = new ArrayList();

	// Only groups returned for the given statuses contribute members, gathered group by group, and
	// each stored entry is the descriptor's clone() result.
	ArrayList raidGroupList = databaseManager.raidGroupDatabase.getRaidGroupList( statuses );
	
	for(int r=0;r<raidGroupList.size();r++)
	    {
		RaidGroupDescriptor raidGroupDesc = (RaidGroupDescriptor) raidGroupList.get(r);
		for(int b=0;b<raidGroupDesc.memberArray.size();b++)
		    {
			MemberDescriptor memberDesc = (MemberDescriptor) raidGroupDesc.memberArray.get(b);
						
			rawMemberList.add( memberDesc.clone() );
		    }
	    }
		
	
	// Insertion sort: each member goes before the first listed member it compares at 1 or more
	// against, with key 1 checked only when key 0 ties and key 2 only when key 1 ties.
	for(int a=0;a<rawMemberList.size();a++)
	    {
		MemberDescriptor aMemberDesc = (MemberDescriptor) rawMemberList.get(a);
		int destIndex=0;


		for(destIndex=0;destIndex< sortedList.size();destIndex++)
		    {
			MemberDescriptor sortedMemberDesc = (MemberDescriptor) sortedList.get(destIndex);		    
	
			int result = aMemberDesc.compare(sortedMemberDesc, sortDescriptors[0]);

			// A member tied on all three keys never breaks out here, so it lands after the
			// existing members it ties with.
			if(result >= 1)
			    break;
			else if(result == 0)
			    {
				result = aMemberDesc.compare(sortedMemberDesc, sortDescriptors[1]);				
				if(result >= 1)
				    break;
				else if(result == 0)
				    {					
					result = aMemberDesc.compare(sortedMemberDesc, sortDescriptors[2]);				
					if(result >= 1)
					    break;
				    }
			    }	
		    }
		
		// If no break occurred, destIndex equals the list size and the member is appended.
		sortedList.add(destIndex, aMemberDesc);
	    }
	
	return sortedList; 
    }



    //==========================
    //  MemberTableModel
    //==========================
    static class MemberTableModel extends KTableModel
    {
        private final MemberTable table;
                    
        public MemberTableModel(MemberTable table)
        {	
            this.table = table;
            // The model is given every name in MemberDescriptor.fieldNames with maxFieldText,
            // while getDefaultColumns returns only the parsed subset.
            setColumns(MemberDescriptor.fieldNames, MemberDescriptor.maxFieldText);
        }

        public Object[] getDefaultColumns()
        {           
            return table.defaultColumns;
        }

        public void updateDisplay()
        {
            // The whole list is announced as changed on every refresh, even when it was only
            // re-sorted. An empty list reports the deletion of row 0.
            if(table.memberList.size() > 0)
                fireTableDataChanged();
            else
		fireTableRowsDeleted(0, 0);
        }


        public int getRowCount()
        {
            return table.memberList.size();
        }

        public Object getValueAt(int row, int column) 
        {
	    String text;
            // Rows past the end of memberList give a blank cell instead of an index error.
            if(row >= table.memberList.size())
                text = "";
            else
		{
		    MemberDescriptor member = (MemberDescriptor) table.memberList.get(row);
                
		    text = member.getFieldValue(column);
		    
		    // An "N/A" value in any letter case shows as blank, and every cell text gets one
		    // leading space, so "N/A" displays as " " and "4" as " 4".
		    if(text.equalsIgnoreCase("N/A"))
			text = "";
		}
	    
	    text = (" " + text);
            return text;
        }
    } // end class MemberTableModel
} // end class MemberTable
