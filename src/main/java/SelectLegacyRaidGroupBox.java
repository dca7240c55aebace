/*
 * Fills a combo box with the numbers of the RAID groups the database lists for the "Old" format,
 * sets it in a titled Parameters panel above OK and Cancel, and shows it as a modal dialog. OK
 * parses the selected text back into an int and stores it with a true status before closing;
 * Cancel closes without setting either.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lets the Legacy Support menu's user pick one of the legacy RAID groups (for Convert Legacy RAID
 * Group, which has no table form). On OK the return status is true and the return value is the
 * group number.
 */
public class SelectLegacyRaidGroupBox extends KDialog
	{
	JComboBox legacyRaidGroupComboBox;
	JButton   okButton;

	public SelectLegacyRaidGroupBox( DatabaseManager databaseManager, String title )
		{
		beginDialogInit( databaseManager, title, true );
		// Only groups of the "Old" metadata format are listed.
		ArrayList raidGroupList = databaseManager.raidGroupDatabase.getRaidGroupList( false, "Old" );
		legacyRaidGroupComboBox = new JComboBox();
		for( int i = 0; i < raidGroupList.size(); i++ )
			legacyRaidGroupComboBox.addItem( Integer.toString( ((RaidGroupDescriptor)raidGroupList.get( i )).raidGroup ) );

		JPanel parametersPanel = new JPanel();
		GridBagLayout parametersGb = new GridBagLayout();
		GridBagConstraints parametersGbc = new GridBagConstraints();
		parametersPanel.setLayout( parametersGb );
		parametersGbc.anchor = GridBagConstraints.WEST;
		Utility.addComponent( new JLabel("Legacy RAID Group:"), parametersPanel, parametersGb, parametersGbc, 0, 0, 0, 9, 8, 10, 0.0d );
		Utility.addComponent( legacyRaidGroupComboBox,          parametersPanel, parametersGb, parametersGbc, 1, 0, 0, 9, 8, 10, 1.0d );
		parametersPanel.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Parameters" ) );
		JPanel borderPanel = new JPanel();
		borderPanel.add( parametersPanel );
		borderPanel.setBorder( BorderFactory.createEmptyBorder(8,13,0,13) );
		getContentPane().add( borderPanel, "Center" );

		JPanel buttonPanel = new ButtonPanel();
		okButton = new JButton( "OK" );
		JButton cancelButton = new JButton( "Cancel" );
		okButton.setMnemonic( KeyEvent.VK_O );
		cancelButton.setMnemonic( KeyEvent.VK_C );
		// With no legacy groups the box is empty and OK is disabled, so the OK listener never
		// parses a null selection.
		okButton.setEnabled( legacyRaidGroupComboBox.getItemCount() > 0 );
		okButton.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent a )
			{
			// The value is set before the status and both before closeDialog, so they are in place
			// when the dialog closes.
			setReturnValue( Integer.parseInt( (String)legacyRaidGroupComboBox.getSelectedItem() ) );
			setReturnStatus( true );
			closeDialog();
			} } );
		// Cancel sets neither the return value nor the status.
		cancelButton.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent a ){ closeDialog(); } } );
		buttonPanel.add( okButton );
		buttonPanel.add( cancelButton );
		buttonPanel.setBorder( BorderFactory.createEmptyBorder( 4, 8, 4, 8 ) );
		getContentPane().add( buttonPanel, "South" );
		// Called last, after both panels are in the content pane.
		completeDialogInit( true );
		} // SelectLegacyRaidGroupBox
	} // SelectLegacyRaidGroupBox
