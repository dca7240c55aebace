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
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog that creates one RAID group: the user picks a configuration, the segments that qualify
 * for it, a capacity (per segment through ConcatCapacityBox for Concatenated), the group number
 * and a label. The metadata format is a parameter, so the same box serves legacy ("Old") groups.
 */
public class CreateRaidGroupBox extends KDialog implements GlobalConstants
	{
	// new groups are striped in chunks of this many blocks (64 KB)
	private static final int CHUNK_SIZE = 128;
	private String[] usedStatuses = { "Online", "Reduced", "Offline" };

	private String       metadataFormat;
	private SegmentTable segmentTable;
	private JComboBox    configurationComboBox;
	private JComboBox    raidGroupComboBox;
	private JComboBox    capacityComboBox;
	private JTextField   labelTextField;
	private JButton      createButton;
	private JPanel       borderPanel;
	private QualifiedSegmentUpdateListener qualifiedSegmentUpdateListener;


	public CreateRaidGroupBox( DatabaseManager databaseManager, String title )
		{
		this( databaseManager, title, "New" );
		} // CreateRaidGroupBox


	public CreateRaidGroupBox( DatabaseManager databaseManager, String title, String metadataFormat )
		{
		this.metadataFormat = metadataFormat;
		beginDialogInit( databaseManager, title, true );
			{
			getContentPane().add( buildParametersPanel(),   "North"  );
			getContentPane().add( buildSegmentTablePanel(), "Center" );
			getContentPane().add( buildButtonPanel(),       "South"  );
			// The segment table refills itself with every available segment on a device change;
			// this listener, queued after the table's own, narrows it back to the qualified ones.
			qualifiedSegmentUpdateListener = new QualifiedSegmentUpdateListener();
			databaseManager.deviceDatabase.addUpdateListener( qualifiedSegmentUpdateListener );
			qualifiedSegmentUpdateListener.run();
			}
		completeDialogInit( true );
		} // CreateRaidGroupBox


	// housekeeping
	protected void closeDialog(){ databaseManager.deviceDatabase.removeUpdateListener( qualifiedSegmentUpdateListener ); segmentTable.dispose(); dispose(); }


	// configuration, group number, label and capacity
	protected JPanel buildParametersPanel()
		{
		JPanel             parametersPanel = new JPanel();
		GridBagLayout      parametersGb    = new GridBagLayout();
		GridBagConstraints parametersGbc   = new GridBagConstraints();
		parametersPanel.setLayout( parametersGb );
		parametersGbc.anchor = GridBagConstraints.WEST;
		parametersGbc.fill   = GridBagConstraints.HORIZONTAL;

		// the 3132 chip offers only the first four configurations
		String[] configurations = configFullStrings;
		if( databaseManager.controllerDatabase.getConnectedController().chipType.equals(CTRL_CHIP_3132_R5) ) configurations = config3132Strings;
		configurationComboBox = new JComboBox( configurations );
		String[] raidGroupNumbers;
		if( metadataFormat.equals("Old") ) raidGroupNumbers = databaseManager.raidGroupDatabase.getAvailableLegacyRaidGroupNumbers();
		else raidGroupNumbers = databaseManager.raidGroupDatabase.getAvailableRaidGroupNumbers();
		raidGroupComboBox = new JComboBox( raidGroupNumbers );
		labelTextField    = new JTextField( RAID_GROUP_LABEL_LEN + 2 );
		capacityComboBox  = new JComboBox( capacityStrings );
		capacityComboBox.setSelectedItem( "MAX" );
		if( raidGroupNumbers.length > 0 ) labelTextField.setText( databaseManager.raidGroupDatabase.generateRaidGroupLabel(usedStatuses, raidGroupNumbers) );

		Utility.addComponent( new JLabel("Configuration:"), parametersPanel, parametersGb, parametersGbc, 0, 0, 0, 9, 8, 10, 0.0d );
		Utility.addComponent( configurationComboBox,        parametersPanel, parametersGb, parametersGbc, 1, 0, 0, 9, 8, 10, 1.0d );
		Utility.addComponent( new JLabel("RAID Group:"),    parametersPanel, parametersGb, parametersGbc, 2, 0, 0, 9, 8, 10, 0.0d );
		Utility.addComponent( raidGroupComboBox,            parametersPanel, parametersGb, parametersGbc, 3, 0, 0, 9, 8, 10, 1.0d );
		Utility.addComponent( new JLabel("Capacity:"),      parametersPanel, parametersGb, parametersGbc, 0, 1, 0, 9, 8, 10, 0.0d );
		Utility.addComponent( capacityComboBox,             parametersPanel, parametersGb, parametersGbc, 1, 1, 0, 9, 8, 10, 1.0d );
		Utility.addComponent( new JLabel("Label:"),         parametersPanel, parametersGb, parametersGbc, 2, 1, 0, 9, 8, 10, 0.0d );
		Utility.addComponent( labelTextField,               parametersPanel, parametersGb, parametersGbc, 3, 1, 0, 9, 8, 10, 1.0d );

		configurationComboBox.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent e ){ qualifiedSegmentUpdateListener.run(); } } );
		// a new group number brings its own default label
		raidGroupComboBox.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent e )
			{
			if( raidGroupComboBox.getSelectedItem() != null ) labelTextField.setText( databaseManager.raidGroupDatabase.generateRaidGroupLabel(usedStatuses, Integer.parseInt((String)raidGroupComboBox.getSelectedItem())) );
			} } );

		parametersPanel.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Parameters" ) );
		borderPanel = new JPanel();
		borderPanel.setLayout( new BoxLayout( borderPanel, BoxLayout.Y_AXIS ) );
		borderPanel.setBorder( BorderFactory.createEmptyBorder(0,13,0,13) );
		borderPanel.add( parametersPanel );
		return( borderPanel );
		} // buildParametersPanel


	// table of the segments that qualify for the chosen configuration
	protected JPanel buildSegmentTablePanel()
		{
		String[] segmentStatuses = { "Available" };
		JPanel segmentTablePanel = new JPanel();
		segmentTablePanel.setLayout( new BoxLayout( segmentTablePanel, BoxLayout.Y_AXIS ) );
		segmentTable = new SegmentTable( databaseManager, null, "Device,Path ID,Target ID,Capacity,Starting LBN", segmentStatuses, 8, metadataFormat );
		segmentTablePanel.add( new JLabel("Select Segment(s):") );
		segmentTablePanel.add( segmentTable.getScrollPane() );
		// Create follows the selection, however it was made
		segmentTable.getTable().getSelectionModel().addListSelectionListener( new ListSelectionListener(){ public void valueChanged( ListSelectionEvent e ){ updateCreateButton(); } } );
		segmentTablePanel.setBorder( BorderFactory.createEmptyBorder(8,14,4,14) );
		return( segmentTablePanel );
		} // buildSegmentTablePanel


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


	// Create needs a group number and at least one chosen segment
	private void updateCreateButton()
		{
		createButton.setEnabled( (raidGroupComboBox.getItemCount() > 0) && (segmentTable.getSelectedSegments().size() > 0) );
		} // updateCreateButton


	private class QualifiedSegmentUpdateListener implements Runnable
		{
		public void run()
			{
			String configuration = (String)configurationComboBox.getSelectedItem();
			segmentTable.segmentTableQualifiedUpdate( metadataFormat, configuration );
			// a concatenated group takes its capacities segment by segment
			capacityComboBox.setEnabled( !configuration.equals("Concatenated") );
			updateCreateButton();
			}
		} // QualifiedSegmentUpdateListener


	// Each member's capacity in blocks, in the order of the segments: the chosen group capacity
	// spread over the members that hold data, rounded up to whole chunks; HALF and MAX take half
	// or all of the smallest segment.
	private ArrayList getMemberCapacities( ArrayList segments, String configuration )
		{
		ArrayList memberCapacities = new ArrayList();
		long      smallest = Long.MAX_VALUE;
		long      memberCapacity;
		int       dataMembers = segments.size();

		for( int i = 0; i < segments.size(); i++ ) smallest = Math.min( smallest, Long.parseLong(((SegmentDescriptor)segments.get(i)).capacityInBlocks) );
		if( configuration.equals("Contiguous") || configuration.equals("Mirrored") ) dataMembers = 1;
		else if( configuration.equals("Mirrored Striped") ) dataMembers = segments.size() / 2;
		else if( configuration.equals("Parity RAID") ) dataMembers = segments.size() - 1;
		if( dataMembers < 1 ) dataMembers = 1;

		long capacity = capacities[ capacityComboBox.getSelectedIndex() ];
		if( capacity == MAX_CAPACITY ) memberCapacity = smallest & ~(long)(CHUNK_SIZE - 1);
		else if( capacity == HALF_CAPACITY ) memberCapacity = (smallest / 2) & ~(long)(CHUNK_SIZE - 1);
		else memberCapacity = ((capacity + dataMembers - 1) / dataMembers + CHUNK_SIZE - 1) & ~(long)(CHUNK_SIZE - 1);
		for( int i = 0; i < segments.size(); i++ ) memberCapacities.add( Long.toString(memberCapacity) );
		return( memberCapacities );
		} // getMemberCapacities


	// call back for the Create button
	private void sendRequest()
		{
		ArrayList              segments;
		ArrayList              memberCapacities;
		SegmentDescriptor      segmentDescriptor;
		DeviceDescriptor       deviceDescriptor;
		AbstractMessageHandler responseMessageHandler;
		String                 configuration;
		boolean                passThruFound;

		segments      = segmentTable.getSelectedSegments();
		configuration = (String)configurationComboBox.getSelectedItem();
		// go through list of segments looking for any 'Pass Thru' disks
		passThruFound = false;
		for( int i = 0; i < segments.size(); ++i )
			{
			segmentDescriptor = (SegmentDescriptor)segments.get( i );
			deviceDescriptor = databaseManager.deviceDatabase.getDevice( Integer.parseInt(segmentDescriptor.device) );
			if( deviceDescriptor.passThru ) passThruFound = true;
			}
		if( passThruFound && JOptionPane.showConfirmDialog(this, passThruRaidGroupWarning, "Pass-Thru Disks Warning", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION ) return;

		if( configuration.equals("Concatenated") )
			{
			setReturnStatus( false );
			new ConcatCapacityBox( this, databaseManager, "Concatenated Capacity", segments );
			if( !getReturnStatus() ) return;
			memberCapacities = getReturnList();
			}
		else memberCapacities = getMemberCapacities( segments, configuration );

		StringBuffer request = new StringBuffer(
				"<si:Request>"                                   +
				   "<si:Type>CreateRaidGroup</si:Type>"          +
				   "<si:RaidGroupParams>"                        +
				     "<si:RaidGroup>"      + raidGroupComboBox.getSelectedItem() + "</si:RaidGroup>"      +
				     "<si:Label>"          + labelTextField.getText().trim()     + "</si:Label>"          +
				     "<si:Configuration>"  + configuration                       + "</si:Configuration>"  +
				     "<si:MetadataFormat>" + metadataFormat                      + "</si:MetadataFormat>" +
				     "<si:ChunkSize>"      + CHUNK_SIZE                          + "</si:ChunkSize>" );
		for( int i = 0; i < segments.size(); i++ )
			{
			segmentDescriptor = (SegmentDescriptor)segments.get( i );
			request.append( "<si:Member>" +
				"<si:Device>"       + segmentDescriptor.device       + "</si:Device>"       +
				"<si:StartingPlbn>" + segmentDescriptor.startingPlbn + "</si:StartingPlbn>" +
				"<si:Capacity>"     + memberCapacities.get(i)        + "</si:Capacity>"     +
				"</si:Member>" );
			}
		request.append( "</si:RaidGroupParams></si:Request>" );
		Utility.println( request.toString() );

		responseMessageHandler = new AbstractMessageHandler()
			{
			public void handleMessage( Message message )
				{
				databaseManager.refresh();
				setCursor( new Cursor(Cursor.DEFAULT_CURSOR) );
				borderPanel.setEnabled( true );
				XmlData xmlData = new XmlData( message.response );
				if( xmlData.getNextElement() && xmlData.element.equals("Fault") )
					{
					FaultDescriptor faultDescriptor = new FaultDescriptor( xmlData.elementValue );
					new ErrorMessageBox( CreateRaidGroupBox.this, ("The Requested Operation Failed: " + faultDescriptor.reason), "Create RAID Group Error" );
					updateCreateButton();
					}
				else
					{
					// the box has done its job once the group exists
					SwingUtilities.invokeLater( new Runnable(){ public void run(){ closeDialog(); } } );
					}
				} // CreateRaidGroupBox.sendRequest.handleMessage
			}; // responseMessageHandler

		// The panel and Create stay disabled with a wait cursor until the reply handler runs.
		borderPanel.setEnabled( false );
		createButton.setEnabled( false );
		setCursor( new Cursor( Cursor.WAIT_CURSOR) );
		commManager.sendMessage( "Execute", request.toString(), responseMessageHandler );
		} // CreateRaidGroupBox.sendRequest

	} // CreateRaidGroupBox
