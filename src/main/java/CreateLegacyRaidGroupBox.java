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

/**
 * Creates a legacy (bootable, "Old" metadata) RAID group, as the BIOS would: from the legacy group
 * numbers still free and the segments that can hold a bootable group (whole free disks), with
 * members as large as the smallest. The box closes when the group is made and shows the reason
 * when it is refused.
 */
public class CreateLegacyRaidGroupBox extends KDialog implements GlobalConstants
	{
	SegmentTable segmentTable;
	JComboBox    raidGroupComboBox;
	JComboBox    configurationComboBox;
	JButton      createButton;

	private String   segmentFields   = "Device,Path ID,Target ID,Capacity,Starting LBN";
	private String[] segmentStatuses = {"Available"};
	private long     chunkSize       = 128;
	private SegmentTableSelectionListener segmentTableSelectionListener;
	private Runnable qualifiedSegmentUpdateListener;


	public CreateLegacyRaidGroupBox( DatabaseManager databaseManager, String title )
		{
		beginDialogInit( databaseManager, title, true );
			{
			getContentPane().add( buildParametersPanel(), "North" );
			getContentPane().add( buildSegmentTablePanel(), "Center" );
			getContentPane().add( buildButtonPanel(), "South" );
			// The segment table refills itself with every LBN 0 segment on a device change; this
			// listener, queued after the table's own, narrows it back to the bootable ones.
			qualifiedSegmentUpdateListener = new Runnable(){ public void run()
				{
				segmentTable.segmentTableQualifiedUpdate( "Old", (String)configurationComboBox.getSelectedItem() );
				segmentTableSelectionListener.run();
				} };
			configurationComboBox.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent a ){ qualifiedSegmentUpdateListener.run(); } } );
			databaseManager.deviceDatabase.addUpdateListener( qualifiedSegmentUpdateListener );
			qualifiedSegmentUpdateListener.run();
			}
		completeDialogInit( true );
		} // CreateLegacyRaidGroupBox


	protected void closeDialog(){ databaseManager.deviceDatabase.removeUpdateListener( qualifiedSegmentUpdateListener ); segmentTable.removeUpdateListener( segmentTableSelectionListener ); segmentTable.dispose(); dispose(); }


	private JPanel buildParametersPanel()
		{
		JPanel             parametersPanel = new JPanel();
		GridBagLayout      parametersGb    = new GridBagLayout();
		GridBagConstraints parametersGbc   = new GridBagConstraints();
		parametersPanel.setLayout( parametersGb );
		parametersGbc.anchor = GridBagConstraints.WEST;

		// only the legacy group numbers still free under the legacy limit
		raidGroupComboBox = new JComboBox( databaseManager.raidGroupDatabase.getAvailableLegacyRaidGroupNumbers() );
		ControllerDescriptor controller = databaseManager.controllerDatabase.getConnectedController();
		configurationComboBox = new JComboBox( CTRL_CHIP_3132_R5.equals( controller.chipType ) ? config3132Strings : configFullStrings );
		configurationComboBox.setSelectedItem( "Mirrored" );
		Utility.addComponent( new JLabel("RAID Group:"),    parametersPanel, parametersGb, parametersGbc, 0, 0, 0, 9, 8, 10, 0.0d );
		Utility.addComponent( raidGroupComboBox,            parametersPanel, parametersGb, parametersGbc, 1, 0, 0, 9, 8, 10, 1.0d );
		Utility.addComponent( new JLabel("Configuration:"), parametersPanel, parametersGb, parametersGbc, 0, 1, 0, 9, 8, 10, 0.0d );
		Utility.addComponent( configurationComboBox,        parametersPanel, parametersGb, parametersGbc, 1, 1, 0, 9, 8, 10, 1.0d );
		parametersPanel.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Parameters" ) );

		JPanel borderPanel = new JPanel();
		borderPanel.setLayout( new BoxLayout( borderPanel, BoxLayout.Y_AXIS ) );
		borderPanel.setBorder( BorderFactory.createEmptyBorder(8,13,0,13) );
		borderPanel.add( parametersPanel );
		return( borderPanel );
		} // buildParametersPanel


	private JPanel buildSegmentTablePanel()
		{
		JPanel segmentTablePanel = new JPanel();
		segmentTablePanel.setLayout( new BoxLayout( segmentTablePanel, BoxLayout.Y_AXIS ) );
		segmentTable = new SegmentTable( databaseManager, null, segmentFields, segmentStatuses, 8, "Old" );
		segmentTablePanel.add( new JLabel("Select Segments:") );
		segmentTablePanel.add( segmentTable.getScrollPane() );
		segmentTableSelectionListener = new SegmentTableSelectionListener();
		segmentTable.addUpdateListener( segmentTableSelectionListener );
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
		createButton.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent a ){ sendRequest(); } } );
		closeButton.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent a ){ closeDialog(); } } );
		buttonPanel.add( createButton );
		buttonPanel.add( closeButton );
		buttonPanel.setBorder( BorderFactory.createEmptyBorder( 4, 8, 4, 8 ) );
		return( buttonPanel );
		} // buildButtonPanel


	// whether a group of this configuration can be made of this many members
	private static boolean memberCountFits( String configuration, int members )
		{
		if( configuration.equals("Contiguous") )       return( members == 1 );
		if( configuration.equals("Concatenated") )     return( members >= 2 );
		if( configuration.equals("Striped") )          return( members >= 2 );
		if( configuration.equals("Mirrored") )         return( members == 2 );
		if( configuration.equals("Mirrored Striped") ) return( (members >= 4) && (members % 2 == 0) );
		if( configuration.equals("Parity RAID") )      return( members >= 3 );
		return( false );
		} // memberCountFits


	// Create is enabled while a legacy group number is free and the selection fits the configuration
	private class SegmentTableSelectionListener implements Runnable
		{
		public void run()
			{
			createButton.setEnabled( (raidGroupComboBox.getItemCount() > 0) &&
				memberCountFits( (String)configurationComboBox.getSelectedItem(), segmentTable.getSelectedSegments().size() ) );
			}
		} // SegmentTableSelectionListener


	private void sendRequest()
		{
		ArrayList segments = segmentTable.getSelectedSegments();
		for( int i = 0; i < segments.size(); ++i )
			{
			SegmentDescriptor segmentDescriptor = (SegmentDescriptor)segments.get( i );
			if( databaseManager.deviceDatabase.getDevice( Integer.parseInt(segmentDescriptor.device) ).passThru )
				{
				if( JOptionPane.showConfirmDialog( this, passThruRaidGroupWarning, "Pass-Thru Disks Warning", JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION ) return;
				break;
				}
			}
		String configuration = (String)configurationComboBox.getSelectedItem();
		StringBuffer request = new StringBuffer(
				"<si:Request>" +
				  "<si:Type>CreateRaidGroup</si:Type>" +
				  "<si:RaidGroupParams>" +
				    "<si:RaidGroup>" + raidGroupComboBox.getSelectedItem() + "</si:RaidGroup>" +
				    "<si:Label></si:Label>" +
				    "<si:Configuration>" + configuration + "</si:Configuration>" +
				    "<si:MetadataFormat>Old</si:MetadataFormat>" +
				    "<si:ChunkSize>" + chunkSize + "</si:ChunkSize>" );
		// each member as large as the smallest segment (a concatenation's members whole), in whole chunks
		long memberCapacity = Long.MAX_VALUE;
		for( int i = 0; i < segments.size(); ++i )
			memberCapacity = Math.min( memberCapacity, Long.parseLong(((SegmentDescriptor)segments.get( i )).capacityInBlocks) );
		for( int i = 0; i < segments.size(); ++i )
			{
			SegmentDescriptor segmentDescriptor = (SegmentDescriptor)segments.get( i );
			long capacity = configuration.equals("Concatenated") ? Long.parseLong(segmentDescriptor.capacityInBlocks) : memberCapacity;
			request.append( "<si:Member><si:Device>" + segmentDescriptor.device + "</si:Device>" +
				"<si:StartingPlbn>" + segmentDescriptor.startingPlbn + "</si:StartingPlbn>" +
				"<si:Capacity>" + (capacity & ~(chunkSize - 1)) + "</si:Capacity></si:Member>" );
			}
		request.append( "</si:RaidGroupParams></si:Request>" );
		Utility.println( request.toString() );
		commManager.sendMessage( "Execute", request.toString(), new LegacySpareBox.ReplyHandler( databaseManager, this, "Create Legacy RAID Group Error",
			new Runnable(){ public void run(){ closeDialog(); } } ) );
		} // sendRequest

	} // CreateLegacyRaidGroupBox
