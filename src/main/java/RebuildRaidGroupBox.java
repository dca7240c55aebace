import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog that rebuilds a Reduced RAID group's failed member onto a segment the user picks. The
 * tree gives the group and failed member; from the menu both are null and the user picks one of
 * the Reduced groups of the given metadata format here.
 */
public class RebuildRaidGroupBox extends KDialog implements GlobalConstants
	{
	private String       metadataFormat;
	private String       failedMember;
	private SegmentTable segmentTable;
	private JComboBox    raidGroupComboBox;
	private JLabel       failedMemberLabel;
	private JButton      rebuildButton;
	private SpareSegmentUpdateListener spareSegmentUpdateListener;


	public RebuildRaidGroupBox( DatabaseManager databaseManager, String title, String raidGroup, String failedMember, String metadataFormat )
		{
		// Set before the panels are built, because the build methods and the listener read them.
		this.metadataFormat = metadataFormat;
		this.failedMember   = failedMember;
		beginDialogInit( databaseManager, title, true );
			{
			// The order matters: the parameters panel creates the combo box and the table panel
			// creates segmentTable, and the listener below needs both.
			getContentPane().add( buildParametersPanel( raidGroup ), "North"  );
			getContentPane().add( buildSegmentTablePanel(),          "Center" );
			getContentPane().add( buildButtonPanel(),                "South"  );
			// The segment table refills itself with every available segment on a device change;
			// this listener, queued after the table's own, narrows it back to the rebuild targets.
			spareSegmentUpdateListener = new SpareSegmentUpdateListener();
			databaseManager.deviceDatabase.addUpdateListener( spareSegmentUpdateListener );
			// Run once by hand, so the label, table and button are filled before the box shows.
			spareSegmentUpdateListener.run();
			}
		// Modal: blocks until the box is closed.
		completeDialogInit( true );
		} // RebuildRaidGroupBox


	// housekeeping
	protected void closeDialog(){ databaseManager.deviceDatabase.removeUpdateListener( spareSegmentUpdateListener ); segmentTable.dispose(); dispose(); }


	// the group (given, or picked among the Reduced ones) and its failed member
	protected JPanel buildParametersPanel( String raidGroup )
		{
		JPanel             parametersPanel = new JPanel();
		GridBagLayout      parametersGb    = new GridBagLayout();
		GridBagConstraints parametersGbc   = new GridBagConstraints();
		parametersPanel.setLayout( parametersGb );
		parametersGbc.anchor = GridBagConstraints.WEST;

		// Null or empty means the box was opened from the menu.
		if( raidGroup == null || raidGroup.equals("") )
			{
			String[] statuses = { "Reduced" };
			// Only Reduced groups of this box's metadata format are offered.
			ArrayList reducedList = databaseManager.raidGroupDatabase.getRaidGroupList( statuses, false, metadataFormat );
			raidGroupComboBox = new JComboBox();
			// The first item added becomes the selection; these items go in before the action
			// listener is attached, so filling the box never runs it while
			// spareSegmentUpdateListener is still null.
			for( int i = 0; i < reducedList.size(); i++ ) raidGroupComboBox.addItem( Integer.toString(((RaidGroupDescriptor)reducedList.get(i)).raidGroup) );
			}
		else
			{
			raidGroupComboBox = new JComboBox( new String[]{ raidGroup } );
			// A group given by the tree is fixed.
			raidGroupComboBox.setEnabled( false );
			}
		failedMemberLabel = new JLabel( "" );

		Utility.addComponent( new JLabel("RAID Group:"),    parametersPanel, parametersGb, parametersGbc, 0, 0, 0, 9, 8, 10, 0.0d );
		Utility.addComponent( raidGroupComboBox,            parametersPanel, parametersGb, parametersGbc, 1, 0, 0, 9, 8, 10, 0.0d );
		Utility.addComponent( new JLabel("Failed Member:"), parametersPanel, parametersGb, parametersGbc, 2, 0, 0, 9, 8, 10, 0.0d );
		Utility.addComponent( failedMemberLabel,            parametersPanel, parametersGb, parametersGbc, 3, 0, 0, 9, 8, 10, 1.0d );

		// a newly picked group brings its own failed member and rebuild targets
		raidGroupComboBox.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent e ){ failedMember = null; spareSegmentUpdateListener.run(); } } );

		parametersPanel.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Parameters" ) );
		JPanel borderPanel = new JPanel();
		borderPanel.setLayout( new BoxLayout( borderPanel, BoxLayout.Y_AXIS ) );
		borderPanel.setBorder( BorderFactory.createEmptyBorder(0,13,0,13) );
		borderPanel.add( parametersPanel );
		return( borderPanel );
		} // buildParametersPanel


	// table of the segments the failed member can be rebuilt on
	protected JPanel buildSegmentTablePanel()
		{
		String[] segmentStatuses = { "Available" };
		JPanel segmentTablePanel = new JPanel();
		segmentTablePanel.setLayout( new BoxLayout( segmentTablePanel, BoxLayout.Y_AXIS ) );
		segmentTable = new SegmentTable( databaseManager, null, "Device,Path ID,Target ID,Capacity,Starting LBN", segmentStatuses, 6, metadataFormat );
		// Single selection; sendRequest uses only the first selected segment.
		segmentTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		segmentTablePanel.add( new JLabel("Select Target Segment:") );
		segmentTablePanel.add( segmentTable.getScrollPane() );
		segmentTable.getTable().getSelectionModel().addListSelectionListener( new ListSelectionListener(){ public void valueChanged( ListSelectionEvent e ){ updateRebuildButton(); } } );
		segmentTablePanel.setBorder( BorderFactory.createEmptyBorder(8,14,4,14) );
		return( segmentTablePanel );
		} // buildSegmentTablePanel


	private JPanel buildButtonPanel()
		{
		rebuildButton = new JButton( "Rebuild" );
		rebuildButton.setMnemonic( KeyEvent.VK_R );
		// Stays off until a failed member is known and a segment is selected.
		rebuildButton.setEnabled( false );
		return( buildActionButtonPanel( rebuildButton, new ActionListener(){ public void actionPerformed( ActionEvent a ){ sendRequest(); } } ) );
		} // buildButtonPanel


	private void updateRebuildButton()
		{
		rebuildButton.setEnabled( (failedMember != null) && !failedMember.equals("") && (segmentTable.getSelectedSegments().size() > 0) );
		} // updateRebuildButton


	private class SpareSegmentUpdateListener implements Runnable
		{
		public void run()
			{
			// No Reduced group to offer: the table is emptied and Rebuild stays off.
			if( raidGroupComboBox.getSelectedItem() == null )
				{
				segmentTable.segmentTableClearUpdate();
				failedMemberLabel.setText( "" );
				updateRebuildButton();
				return;
				}
			int raidGroup = Integer.parseInt( (String)raidGroupComboBox.getSelectedItem() );
			// Picked from the menu: the failed member is the last one marked Failed, as the tree
			// finds it.
			if( failedMember == null )
				{
				// Assumes the database holds the picked group.
				ArrayList memberArray = databaseManager.raidGroupDatabase.get( raidGroup ).memberArray;
				// Left "" when no member is marked Failed; the label then shows "None" and Rebuild
				// stays off.
				failedMember = "";
				for( int member = 0; member < memberArray.size(); member++ )
					if( ((MemberDescriptor)memberArray.get(member)).status.equals("Failed") ) failedMember = Integer.toString( member );
				}
			failedMemberLabel.setText( failedMember.equals("") ? "None" : failedMember );
			// Narrows the table to segments that can take a member of this group.
			segmentTable.segmentTableSpareUpdate( metadataFormat, raidGroup );
			updateRebuildButton();
			}
		} // SpareSegmentUpdateListener


	// call back for the Rebuild button
	private void sendRequest()
		{
		SegmentDescriptor      segmentDescriptor;
		DeviceDescriptor       deviceDescriptor;
		int                    raidGroup;

		// Rebuild is enabled only with a selection, so index 0 exists.
		segmentDescriptor = (SegmentDescriptor)segmentTable.getSelectedSegments().get( 0 );
		deviceDescriptor  = databaseManager.deviceDatabase.getDevice( Integer.parseInt(segmentDescriptor.device) );
		// On a pass-thru device, any answer but Yes, closing the question included, returns
		// without sending.
		if( deviceDescriptor.passThru && JOptionPane.showConfirmDialog(this, passThruRebuildWarning, "Pass-Thru Disk Warning", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION ) return;

		raidGroup = Integer.parseInt( (String)raidGroupComboBox.getSelectedItem() );
		String request =
				"<si:Request>"                                   +
				   "<si:Type>RebuildRaidGroup</si:Type>"         +
				   "<si:RaidGroupParams>"                        +
				     "<si:RaidGroup>"    + raidGroup                      + "</si:RaidGroup>"    +
				     "<si:Member>"       + failedMember                   + "</si:Member>"       +
				     "<si:Device>"       + segmentDescriptor.device       + "</si:Device>"       +
				     "<si:StartingPlbn>" + segmentDescriptor.startingPlbn + "</si:StartingPlbn>" +
				     "<si:Capacity>"     + databaseManager.raidGroupDatabase.getRaidGroupMemberCapacity( raidGroup ) + "</si:Capacity>" +
				   "</si:RaidGroupParams>"                       +
				 "</si:Request>";
		Utility.println( request );

		// the rebuild then runs as a task on the controller and the box has done its job; a refused
		// one leaves the box open to try again
		Runnable close = new Runnable(){ public void run(){ closeDialog(); } };
		// A refused request restores the cursor and re-enables Rebuild from the current selection.
		Runnable retry = new Runnable(){ public void run(){ setCursor( Cursor.getDefaultCursor() ); updateRebuildButton(); } };
		// Rebuild is off and the cursor waits while the request is out, so a second click cannot
		// send it again.
		rebuildButton.setEnabled( false );
		setCursor( new Cursor( Cursor.WAIT_CURSOR) );
		commManager.sendMessage( "Execute", request, new ExecuteReplyHandler( databaseManager, this, "Rebuild RAID Group Error", close, retry ) );
		} // RebuildRaidGroupBox.sendRequest

	} // RebuildRaidGroupBox
