/*
 * Builds a dialog from the task manager page's selected task: priority and interval combo boxes
 * and an Immediately/At radio pair with a date spinner, each preset from the task's current
 * values. OK turns the fields back into a TaskSchedule, hands it to the page through
 * ScheduleTaskInterface and closes; Cancel only closes. Start times are parsed and formatted with
 * the same US-locale pattern, so the text the page gets back has the form the task held. The
 * protected constructor lets a subclass give its own title and modality.
 */
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * Edits the priority, start time and repeat interval of the task selected in the task manager and
 * hands the result to its updateTaskSchedule.
 */
public class RestoreRedundancySchedulePage extends KDialog
{
  // the controller's time stamp form, e.g. "07/16/99 09:24:52 AM"
  static final String timeStampFormat = "MM/dd/yy hh:mm:ss a";
  /**
   * Each entry must be plain digits, since getTaskSchedule turns the choice back into an int with
   * parseInt.
   */
  static final String[] priorityStrings = {"1","2","3","4","5","6","7","8","9","10"};
  /**
   * Index 0 is sent back as "N/A"; the other entries are sent as their text.
   */
  static final String[] intervalStrings = {"None", "Daily", "Weekly", "Monthly"};

  private ScheduleTaskInterface scheduleTaskInterface;
  private JComboBox priorityComboBox;
  private JComboBox intervalComboBox;
  /**
   * Index 0 is the "Immediately" button and index 1 the "At:" button, in the order their labels
   * are passed to buildRadioButtonPanel.
   */
  private JRadioButton startButtons[] = new JRadioButton[2];
  private JSpinner startTimeSpinner;


  public RestoreRedundancySchedulePage(TaskManagerPage page, boolean modal)
  {
    this(page, "Schedule Restore Redundancy", modal);
  }


  protected RestoreRedundancySchedulePage(TaskManagerPage page, String title, boolean modal)
  {
    scheduleTaskInterface = page;
    beginDialogInit(page.databaseManager, title, modal);
    // The page must have a selected task: buildSchedulePanel reads its fields with no null check.
    getContentPane().add(buildSchedulePanel(page.getSelectedTask()), BorderLayout.CENTER);
    getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
    completeDialogInit(true);
  }


  // The fields start at the task's present schedule.
  private JPanel buildSchedulePanel(TaskDescriptor task)
  {
    priorityComboBox = new JComboBox(priorityStrings);
    // When the task's priority matches no entry the box has no selection (-1), and the next line
    // falls back to "1".
    priorityComboBox.setSelectedItem(task.priority);
    if (priorityComboBox.getSelectedIndex() == -1) priorityComboBox.setSelectedIndex(0);

    intervalComboBox = new JComboBox(intervalStrings);
    // "None" stands for the controller's "N/A" (no repeat)
    intervalComboBox.setSelectedItem(task.interval);
    // The controller's "N/A" matches no entry, so this fallback is what lands it on "None".
    if (intervalComboBox.getSelectedIndex() == -1) intervalComboBox.setSelectedIndex(0);

    // A SpinnerDateModel starts at the current time, so an immediate task, or one whose time fails
    // to parse, shows now.
    startTimeSpinner = new JSpinner(new SpinnerDateModel());
    startTimeSpinner.setLocale(Locale.US);
    startTimeSpinner.setEditor(new JSpinner.DateEditor(startTimeSpinner, timeStampFormat));
    boolean immediately = task.startTime.equals("Immediately");
    if (!immediately)
    {
      // A start time that does not fit the pattern is logged and the spinner keeps the current
      // time; the dialog still opens.
      try { startTimeSpinner.setValue(new SimpleDateFormat(timeStampFormat, Locale.US).parse(task.startTime)); }
      catch (Exception exception) { ErrorLog.put(exception, "Schedule page: start time " + task.startTime); }
    }

    ActionListener startListener = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The spinner is editable only while "At:" is selected.
        startTimeSpinner.setEnabled(startButtons[1].isSelected());
      }
    };
    JPanel startPanel = Utility.buildRadioButtonPanel("Start Time", startButtons,
      new String[] {"Immediately", "At:"}, startListener, immediately ? 0 : 1);
    startPanel.add(startTimeSpinner);
    // Set here to match the button chosen at build time, since the listener runs only when a
    // button is clicked.
    startTimeSpinner.setEnabled(!immediately);

    JPanel panel = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    panel.setLayout(gridbag);
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    Utility.addComponent(new JLabel("Dynamic Priority: "), panel, gridbag, c, 0, 0, 0, 8, 0, 8, 0.0);
    Utility.addComponent(priorityComboBox, panel, gridbag, c, 1, 0, 0, 8, 0, 0, 1.0);
    Utility.addComponent(new JLabel("Repeat Interval: "), panel, gridbag, c, 0, 1, 0, 8, 0, 8, 0.0);
    Utility.addComponent(intervalComboBox, panel, gridbag, c, 1, 1, 0, 8, 0, 0, 1.0);
    c.gridwidth = 2;
    Utility.addComponent(startPanel, panel, gridbag, c, 0, 2, 0, 0, 0, 0, 1.0);
    panel.setBorder(BorderFactory.createEmptyBorder(10, 14, 4, 14));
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
        // The schedule is read from the fields before closeDialog disposes the dialog.
        scheduleTaskInterface.updateTaskSchedule(getTaskSchedule());
        closeDialog();
      }
    });

    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        closeDialog();
      }
    });

    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    // Enter triggers OK.
    getRootPane().setDefaultButton(okButton);
    return buttonPanel;
  }


  private TaskSchedule getTaskSchedule()
  {
    TaskSchedule taskSchedule = new TaskSchedule();
    taskSchedule.priority = Integer.parseInt((String)priorityComboBox.getSelectedItem());
    // Both edit flags are always set, so each OK sends the start time and the interval even when
    // they are unchanged.
    taskSchedule.editStartTime = true;
    taskSchedule.startImmediately = startButtons[0].isSelected();
    // The spinner's date is formatted with the pattern used to parse it, so a parsed time comes
    // back in the same form.
    taskSchedule.startTime = taskSchedule.startImmediately ? "Immediately" :
      new SimpleDateFormat(timeStampFormat, Locale.US).format((Date)startTimeSpinner.getValue());
    taskSchedule.editRepeatInterval = true;
    // Index 0 ("None") becomes "N/A"; "Weekly", for example, is sent as "Weekly".
    taskSchedule.repeatInterval = intervalComboBox.getSelectedIndex() == 0 ? "N/A" : (String)intervalComboBox.getSelectedItem();
    return taskSchedule;
  }


  protected void closeDialog()
  {
    // Protected so a subclass can do more when the dialog closes.
    dispose();
  }
}
