/*
 * Builds a dialog where the user picks a spare type, a RAID group (for a Dedicated spare) and a
 * capacity, then selects segments from a table. The Runnable SpareUpdateListener refills the table
 * for the chosen kind of spare and then recomputes whether Create is enabled. It runs at start, on
 * each change of type or group, and on each device database change. sendRequest checks the spare
 * limit and asks once about pass-thru disks before sending, then clears the selection.
 */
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog that creates Global spares, or spares Dedicated to a redundant RAID group, on the
 * selected qualified segments ("New" metadata). One request is sent per selected segment.
 */
public class CreateSpareBox extends KDialog implements GlobalConstants
	{
	/**
	 * Filled and narrowed by SpareUpdateListener; its selection drives updateCreateButton and
	 * supplies the segments sendRequest sends.
	 */
	SegmentTable segmentTable;
	JComboBox    typeComboBox;
	JComboBox    raidGroupComboBox;
	JComboBox    capacityComboBox;
	JButton      createButton;

	/**
	 * Columns shown in the table, passed to SegmentTable as one comma-separated string.
	 */
	private String   segmentFields   = "Path ID,Target ID,Capacity,Starting LBN";
	private String[] segmentStatuses = { "Available" };
	/**
	 * Limits the RAID group list to groups in "New" metadata, the only format this box creates
	 * spares in.
	 */
	private String[] metadataFormats = { "New" };

	/**
	 * Registered with the device database in the constructor and removed again in closeDialog, so
	 * database changes stop reaching this box once it closes.
	 */
	private SpareUpdateListener spareUpdateListener;


	public CreateSpareBox( DatabaseManager databaseManager, String title )
		{
		beginDialogInit( databaseManager, title, true );
			{
			getContentPane().add( buildParametersPanel(), "North" );
			getContentPane().add( buildSpareTablePanel(), "Center" );
			getContentPane().add( buildButtonPanel(),     "South"  );
			// Created only after the three panels exist, because run() reads typeComboBox,
			// raidGroupComboBox and segmentTable; the same Runnable also serves as the action
			// listener of both combo boxes.
			spareUpdateListener = new SpareUpdateListener();
			ActionListener viewListener = new ActionListener(){ public void actionPerformed( ActionEvent a ){ spareUpdateListener.run(); } };
			typeComboBox.addActionListener( viewListener );
			raidGroupComboBox.addActionListener( viewListener );
			databaseManager.deviceDatabase.addUpdateListener( spareUpdateListener );
			// This first run fills the table with candidates for the default Global type and sets
			// Create before completeDialogInit.
			spareUpdateListener.run();
			}
		completeDialogInit( true );
		} // CreateSpareBox


	/**
	 * The update listener is removed before the table is disposed, so no later database change
	 * reloads a disposed table.
	 */
	protected void closeDialog(){ databaseManager.deviceDatabase.removeUpdateListener( spareUpdateListener ); segmentTable.dispose(); dispose(); }


	// table of segments that qualify as spares
	protected JPanel buildSpareTablePanel()
		{
		JPanel spareTablePanel = new JPanel();
		spareTablePanel.setLayout( new BoxLayout( spareTablePanel, BoxLayout.Y_AXIS ) );
		segmentTable = new SegmentTable( databaseManager, null, segmentFields, segmentStatuses, 6, "New" );
		// Any selection change, including the one from clearSelection in sendRequest, recomputes
		// Create.
		segmentTable.getTable().getSelectionModel().addListSelectionListener( new ListSelectionListener(){ public void valueChanged( ListSelectionEvent e ){ updateCreateButton(); } } );
		spareTablePanel.add( new JLabel( "Select Segment(s):" ) );
		spareTablePanel.add( segmentTable.getScrollPane() );
		spareTablePanel.setBorder( BorderFactory.createEmptyBorder(8,14,4,14) );
		return( spareTablePanel );
		} // buildSpareTablePanel


	// spare type, RAID group (for a dedicated spare) and capacity
	protected JPanel buildParametersPanel()
		{
		JPanel parametersPanel = new JPanel();
		GridBagLayout parametersGb = new GridBagLayout();
		parametersPanel.setLayout( parametersGb );
		GridBagConstraints parametersGbc = new GridBagConstraints();
		parametersGbc.anchor = GridBagConstraints.WEST;

		typeComboBox = new JComboBox( new String[]{ "Global", "Dedicated" } );
		raidGroupComboBox = new JComboBox( databaseManager.raidGroupDatabase.getUsedRaidGroupNumbers( metadataFormats, true ) );
		// sendRequest maps the selected index straight into spareCapacities, so this list and that
		// array must keep the same order.
		capacityComboBox = new JComboBox( spareCapacityStrings );
		capacityComboBox.setSelectedItem( "MAX" );
		Utility.addComponent( new JLabel("Spare Type:"), parametersPanel, parametersGb, parametersGbc, 0, 0, 0, 9, 8, 10, 0.0d );
		Utility.addComponent( typeComboBox,              parametersPanel, parametersGb, parametersGbc, 1, 0, 0, 9, 8, 10, 1.0d );
		Utility.addComponent( new JLabel("RAID Group:"), parametersPanel, parametersGb, parametersGbc, 0, 1, 0, 9, 8, 10, 0.0d );
		Utility.addComponent( raidGroupComboBox,         parametersPanel, parametersGb, parametersGbc, 1, 1, 0, 9, 8, 10, 1.0d );
		Utility.addComponent( new JLabel("Capacity:"),   parametersPanel, parametersGb, parametersGbc, 0, 2, 0, 9, 8, 10, 0.0d );
		Utility.addComponent( capacityComboBox,          parametersPanel, parametersGb, parametersGbc, 1, 2, 0, 9, 8, 10, 1.0d );
		// Only a redundant group can have a dedicated spare.
		if( raidGroupComboBox.getItemCount() == 0 ) typeComboBox.setEnabled( false );

		parametersPanel.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Parameters" ) );
		JPanel borderPanel = new JPanel();
		borderPanel.setLayout( new BoxLayout( borderPanel, BoxLayout.Y_AXIS ) );
		borderPanel.setBorder( BorderFactory.createEmptyBorder(0,13,0,13) );
		borderPanel.add( parametersPanel );
		return( borderPanel );
		} // buildParametersPanel


	private JPanel buildButtonPanel()
		{
		createButton = new JButton( "Create" );
		createButton.setMnemonic( KeyEvent.VK_E );
		createButton.setEnabled( false );
		return( buildActionButtonPanel( createButton, new ActionListener(){ public void actionPerformed( ActionEvent a ){ sendRequest(); } } ) );
		} // buildButtonPanel


	/**
	 * True only while "Dedicated" is the selected type; both run() and sendRequest decide on it.
	 */
	private boolean dedicated(){ return( typeComboBox.getSelectedItem().equals( "Dedicated" ) ); }


	// Create needs a selected segment and room for another spare.
	private void updateCreateButton()
		{
		// Example: with maximumSpares 8 and 8 spares already present, Create stays off whatever is
		// selected.
		createButton.setEnabled( (segmentTable.getSelectedSegments().size() > 0)
			&& (databaseManager.deviceDatabase.getNumberOfAllSpares() < databaseManager.maximumSpares) );
		} // updateCreateButton


	// Shows the segments qualified for the chosen kind of spare. Also runs on every device
	// database change, after the segment table's own listener has reloaded its plain list.
	private class SpareUpdateListener implements Runnable
		{
		public void run()
			{
			// The group choice matters only for a Dedicated spare.
			raidGroupComboBox.setEnabled( dedicated() );
			// The combo box holds group numbers as strings; it has at least one entry here,
			// because typeComboBox is disabled, leaving Global selected, when it has none.
			if( dedicated() ) segmentTable.segmentTableSpareUpdate( "New", Integer.parseInt( (String)raidGroupComboBox.getSelectedItem() ) );
			else segmentTable.segmentTableQualifiedUpdate( "New", "Spare" );
			updateCreateButton();
			}
		} // SpareUpdateListener


	// call back for the Create button
	private void sendRequest()
		{
		ArrayList segments = segmentTable.getSelectedSegments();
		// Example: maximumSpares 8 with 6 spares present leaves room 2; selecting 3 segments shows
		// the error and sends nothing.
		int       room     = databaseManager.maximumSpares - databaseManager.deviceDatabase.getNumberOfAllSpares();
		if( segments.size() > room )
			{
			new ErrorMessageBox( this, "The controller holds at most " + databaseManager.maximumSpares + " spares: " + room + " more can be created.", "Create Spare Error" );
			return;
			}
		// One confirmation covers all selected segments: the loop stops at the first pass-thru
		// device, and a No answer sends nothing.
		for( int i = 0; i < segments.size(); ++i )
			{
			SegmentDescriptor segmentDescriptor = (SegmentDescriptor)segments.get( i );
			if( databaseManager.deviceDatabase.getDevice( Integer.parseInt(segmentDescriptor.device) ).passThru )
				{
				if( JOptionPane.showConfirmDialog( this, passThruSpareWarning, "Pass-Thru Disks Warning", JOptionPane.YES_NO_OPTION ) == JOptionPane.NO_OPTION ) return;
				break;
				}
			}
		String type = (String)typeComboBox.getSelectedItem();
		// Only a Dedicated spare names its group; a Global request carries no RaidGroup element at
		// all.
		String raidGroup = dedicated() ? "<si:RaidGroup>" + raidGroupComboBox.getSelectedItem() + "</si:RaidGroup>" : "";
		// One capacity choice applies to every selected segment.
		int capacityIndex = capacityComboBox.getSelectedIndex();
		for( int i = 0; i < segments.size(); ++i )
			{
			SegmentDescriptor segmentDescriptor = (SegmentDescriptor)segments.get( i );
			// HALF and MAX are taken from the segment's own size.
			long capacityBlocks = spareCapacities[ capacityIndex ];
			// Example: a 1001-block segment gets 1001 blocks for MAX and 500 for HALF (integer
			// division); any other entry is sent as its fixed block count.
			if( capacityBlocks == MAX_CAPACITY ) capacityBlocks = Long.parseLong( segmentDescriptor.capacityInBlocks );
			else if( capacityBlocks == HALF_CAPACITY ) capacityBlocks = Long.parseLong( segmentDescriptor.capacityInBlocks ) / 2;
			String request =
				"<si:Request>"                                   +
				   "<si:Type>CreateSpare</si:Type>"              +
				   "<si:SpareParams>"                            +
				     "<si:Type>" + type + "</si:Type>"           +
				     "<si:Device>"                               + segmentDescriptor.device       + "</si:Device>"       +
				     "<si:StartingPlbn>"                         + segmentDescriptor.startingPlbn + "</si:StartingPlbn>" +
				     "<si:Capacity>"                             + capacityBlocks                 + "</si:Capacity>"     +
				     raidGroup                                   +
				   "</si:SpareParams>"                           +
				 "</si:Request>";
			Utility.println( request );
			// Each request gets its own reply handler, and the box stays open for further spares.
			commManager.sendMessage( "Execute", request, new ExecuteReplyHandler( databaseManager, this, "Create Spare Error" ) );
			}
		// Clearing the selection disables Create through the selection listener, so the same
		// segments are not sent twice.
		segmentTable.getTable().clearSelection();
		} // CreateSpareBox.sendRequest

	} // CreateSpareBox
