/*
 * Builds one row per entry of the caller's SortDescriptor array, each a field combo box over the
 * given names and an Ascending/Descending combo box. The constructor packs, centres over the frame
 * and shows the modal dialog, so it returns only after OK or Cancel. OK writes the choices into
 * that same array, creating descriptors for null entries, then disposes and passes the array to
 * the frame's setSortDescriptors when the frame is a SortInterface; Cancel disposes and leaves the
 * array as it was.
 */
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal dialog of a page's Options > Sorting...: a field and a direction for each of the page's
 * sort keys. OK writes the choices into the given descriptors and hands them to the page when it
 * is a SortInterface.
 */
public class SortBox extends JDialog
{
  /**
   * Combo index 0 ("Ascending") stands for direction 1 and index 1 for direction 0.
   */
  private static final String[] directions = { "Ascending", "Descending" };

  private JFrame frame;
  private SortDescriptor[] sortDescriptors;
  private JComboBox[] fieldComboBoxes;
  private JComboBox[] directionComboBoxes;


  public SortBox(JFrame frame, String[] fieldNames, SortDescriptor[] sortDescriptors)
  {
    super(frame, "Sorting", true);
    this.frame = frame;
    // The array is kept, not copied: OK writes into the caller's own descriptors.
    this.sortDescriptors = sortDescriptors;

    getContentPane().add(buildSortPanel(fieldNames), BorderLayout.CENTER);
    getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(frame);
    // As the dialog is modal, this call blocks until OK or Cancel disposes it.
    setVisible(true);
  }


  private JPanel buildSortPanel(String[] fieldNames)
  {
    JPanel panel = new JPanel();
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    panel.setLayout(layout);
    constraints.anchor = GridBagConstraints.WEST;

    fieldComboBoxes = new JComboBox[sortDescriptors.length];
    directionComboBoxes = new JComboBox[sortDescriptors.length];
    for (int key = 0; key < sortDescriptors.length; key++)
    {
      fieldComboBoxes[key] = new JComboBox(fieldNames);
      directionComboBoxes[key] = new JComboBox(directions);
      // a key the page never loaded (null) starts on the first field, ascending
      if (sortDescriptors[key] != null)
      {
        // The stored field must be a valid index into fieldNames; setSelectedIndex throws
        // IllegalArgumentException for one outside the list.
        fieldComboBoxes[key].setSelectedIndex(sortDescriptors[key].field);
        // Direction 1 selects "Ascending"; any other value, such as 0, selects "Descending".
        directionComboBoxes[key].setSelectedIndex(sortDescriptors[key].direction == 1 ? 0 : 1);
      }
      // With three keys the rows read "Sort by:", "Then by:", "Then by:".
      String text = (key == 0) ? "Sort by:" : "Then by:";
      Utility.addComponent(new JLabel(text), panel, layout, constraints, 0, key, 4, 4, 8, 8, 0.0d);
      Utility.addComponent(fieldComboBoxes[key], panel, layout, constraints, 1, key, 4, 4, 0, 8, 1.0d);
      Utility.addComponent(directionComboBoxes[key], panel, layout, constraints, 2, key, 4, 4, 0, 8, 0.0d);
    }
    panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14),
      BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Sort Order")));
    return panel;
  }


  private JPanel buildButtonPanel()
  {
    ButtonPanel buttonPanel = new ButtonPanel();
    JButton okButton = new JButton("OK");
    JButton cancelButton = new JButton("Cancel");
    okButton.setMnemonic(KeyEvent.VK_O);
    cancelButton.setMnemonic(KeyEvent.VK_C);

    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The caller's descriptors are changed in place, so a page that only re-reads its list
        // after the box returns sorts by the new keys too.
        for (int key = 0; key < sortDescriptors.length; key++)
        {
          int field = fieldComboBoxes[key].getSelectedIndex();
          // The inverse of the mapping used when the box was filled: "Ascending" gives 1,
          // "Descending" gives 0.
          int direction = (directionComboBoxes[key].getSelectedIndex() == 0) ? 1 : 0;
          // A null entry gets a new descriptor, which the next two lines then set again with the
          // same values.
          if (sortDescriptors[key] == null)
            sortDescriptors[key] = new SortDescriptor(field, direction);
          sortDescriptors[key].field = field;
          sortDescriptors[key].direction = direction;
        }
        // The dialog is disposed before the frame is told, so the frame re-sorts after the box has
        // closed.
        dispose();
        if (frame instanceof SortInterface)
          ((SortInterface)frame).setSortDescriptors(sortDescriptors);
      }
    });

    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Leaves the descriptors untouched and does not call the frame.
        dispose();
      }
    });

    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    return buttonPanel;
  }
}
