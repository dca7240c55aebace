import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A modal box telling the user that something failed. Reply handlers make these on the comm
 * thread: the box is then shown on the event thread so the replies behind it still go on.
 */
public class ErrorMessageBox extends JDialog {
	public String message;

	public ErrorMessageBox(Window owner, String message, String title) {
		// APPLICATION_MODAL blocks input to every window of the program while the box is up.
		super(owner, title, ModalityType.APPLICATION_MODAL);
		this.message = message;

		JTextArea text = new JTextArea(message);
		text.setEditable(false);
		text.setOpaque(false);
		text.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
		JLabel icon = new JLabel(UIManager.getIcon("OptionPane.errorIcon"));

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.add(okButton);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));

		getContentPane().add(icon, BorderLayout.WEST);
		getContentPane().add(text, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		((javax.swing.JComponent)getContentPane()).setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
		// Enter presses OK.
		getRootPane().setDefaultButton(okButton);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The box is packed before it is centred, so the centring uses its final size.
		pack();
		setResizable(false);
		setLocationRelativeTo(owner);

		// On the event thread a modal setVisible blocks until OK or close. From any other thread
		// the showing is queued and the constructor returns at once.
		if (SwingUtilities.isEventDispatchThread())
			setVisible(true);
		else
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setVisible(true);
				}
			});
	} // ErrorMessageBox
} // ErrorMessageBox
