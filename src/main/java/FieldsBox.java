/*
 * Builds one check box for each column of the table model and ticks a box when that column's model
 * index is in the table's column model. Clicking a box turns OK off whenever no box is left
 * ticked. The constructor shows the dialog itself, and because the dialog is modal that call
 * returns only after OK or Cancel has disposed it. OK passes the names from getColumnNames to
 * table.changeColumns, then sets the table width and repaints the header.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.table.TableColumnModel;

/**
 * Modal dialog of a page's Options > Fields...: one check box per column of the table model,
 * ticked for the columns shown. OK shows the ticked columns, keeping the order of those already
 * shown and adding the others after them in model order.
 */
public class FieldsBox extends JDialog
{
  /**
   * The view whose column model is read and changed; tableModel only gives the column count and
   * the names.
   */
  private KTable table;
  private KTableModel tableModel;
  /**
   * The index is the model column, so fieldCheckBoxes[m] belongs to model column m, and
   * getColumnNames depends on that.
   */
  private JCheckBox[] fieldCheckBoxes;
  private JButton okButton;


  public FieldsBox(JFrame frame, KTable table, KTableModel tableModel)
  {
    super(frame, "Fields", true);
    this.table = table;
    this.tableModel = tableModel;

    // The fields panel is built before okButton exists. Its listener reads okButton only when a
    // box is clicked, and buildButtonPanel has set it by then.
    getContentPane().add(buildFieldsPanel(), BorderLayout.CENTER);
    getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(frame);
    // The dialog is modal, so the constructor blocks here until the dialog is disposed.
    setVisible(true);
  }


  private JPanel buildFieldsPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    ActionListener tickListener = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // at least one column must stay shown
        okButton.setEnabled(getTickedNames().size() > 0);
      }
    };

    fieldCheckBoxes = new JCheckBox[tableModel.getColumnCount()];
    for (int column = 0; column < fieldCheckBoxes.length; column++)
    {
      // The trimmed text is also the name that changeColumns later receives.
      fieldCheckBoxes[column] = new JCheckBox(tableModel.getColumnName(column).trim(), isShown(column));
      fieldCheckBoxes[column].addActionListener(tickListener);
      panel.add(fieldCheckBoxes[column]);
    }
    panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14),
      BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Show Fields")));
    return panel;
  }


  private JPanel buildButtonPanel()
  {
    ButtonPanel buttonPanel = new ButtonPanel();
    okButton = new JButton("OK");
    JButton cancelButton = new JButton("Cancel");
    okButton.setMnemonic(KeyEvent.VK_O);
    cancelButton.setMnemonic(KeyEvent.VK_C);

    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // changeColumns gets column names, not model indexes.
        table.changeColumns(getColumnNames());
        table.setPreferredTableWidth();
        table.getTableHeader().repaint();
        dispose();
      }
    });

    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        dispose();
      }
    });

    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    return buttonPanel;
  }


  /**
   * A hidden column has no TableColumn in the view, so a scan that finds no matching model index
   * means the column is not shown.
   */
  private boolean isShown(int modelColumn)
  {
    TableColumnModel columnModel = table.getColumnModel();
    for (int column = 0; column < columnModel.getColumnCount(); column++)
    {
      if (columnModel.getColumn(column).getModelIndex() == modelColumn)
        return true;
    }
    return false;
  }


  /**
   * Gives the trimmed names of the ticked boxes in model order. An empty list means no column
   * would be shown.
   */
  private ArrayList getTickedNames()
  {
    ArrayList names = new ArrayList();
    for (int column = 0; column < fieldCheckBoxes.length; column++)
    {
      if (fieldCheckBoxes[column].isSelected())
        names.add(fieldCheckBoxes[column].getText());
    }
    return names;
  }


  /**
   * The ticked columns already shown keep their place; newly ticked ones follow in model order.
   */
  private Object[] getColumnNames()
  {
    ArrayList names = new ArrayList();
    TableColumnModel columnModel = table.getColumnModel();
    for (int column = 0; column < columnModel.getColumnCount(); column++)
    {
      // For example, with model columns A, B, C and D, the view showing C then A, and A, B and C
      // ticked, this loop gives C, A and the next loop adds B, so the result is C, A, B.
      int modelColumn = columnModel.getColumn(column).getModelIndex();
      if (fieldCheckBoxes[modelColumn].isSelected())
        names.add(fieldCheckBoxes[modelColumn].getText());
    }
    ArrayList tickedNames = getTickedNames();
    for (int index = 0; index < tickedNames.size(); index++)
    {
      // Names the first loop already placed are skipped. The match is by text, so two equal names
      // count once.
      if (!names.contains(tickedNames.get(index)))
        names.add(tickedNames.get(index));
    }
    return names.toArray();
  }
}
