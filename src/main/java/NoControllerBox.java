/*
 * Builds a modal warning box from the program's no-controller message, with a warning icon on the
 * left, the text in the centre and an OK button below. The OK button and the window's close
 * control both end in closeDialog, which disposes the box. The constructor returns only after
 * that, because completeDialogInit shows a modal box.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Shown when no controller answers at start; HostConnectionManager ends the program once it is
 * closed.
 */
public class NoControllerBox extends KDialog {
	public NoControllerBox(StorageManagementUtility storageManagementUtility) {
		beginDialogInit(null, storageManagementUtility.applicationName + " - No Controller Found", true);
		// With a null database manager, beginDialogInit leaves this field unset, so it is assigned
		// here.
		this.storageManagementUtility = storageManagementUtility;

		// A text area keeps the line breaks of a multi-line message, which a plain JLabel would
		// not.
		JTextArea text = new JTextArea(storageManagementUtility.noControllerMessage);
		text.setEditable(false);
		// Left transparent so the dialog background shows through and the text reads like a label.
		text.setOpaque(false);
		text.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeDialog();
			}
		});
		ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.add(okButton);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));

		getContentPane().add(new JLabel(UIManager.getIcon("OptionPane.warningIcon")), BorderLayout.WEST);
		getContentPane().add(text, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		((javax.swing.JComponent)getContentPane()).setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
		// Pressing Enter closes the box through the OK button.
		getRootPane().setDefaultButton(okButton);
		completeDialogInit(false);
	} // NoControllerBox
} // NoControllerBox
