import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A question with Yes, No and Cancel buttons; the caller sets DialogLabel's text, shows the box
 * and reads getYesNoCancel(): "yes", "no", or "cancel" (also when the box is closed).
 */
public class DialogYesNo extends JDialog
{
  JLabel DialogLabel = new JLabel();
  /**
   * Starts as "cancel" so that closing the box with its close button, which sets no answer, reads
   * as cancel.
   */
  private String yesNoCancel = "cancel";

  public DialogYesNo(Frame frame, String title, boolean modal)
  {
    super(frame, title, modal);
    DialogLabel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    getContentPane().add(DialogLabel, BorderLayout.CENTER);
    JPanel buttonPanel = new JPanel();
    addButton(buttonPanel, "Yes", "yes");
    addButton(buttonPanel, "No", "no");
    addButton(buttonPanel, "Cancel", "cancel");
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    // Closing disposes the box without touching yesNoCancel, so the last answer stays readable
    // after the box is gone.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }

  private void addButton(JPanel buttonPanel, String text, final String answer)
  {
    JButton button = new JButton(text);
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The answer is stored before dispose, so a modal caller returning from setVisible reads
        // it.
        yesNoCancel = answer;
        dispose();
      }
    });
    buttonPanel.add(button);
  }

  public void setVisible(boolean visible)
  {
    // sized and centred on the owner each time it is shown, after the caller set the text
    if (visible)
    {
      pack();
      setLocationRelativeTo(getOwner());
    }
    super.setVisible(visible);
  }

  public String getYesNoCancel()
  {
    return yesNoCancel;
  }
}
