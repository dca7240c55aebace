/*
 * Builds a dialog that stacks the application name, the version and the company name in three
 * labels above a centered OK button, which closes it; the title is "About " followed by the
 * application name.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Help > About: the application name, its version and the company name from the OEM data.
 */
public class AboutBox extends KDialog implements GlobalConstants {
	JLabel applicationLabel, versionLabel, companyLabel;

	public AboutBox(DatabaseManager databaseManager) {
		StorageManagementUtility parent = databaseManager.storageManagementUtility;
		beginDialogInit(databaseManager, "About " + parent.applicationName, true);

		JPanel textPanel = new JPanel();
		textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
		applicationLabel = new JLabel(parent.applicationName);
		versionLabel = new JLabel(applicationVersion);
		companyLabel = new JLabel(parent.companyName);
		textPanel.add(applicationLabel);
		textPanel.add(versionLabel);
		textPanel.add(companyLabel);
		// The empty border only pads the text: 14 above, 20 on each side and 8 below.
		textPanel.setBorder(BorderFactory.createEmptyBorder(14, 20, 8, 20));
		getContentPane().add(textPanel, "Center");

		JPanel buttonPanel = new ButtonPanel();
		JButton okButton = new JButton("OK");
		// The O key mnemonic lets the keyboard press OK as a click would.
		okButton.setMnemonic(KeyEvent.VK_O);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				closeDialog();
			}
		});
		buttonPanel.add(okButton);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		getContentPane().add(buttonPanel, "South");
		// Called last, once both panels are in the content pane.
		completeDialogInit(true);
	} // AboutBox
} // AboutBox
