import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

/**
 * Dialog that creates one legacy spare on a selected available segment. The spare is sized to the
 * member capacity of the chosen legacy RAID group.
 */
public class CreateLegacySpareBox extends KDialog implements GlobalConstants
	{
	// private members
	private SegmentTable segmentTable;
	private JComboBox    legacyRaidGroupComboBox;
	private JButton      createButton;
	private JPanel       borderPanel;

	private String   segmentFields         = "Path ID,Target ID,Capacity,Starting LBN";
	private String[] segmentStatuses       = {"Available"};
	private String[] metadataFormats       = { "Old" };
	/**
	 * Sized only so the combo box has an array to build from in buildParametersPanel, which runs
	 * before the constructor fetches the real numbers.
	 */
	private String[] usedRaidGroupNumbers  = new String[ MAXIMUMRAIDGROUPS ]; // be too big
	private LegacyRaidGroupComboBoxListener legacyRaidGroupComboBoxListener;

	// update listeners
	private LegacySpareUpdateListener legacySpareUpdateListener;
	private SegmentTableSelectionListener segmentTableSelectionListener;


	public CreateLegacySpareBox( DatabaseManager databaseManager,
			             String          title
			           )
		{
		// The panels must be built before the listeners below are registered, since those
		// listeners use legacyRaidGroupComboBox, createButton, borderPanel and segmentTable.
		beginDialogInit( databaseManager, title, true );
			{
			getContentPane().add( buildParametersPanel(), "North" );
			getContentPane().add( buildSpareTablePanel(), "Center" );
			getContentPane().add( buildButtonPanel(),     "South"  );
			legacySpareUpdateListener = new LegacySpareUpdateListener();
			legacyRaidGroupComboBoxListener = new LegacyRaidGroupComboBoxListener();
			legacyRaidGroupComboBox.addActionListener( legacyRaidGroupComboBoxListener );
			databaseManager.raidGroupDatabase.addUpdateListener( legacySpareUpdateListener );
			databaseManager.deviceDatabase.addUpdateListener( legacySpareUpdateListener );
			// Fetched only once the panels exist. Passing "" refills the combo box without
			// leaving any number out.
			usedRaidGroupNumbers = databaseManager.raidGroupDatabase.getUsedRaidGroupNumbers( metadataFormats, true );
			initializeParameterPanel( "" );
			// Runs the spare-limit check once now, so Create starts in the right state before any
			// database notification arrives.
			legacySpareUpdateListener.run();
			}
		completeDialogInit( true );
		} // CreateLegacySpareBox


	// housekeeping
	protected void closeDialog(){ Utility.println("closeDialog"); legacyRaidGroupComboBox.removeActionListener( legacyRaidGroupComboBoxListener ); databaseManager.raidGroupDatabase.removeUpdateListener( legacySpareUpdateListener ); databaseManager.deviceDatabase.removeUpdateListener( legacySpareUpdateListener ); segmentTable.removeUpdateListener( segmentTableSelectionListener ); segmentTable.dispose(); dispose(); }


	// table of segments available for the spare
	protected JPanel buildSpareTablePanel()
		{
		JPanel spareTablePanel = new JPanel();
		spareTablePanel.setLayout( new BoxLayout( spareTablePanel, BoxLayout.Y_AXIS ) );
		// Shows only "Available" segments in the "Old" format. Single selection matches
		// sendRequest, which uses only the first selected segment.
		segmentTable = new SegmentTable( databaseManager, null, segmentFields, segmentStatuses, 6, "Old" );
		segmentTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		spareTablePanel.add( segmentTable.getScrollPane() );
		segmentTableSelectionListener = new SegmentTableSelectionListener();
		segmentTable.addUpdateListener( segmentTableSelectionListener );
		spareTablePanel.setBorder( BorderFactory.createEmptyBorder(8,14,4,14) );
		return( spareTablePanel );
		} // buildSpareTablePanel


	// legacy RAID group selection
	protected JPanel buildParametersPanel()
		{
		JPanel           parametersPanel;
		GridBagLayout    parametersGb;
		GridBagConstraints parametersGbc;
		
		// parameters panel
		parametersPanel = new JPanel();
		parametersGb = new GridBagLayout();
		parametersPanel.setLayout( parametersGb );
		parametersGbc = new GridBagConstraints();
		parametersGbc.anchor = GridBagConstraints.WEST;

		// RAID group (number) combo box
		legacyRaidGroupComboBox = new JComboBox( usedRaidGroupNumbers );
		Utility.addComponent( new JLabel("Legacy RAID Group:"), parametersPanel, parametersGb, parametersGbc, 0, 0, 0, 9, 8, 10, 0.0d );
		Utility.addComponent( legacyRaidGroupComboBox,          parametersPanel, parametersGb, parametersGbc, 1, 0, 0, 9, 8, 10, 1.0d );
		legacyRaidGroupComboBox.setEnabled( false );
		Dimension d = legacyRaidGroupComboBox.getPreferredSize();
		// Doubles the preferred width, so 60 px becomes 120 px.
		d.width = (int)((double)d.width * 2.0d );
		legacyRaidGroupComboBox.setPreferredSize(d);

		parametersPanel.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Parameters" ) );

		// border around the parameters panel
		borderPanel = new JPanel();
		borderPanel.setLayout( new BoxLayout( borderPanel, BoxLayout.Y_AXIS ) );
		borderPanel.setBorder( BorderFactory.createEmptyBorder(0,13,0,13) );
		borderPanel.add( parametersPanel );
		return( borderPanel );
		} // buildParametersPanel


	private JPanel buildButtonPanel()
		{
		JPanel buttonPanel = new ButtonPanel();
		createButton = new JButton( "Create" );
		JButton closeButton = new JButton( "Close" );
		createButton.setMnemonic( KeyEvent.VK_E );
		closeButton.setMnemonic( KeyEvent.VK_X );
		createButton.setEnabled( false );
		createButton.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent a ){ sendRequest();  } } );
		closeButton.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent a ){ closeDialog(); } } );
		buttonPanel.add( createButton );
		buttonPanel.add( closeButton  );
		buttonPanel.setBorder( BorderFactory.createEmptyBorder( 4, 8, 4, 8 ) );
		return( buttonPanel );
		} // buildButtonPanel


	// refill the combo box, leaving out the given group number ("" leaves none out)
	private void initializeParameterPanel( String legacyRaidGroupNumberToExclude )
		{
		String[] newUsedRaidGroupNumbers;
		int      newUsedRaidGroupNumbersDimension;
		int      k;

		// The new array is one shorter when a number is excluded and the same length for "". For
		// example, 5 numbers with "7" excluded gives 4.
		newUsedRaidGroupNumbersDimension = usedRaidGroupNumbers.length - 1;
		if( legacyRaidGroupNumberToExclude.equals("") ) newUsedRaidGroupNumbersDimension++;
		newUsedRaidGroupNumbers = new String[ newUsedRaidGroupNumbersDimension ];
		k = 0;
		// The listener is detached while the box is refilled, because removeAllItems and addItem
		// change the selection and fire action events. Each event would parse the selection and
		// reload the segment table mid-refill.
		legacyRaidGroupComboBox.removeActionListener( legacyRaidGroupComboBoxListener );
		legacyRaidGroupComboBox.removeAllItems();
		for( int i = 0; i < usedRaidGroupNumbers.length; i++ )
			{
			if( !legacyRaidGroupNumberToExclude.equals(usedRaidGroupNumbers[i]) ) 
				{
				legacyRaidGroupComboBox.addItem( usedRaidGroupNumbers[i] );
				newUsedRaidGroupNumbers[ k++ ] = usedRaidGroupNumbers[i];
				}
			}	
		usedRaidGroupNumbers = newUsedRaidGroupNumbers;
		legacyRaidGroupComboBox.addActionListener( legacyRaidGroupComboBoxListener );
		// The refilled box is usable while it offers a group, and the table is filtered for the
		// group it now shows.
		legacyRaidGroupComboBox.setEnabled( usedRaidGroupNumbers.length > 0 );
		if( usedRaidGroupNumbers.length > 0 ) legacyRaidGroupComboBoxListener.actionPerformed( null );
		// With no legacy groups left, there is nothing to attach a spare to.
		if( usedRaidGroupNumbers.length == 0 )
			{
			borderPanel.setEnabled( false );
			createButton.setEnabled( false );
			}
		} // initializeParameterPanel


	// update the segment table when the legacy RAID group selection changes
	private class LegacyRaidGroupComboBoxListener implements ActionListener
		{
		public void actionPerformed( ActionEvent e )
			{
			// Items are decimal group-number strings. parseInt throws if nothing is selected.
			int legacyRaidGroup = Integer.parseInt((String)legacyRaidGroupComboBox.getSelectedItem());
			segmentTable.segmentTableSpareUpdate( "Old", legacyRaidGroup );
			} // LegacyRaidGroupComboBoxListener.actionPerformed
		} // LegacyRaidGroupComboBoxListener


	private class LegacySpareUpdateListener implements Runnable
		{
		public void run()
			{
			ArrayList segments;
			String[]  segmentStatuses = { "Legacy Spare" };
			segments = databaseManager.deviceDatabase.getSegmentList( segmentStatuses );
			// Disables Create once two or more "Legacy Spare" segments exist or no qualified
			// segment remains. Nothing here ever re-enables it.
			if( (segments.size() >= 2) || (!databaseManager.deviceDatabase.qualifiedLegacySpareSegmentExists()) )
				{
				borderPanel.setEnabled( false );
				createButton.setEnabled( false );
				}
			// Refreshes the array only, keeping out the groups the box left out; the combo box items
			// stay as they are.
			ArrayList usedNow = new ArrayList( Arrays.asList( databaseManager.raidGroupDatabase.getUsedRaidGroupNumbers( metadataFormats, true ) ) );
			usedNow.retainAll( Arrays.asList( usedRaidGroupNumbers ) );
			usedRaidGroupNumbers = (String[])usedNow.toArray( new String[0] );
			// The segment table reloads its plain list on a device update, so it is filtered again
			// for the group shown.
			if( legacyRaidGroupComboBox.getItemCount() > 0 ) legacyRaidGroupComboBoxListener.actionPerformed( null );
			}
		} // LegacySpareUpdateListener


	// monitor enabling create button on database spare segment changes
	private class SegmentTableSelectionListener implements Runnable
		{
		public void run()
			{
			Utility.println("SegmentTableSelectionListener() entered");
			if( legacyRaidGroupComboBox.getItemCount() == 0 ) createButton.setEnabled( false );
			else
				{
				// Create is enabled only while the spare count is below the controller maximum, a
				// qualified segment exists and a row is selected. If the limits are not met, the
				// button is disabled. maximumSpares is 0 until the controller listener runs, so this
				// test fails until then.
				if( (databaseManager.deviceDatabase.getNumberOfAllSpares() < databaseManager.maximumSpares) && (databaseManager.deviceDatabase.qualifiedLegacySpareSegmentExists()) )
					{
					ArrayList segments   = segmentTable.getSelectedSegments();
					boolean  control     = false;
					if( segments.size() > 0 ){ control = true; }
					createButton.setEnabled( control );
					}
				else createButton.setEnabled( false );
				}
			} // SegmentTableSelectionListener.run
		} // SegmentTableSelectionListener


	// call back for the Create button
	private void sendRequest()
		{
		ArrayList              segments;
		SegmentDescriptor      segmentDescriptor;
		DeviceDescriptor       deviceDescriptor;
		String                 request;
		AbstractMessageHandler responseMessageHandler;
		int                    legacyRaidGroup;
		long                   capacityBlocks;
		int                    response;
		boolean                passThruFound;

		segments = segmentTable.getSelectedSegments();
		// go through list of segments looking for any 'Pass Thru' disks
		passThruFound = false;
		for( int i = 0; i < segments.size(); ++i )
			{
			segmentDescriptor = (SegmentDescriptor)segments.get( i );
			// The segment's device field holds the device number as a decimal string.
			deviceDescriptor = databaseManager.deviceDatabase.getDevice( Integer.parseInt(segmentDescriptor.device) );
			if(deviceDescriptor.passThru == true)
				{
				passThruFound = true;
				break;
				}
			}
		if(passThruFound)
			{
			// Only an explicit Yes goes ahead; No or closing the warning cancels.
			response = JOptionPane.showConfirmDialog(this,
							      "WARNING: You have selected one or more PASS-THRU disks to be used for the Spare(s).\n"+
	                                                      "Using these disks will result in any existing data on the disks being overwritten.\n"+
							      "Would you like to continue?", 
							      "Pass-Thru Disks Warning",JOptionPane.YES_NO_OPTION);
			// no, or closed
			if(response != JOptionPane.YES_OPTION) return;
			}
		legacyRaidGroup = Integer.parseInt( (String)legacyRaidGroupComboBox.getSelectedItem() );
		// Capacity comes from the RAID group's member size, not from the selected segment.
		capacityBlocks  = databaseManager.raidGroupDatabase.getRaidGroupMemberCapacity( legacyRaidGroup );
		// Only the first selected segment is sent.
		segmentDescriptor = (SegmentDescriptor)segments.get( 0 );
		request = (new StringBuffer(
				"<si:Request>"                                   + 
				   "<si:Type>CreateSpare</si:Type>"              + 
				   "<si:SpareParams>"                            + 
				     "<si:Type>Legacy</si:Type>"                 + 
				     "<si:Device>"                               + segmentDescriptor.device     + "</si:Device>"        + 
				     "<si:StartingPlbn>"                         + segmentDescriptor.startingPlbn + "</si:StartingPlbn>" + 
				     "<si:Capacity>"                             + capacityBlocks               + "</si:Capacity>"      + 
				   "</si:SpareParams>"                           + 
				 "</si:Request>"
				)
				).toString();
		Utility.println( request );
		responseMessageHandler = new AbstractMessageHandler()
			{
			public void handleMessage( Message message )
				{
				// Counts are refreshed first so the databases pick up the new spare. The cursor
				// and panel are restored on any reply, fault or not.
				databaseManager.refresh();
				setCursor( new Cursor(Cursor.DEFAULT_CURSOR) );
				borderPanel.setEnabled( true );
				legacyRaidGroupComboBox.setEnabled( true );
				XmlData  xmlData  = new XmlData( message.response );
				if( xmlData.getNextElement() )
					{
					if( xmlData.element.equals( "Fault" ) )
						{
						FaultDescriptor faultDescriptor  = new FaultDescriptor( xmlData.elementValue );
						new ErrorMessageBox( CreateLegacySpareBox.this, ("The Requested Operation Failed: " + faultDescriptor.reason), "Create Legacy Spare Error" );
						}
					else
						{
						// On success the group just used is dropped from the combo box, so this
						// dialog cannot give it a second spare.
						CreateLegacySpareBox.this.initializeParameterPanel( (String)legacyRaidGroupComboBox.getSelectedItem() );
						}
					segmentTableSelectionListener.run();
					}
				} // CreateLegacySpareBox.sendRequest.handleMessage
			}; // responseMessageHandler

		// The panel stays disabled with a wait cursor until the reply handler runs.
		borderPanel.setEnabled( false );
		legacyRaidGroupComboBox.setEnabled( false );
		setCursor( new Cursor( Cursor.WAIT_CURSOR) );
		commManager.sendMessage( "Execute", request, responseMessageHandler );
		} // CreateLegacySpareBox.sendRequest

	} // CreateLegacySpareBox
