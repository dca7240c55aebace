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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog that creates one RAID group: the user picks a configuration, the segments that qualify
 * for it, a capacity (per segment through ConcatCapacityBox for Concatenated), the group number
 * and a label. With the "Old" metadata format it makes a legacy group as the BIOS does (see
 * CreateLegacyRaidGroupBox): no label, members as large as the smallest segment (a concatenation's
 * whole), and only of a member count its configuration takes.
 */
public class CreateRaidGroupBox extends KDialog implements GlobalConstants
	{
	// new groups are striped in chunks of this many blocks (64 KB)
	private static final int CHUNK_SIZE = 128;
	/**
	 * Passed to generateRaidGroupLabel both for the first default label and for each label after
	 * the group number changes.
	 */
	private String[] usedStatuses = { "Online", "Reduced", "Offline" };

	private String       metadataFormat;
	private boolean      legacy;
	SegmentTable         segmentTable;
	JComboBox            configurationComboBox;
	JComboBox            raidGroupComboBox;
	private JComboBox    capacityComboBox;
	private JTextField   labelTextField;
	JButton              createButton;
	private QualifiedSegmentUpdateListener qualifiedSegmentUpdateListener;


	public CreateRaidGroupBox( DatabaseManager databaseManager, String title )
		{
		this( databaseManager, title, "New" );
		} // CreateRaidGroupBox


	public CreateRaidGroupBox( DatabaseManager databaseManager, String title, String metadataFormat )
		{
		this.metadataFormat = metadataFormat;
		// Only an exact "Old" makes the box legacy. Every other format, "New" included, gets
		// capacity, label and any member count above zero.
		legacy = metadataFormat.equals( "Old" );
		beginDialogInit( databaseManager, title, true );
			{
			getContentPane().add( buildParametersPanel(),   "North"  );
			getContentPane().add( buildSegmentTablePanel(), "Center" );
			getContentPane().add( buildButtonPanel(),       "South"  );
			// The segment table refills itself with every available segment on a device change;
			// this listener, queued after the table's own, narrows it back to the qualified ones.
			qualifiedSegmentUpdateListener = new QualifiedSegmentUpdateListener();
			// Registered here and removed only in closeDialog. The two must stay paired, or a
			// closed box keeps filtering a disposed table.
			databaseManager.deviceDatabase.addUpdateListener( qualifiedSegmentUpdateListener );
			// Run once by hand because no device change has fired yet. It needs capacityComboBox
			// and createButton, so it must follow the three panels.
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
		// A legacy box offers only the legacy group numbers still free. An empty list leaves
		// Create disabled for good.
		if( legacy ) raidGroupNumbers = databaseManager.raidGroupDatabase.getAvailableLegacyRaidGroupNumbers();
		else raidGroupNumbers = databaseManager.raidGroupDatabase.getAvailableRaidGroupNumbers();
		raidGroupComboBox = new JComboBox( raidGroupNumbers );
		// Sized two columns past the label length. The field itself does not cut longer text.
		labelTextField    = new JTextField( RAID_GROUP_LABEL_LEN + 2 );
		capacityComboBox  = new JComboBox( capacityStrings );
		// Stays on MAX in a legacy box, where the capacity row is never shown, so legacy members
		// always take the MAX path.
		capacityComboBox.setSelectedItem( "MAX" );

		Utility.addComponent( new JLabel("Configuration:"), parametersPanel, parametersGb, parametersGbc, 0, 0, 0, 9, 8, 10, 0.0d );
		Utility.addComponent( configurationComboBox,        parametersPanel, parametersGb, parametersGbc, 1, 0, 0, 9, 8, 10, 1.0d );
		Utility.addComponent( new JLabel("RAID Group:"),    parametersPanel, parametersGb, parametersGbc, 2, 0, 0, 9, 8, 10, 0.0d );
		Utility.addComponent( raidGroupComboBox,            parametersPanel, parametersGb, parametersGbc, 3, 0, 0, 9, 8, 10, 1.0d );
		// a legacy group starts on Mirrored and takes neither a capacity (MAX) nor a label
		if( legacy ) configurationComboBox.setSelectedItem( "Mirrored" );
		else
			{
			Utility.addComponent( new JLabel("Capacity:"),      parametersPanel, parametersGb, parametersGbc, 0, 1, 0, 9, 8, 10, 0.0d );
			Utility.addComponent( capacityComboBox,             parametersPanel, parametersGb, parametersGbc, 1, 1, 0, 9, 8, 10, 1.0d );
			Utility.addComponent( new JLabel("Label:"),         parametersPanel, parametersGb, parametersGbc, 2, 1, 0, 9, 8, 10, 0.0d );
			Utility.addComponent( labelTextField,               parametersPanel, parametersGb, parametersGbc, 3, 1, 0, 9, 8, 10, 1.0d );
			// With no free group number the label stays empty, and Create stays disabled anyway.
			if( raidGroupNumbers.length > 0 ) labelTextField.setText( databaseManager.raidGroupDatabase.generateRaidGroupLabel(usedStatuses, raidGroupNumbers) );
			// a new group number brings its own default label
			raidGroupComboBox.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent e )
				{
				// The combo may be empty, so a null selection keeps the current label instead of
				// failing in parseInt.
				if( raidGroupComboBox.getSelectedItem() != null ) labelTextField.setText( databaseManager.raidGroupDatabase.generateRaidGroupLabel(usedStatuses, Integer.parseInt((String)raidGroupComboBox.getSelectedItem())) );
				} } );
			}
		// Added only after "Mirrored" is selected above. While this panel is built the update
		// listener is still null, and an earlier selection would fire into it.
		configurationComboBox.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent e ){ qualifiedSegmentUpdateListener.run(); } } );

		parametersPanel.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Parameters" ) );
		JPanel borderPanel = new JPanel();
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
		createButton = new JButton( "Create" );
		createButton.setMnemonic( KeyEvent.VK_E );
		createButton.setEnabled( false );
		return( buildActionButtonPanel( createButton, new ActionListener(){ public void actionPerformed( ActionEvent a ){ sendRequest(); } } ) );
		} // buildButtonPanel


	// Create needs a group number and at least one chosen segment; a legacy group as many as its
	// configuration takes
	private void updateCreateButton()
		{
		// Read on every selection change and every re-filter, so Create always matches the rows
		// chosen now.
		int members = segmentTable.getSelectedSegments().size();
		createButton.setEnabled( (raidGroupComboBox.getItemCount() > 0)
			&& (legacy ? memberCountFits( (String)configurationComboBox.getSelectedItem(), members ) : (members > 0)) );
		} // updateCreateButton


	// whether a group of this configuration can be made of this many members
	private static boolean memberCountFits( String configuration, int members )
		{
		// Any name not listed here returns false, which keeps Create disabled in a legacy box. For
		// example Mirrored Striped takes 4 or 6 members but not 5.
		if( configuration.equals("Contiguous") )       return( members == 1 );
		if( configuration.equals("Concatenated") )     return( members >= 2 );
		if( configuration.equals("Striped") )          return( members >= 2 );
		if( configuration.equals("Mirrored") )         return( members == 2 );
		if( configuration.equals("Mirrored Striped") ) return( (members >= 4) && (members % 2 == 0) );
		if( configuration.equals("Parity RAID") )      return( members >= 3 );
		return( false );
		} // memberCountFits


	private class QualifiedSegmentUpdateListener implements Runnable
		{
		public void run()
			{
			String configuration = (String)configurationComboBox.getSelectedItem();
			// Narrows the table to the segments that qualify for this format and configuration. It
			// also runs after every device change.
			segmentTable.segmentTableQualifiedUpdate( metadataFormat, configuration );
			// a concatenated group takes its capacities segment by segment
			capacityComboBox.setEnabled( !configuration.equals("Concatenated") );
			updateCreateButton();
			}
		} // QualifiedSegmentUpdateListener


	// Each member's capacity in blocks, in the order of the segments: the chosen group capacity
	// spread over the members that hold data, rounded up to whole chunks; HALF and MAX take half
	// or all of the smallest segment (in whole chunks), and a legacy concatenation each segment whole.
	private ArrayList getMemberCapacities( ArrayList segments, String configuration )
		{
		ArrayList memberCapacities = new ArrayList();
		long      smallest = Long.MAX_VALUE;
		long      memberCapacity;
		int       dataMembers = segments.size();

		// Selection order is kept, so index i of the result matches segment i in the request. With
		// no segments smallest would stay Long.MAX_VALUE, but Create needs at least one.
		for( int i = 0; i < segments.size(); i++ ) smallest = Math.min( smallest, Long.parseLong(((SegmentDescriptor)segments.get(i)).capacityInBlocks) );
		if( configuration.equals("Contiguous") || configuration.equals("Mirrored") ) dataMembers = 1;
		else if( configuration.equals("Mirrored Striped") ) dataMembers = segments.size() / 2;
		else if( configuration.equals("Parity RAID") ) dataMembers = segments.size() - 1;
		// Keeps the division below from going by zero, for example Mirrored Striped or Parity RAID
		// with a single segment (1/2 or 1-1 gives 0).
		if( dataMembers < 1 ) dataMembers = 1;

		// capacities is indexed by the combo's position, so it must stay aligned entry for entry
		// with capacityStrings.
		long capacity = capacities[ capacityComboBox.getSelectedIndex() ];
		// Masking with ~127 rounds down to whole 128-block chunks. MAX on a smallest segment of
		// 1000 gives 896, and HALF gives 500 and then 384.
		if( capacity == MAX_CAPACITY ) memberCapacity = smallest & ~(long)(CHUNK_SIZE - 1);
		else if( capacity == HALF_CAPACITY ) memberCapacity = (smallest / 2) & ~(long)(CHUNK_SIZE - 1);
		else memberCapacity = ((capacity + dataMembers - 1) / dataMembers + CHUNK_SIZE - 1) & ~(long)(CHUNK_SIZE - 1);
		for( int i = 0; i < segments.size(); i++ )
			{
			// A legacy concatenation ignores the chosen capacity. Each member takes its own
			// segment, rounded down to a chunk.
			if( legacy && configuration.equals("Concatenated") ) memberCapacity = Long.parseLong(((SegmentDescriptor)segments.get(i)).capacityInBlocks) & ~(long)(CHUNK_SIZE - 1);
			memberCapacities.add( Long.toString(memberCapacity) );
			}
		return( memberCapacities );
		} // getMemberCapacities


	// call back for the Create button
	private void sendRequest()
		{
		ArrayList              segments;
		ArrayList              memberCapacities;
		SegmentDescriptor      segmentDescriptor;
		DeviceDescriptor       deviceDescriptor;
		String                 configuration;
		boolean                passThruFound;

		segments      = segmentTable.getSelectedSegments();
		configuration = (String)configurationComboBox.getSelectedItem();
		// go through list of segments looking for any 'Pass Thru' disks
		passThruFound = false;
		// Every selected segment is checked, but a single warning covers them all.
		for( int i = 0; i < segments.size(); ++i )
			{
			segmentDescriptor = (SegmentDescriptor)segments.get( i );
			deviceDescriptor = databaseManager.deviceDatabase.getDevice( Integer.parseInt(segmentDescriptor.device) );
			if( deviceDescriptor.passThru ) passThruFound = true;
			}
		// Any answer but Yes, closing the warning included, sends nothing and leaves the box as it
		// was.
		if( passThruFound && JOptionPane.showConfirmDialog(this, passThruRaidGroupWarning, "Pass-Thru Disks Warning", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION ) return;

		if( configuration.equals("Concatenated") && !legacy )
			{
			// Reset first, so ConcatCapacityBox ends here unless it sets the status true.
			setReturnStatus( false );
			new ConcatCapacityBox( this, databaseManager, "Concatenated Capacity", segments );
			if( !getReturnStatus() ) return;
			memberCapacities = getReturnList();
			}
		else memberCapacities = getMemberCapacities( segments, configuration );

		// A legacy box never fills the label field, so its request carries an empty Label element.
		StringBuffer request = new StringBuffer(
				"<si:Request>"                                   +
				   "<si:Type>CreateRaidGroup</si:Type>"          +
				   "<si:RaidGroupParams>"                        +
				     "<si:RaidGroup>"      + raidGroupComboBox.getSelectedItem() + "</si:RaidGroup>"      +
				     "<si:Label>"          + labelTextField.getText().trim()     + "</si:Label>"          +
				     "<si:Configuration>"  + configuration                       + "</si:Configuration>"  +
				     "<si:MetadataFormat>" + metadataFormat                      + "</si:MetadataFormat>" +
				     "<si:ChunkSize>"      + CHUNK_SIZE                          + "</si:ChunkSize>" );
		// Members go in selection order, and memberCapacities.get(i) belongs to segment i.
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

		// the box has done its job once the group exists; a refused one leaves it open to try again
		Runnable close = new Runnable(){ public void run(){ closeDialog(); } };
		Runnable retry = new Runnable(){ public void run(){ setCursor( Cursor.getDefaultCursor() ); updateCreateButton(); } };
		// Disabled while the request is out, so a second click cannot send the same group again.
		// On a refusal, retry restores the cursor and re-checks Create.
		createButton.setEnabled( false );
		setCursor( new Cursor( Cursor.WAIT_CURSOR) );
		commManager.sendMessage( "Execute", request.toString(), new ExecuteReplyHandler( databaseManager, this, getTitle() + " Error", close, retry ) );
		} // CreateRaidGroupBox.sendRequest

	} // CreateRaidGroupBox
