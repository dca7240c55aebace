/*
 * Builds and runs a three-tab options window for event alerts. It covers which event severities
 * trigger alerts, how alerts are delivered (beep, icon flash, email), the email addresses, SMTP
 * host and subject, and the paths of the event log and purge files. Values are read from a shared
 * Preferences node when the single frame is built, and Apply or OK write them back and also pass
 * the log and purge paths to the database manager's storage utility. Toggling an event type box
 * changes EventEmail's static condition string at once through itemStateChanged, so Cancel reloads
 * the stored box states to undo those changes. The frame comes from getEventOptionsFrame, and OK
 * and Cancel only hide it, so the same instance and its field contents are reused on the next
 * opening.
 */
import com.borland.jbcl.layout.PaneConstraints;
import com.borland.jbcl.layout.PaneLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class EventOptionsFrame extends JFrame
{

  /**
   * The one frame handed out by getEventOptionsFrame; it stays null until the first call builds
   * it.
   */
  private static EventOptionsFrame eventOptionsFrame;
  /**
   * Holds whatever IconAlert.getIconAlert returned on the most recent alert check; nothing else
   * reads it.
   */
  IconAlert iconAlert;

  BorderLayout borderLayout1 = new BorderLayout();
  JTabbedPane EventOptionsFrameTabbedPane = new JTabbedPane();
  JPanel EventAlertSettingsPanel = new JPanel();
  JPanel EventEmailSettingsPanel = new JPanel();
  JPanel EventLogSettingsPanel = new JPanel();
  JCheckBox CriticalCheckBox = new JCheckBox();
  JCheckBox ErrorCheckBox = new JCheckBox();
  JCheckBox WarningCheckBox = new JCheckBox();
  JCheckBox SevereCheckBox = new JCheckBox();
  JPasswordField PasswordField = new JPasswordField();
  GridBagLayout alertSettingsLayout = new GridBagLayout();
  GridBagLayout emailSettingsLayout = new GridBagLayout();
  JTextField SMTPHostField = new JTextField();
  JLabel SMTPHostLabel = new JLabel();
  JLabel UsernameLabel = new JLabel();
  JTextField UsernameField = new JTextField();
  JLabel EventTypesLabel = new JLabel();
  JLabel FromLabel = new JLabel();
  JLabel ToLabel = new JLabel();
  JTextField FromField = new JTextField();
  JTextField ToField = new JTextField();
  JLabel PasswordLabel = new JLabel();
  JLabel EmailSettingsLabel = new JLabel();
  JCheckBox NormalCheckBox = new JCheckBox();
  /**
   * Static, so every frame and every static caller shares one user Preferences node, the one tied
   * to StorageManagementUtility's package; all the keys read in jbInit and written in Apply live
   * here.
   */
  static Preferences preferences = Preferences.userNodeForPackage(StorageManagementUtility.class);
  JLabel SubjectLabel = new JLabel();
  JTextField SubjectField = new JTextField();
  JLabel POP3HostLabel = new JLabel();
  JTextField POP3HostField = new JTextField();
  JLabel AlertsViaLabel = new JLabel();
  JCheckBox BeepCheckBox = new JCheckBox();
  JCheckBox EmailCheckBox = new JCheckBox();
  JCheckBox IconFlashCheckBox = new JCheckBox();
  JTextField LogFileField = new JTextField();
  GridBagLayout logSettingsLayout = new GridBagLayout();
  JTextField PurgeFileField = new JTextField();
  JButton SaveLogButton = new JButton();
  JButton PurgeLogButton = new JButton();
  JFileChooser fileChooser = new JFileChooser();
  /**
   * Static and set by the constructor; because the frame is a singleton, it keeps the manager
   * passed on the first getEventOptionsFrame call.
   */
  static DatabaseManager myDatabaseManager;

  JPanel DialogButtonPanel = new JPanel();
  GridBagLayout buttonPanelLayout = new GridBagLayout();
  JButton OKButton = new JButton();
  JButton CancelButton = new JButton();
  JButton ApplyButton = new JButton();
  PaneLayout contentPaneLayout = new PaneLayout();

  //Construct the frame
  public EventOptionsFrame(DatabaseManager databaseManager)
  {
    // Stored before jbInit runs so that the handlers wired there can reach the database manager.
    myDatabaseManager = databaseManager;
    try
    {
      jbInit();
    }
    catch(Exception e)
    {
      // The exception is only printed, so the caller still gets a frame even if initialization
      // stopped partway and left some components unplaced or unset.
      e.printStackTrace();
    }
  }
  //Component initialization
  void jbInit() throws Exception
  {
    // Each event type box sends its item events to a handler for its own type, and that handler
    // passes the type word to itemStateChanged. These listeners are attached before
    // loadEventTypeCheckBoxes runs near the end of jbInit, so restoring a stored selection already
    // fires them.
    NormalCheckBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    NormalCheckBox.setToolTipText("Select Event Types to Alert");
    NormalCheckBox.setText("Normal");
    NormalCheckBox.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        NormalCheckBox_itemStateChanged(e);
      }
    });




    WarningCheckBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    WarningCheckBox.setToolTipText("Select Event Types to Alert");
    WarningCheckBox.setText("Warning");
    WarningCheckBox.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        WarningCheckBox_itemStateChanged(e);
      }
    });




    ErrorCheckBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    ErrorCheckBox.setToolTipText("Select Event Types to Alert");
    ErrorCheckBox.setText("Error");
    ErrorCheckBox.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        ErrorCheckBox_itemStateChanged(e);
      }
    });




    SevereCheckBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    SevereCheckBox.setToolTipText("Select Event Types to Alert");
    SevereCheckBox.setText("Severe");
    SevereCheckBox.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        SevereCheckBox_itemStateChanged(e);
      }
    });




    CriticalCheckBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    CriticalCheckBox.setToolTipText("Select Event Types to Alert");
    CriticalCheckBox.setText("Critical");
    CriticalCheckBox.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        CriticalCheckBox_itemStateChanged(e);
      }
    });




    // The username, password and POP3 fields are disabled and show fixed text; Apply never reads
    // them, so only the To, From, SMTP host and subject fields reach the preferences.
    PasswordField.setEnabled(false);
    PasswordField.setToolTipText("Apply email settings for SMTP/POP3");
    PasswordField.setText("Apply email settings for SMTP/POP3");
    EventAlertSettingsPanel.setLayout(alertSettingsLayout);
    EventEmailSettingsPanel.setLayout(emailSettingsLayout);
    // The SMTP host, From, To and subject texts set here are replaced from preferences further
    // down; the username, password and POP3 texts stay as set here.
    SMTPHostField.setText("smtp.mailhost.example");
    SMTPHostLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    SMTPHostLabel.setToolTipText("Email server");
    SMTPHostLabel.setText("SMTP Host");
    UsernameLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    UsernameLabel.setText("Username");
    UsernameField.setEnabled(false);
    UsernameField.setToolTipText("Apply email settings for SMTP/POP3");
    UsernameField.setText("username");
    EventTypesLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    EventTypesLabel.setText("Event Types to Alert");
    FromLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    FromLabel.setText("From");
    ToLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    ToLabel.setText("To");
    FromField.setText("emailuser@mailhost.example");
    ToField.setText("emailuser@mailhost.example");
    PasswordLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    PasswordLabel.setText("Password");
    EmailSettingsLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    EmailSettingsLabel.setText("Email Settings");
    SubjectLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    SubjectLabel.setText("Subject");
    SubjectField.setToolTipText("Apply email settings for SMTP/POP3");
    SubjectField.setText("Storage Array Manager Event - Autogenerated");
    POP3HostLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    POP3HostLabel.setText("POP3 host");
    POP3HostField.setEnabled(false);
    POP3HostField.setToolTipText("Apply email settings for SMTP/POP3");
    POP3HostField.setText("mail.customer.com");
    EventOptionsFrameTabbedPane.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    EventOptionsFrameTabbedPane.setMinimumSize(new Dimension(640, 480));
    AlertsViaLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    AlertsViaLabel.setToolTipText("");
    AlertsViaLabel.setText("Event Alerts Via");
    BeepCheckBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    BeepCheckBox.setToolTipText("Select Event Alert Methods");
    BeepCheckBox.setText("Beep");
    EmailCheckBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    EmailCheckBox.setToolTipText("Select Event Alert Methods");
    EmailCheckBox.setText("Email(SMTP)");
    IconFlashCheckBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    IconFlashCheckBox.setToolTipText("Select Event Alert Methods");
    IconFlashCheckBox.setText("Icon Flash");
    ToField.setToolTipText("Apply email settings for SMTP/POP3");
    FromField.setToolTipText("Apply email settings for SMTP/POP3");
    SMTPHostField.setToolTipText("Apply email settings for SMTP/POP3");
    // These two defaults match the defaults used when the logfilepath and purgefilepath
    // preferences are read, so a missing preference leaves the same text.
    LogFileField.setText("events.log");
    EventLogSettingsPanel.setLayout(logSettingsLayout);
    PurgeFileField.setText("events.txt");
    SaveLogButton.setEnabled(true);
    SaveLogButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    SaveLogButton.setText("Save log as..");
    SaveLogButton.setToolTipText("Save events to this log file");
    SaveLogButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SaveLogButton_actionPerformed(e);
      }
    });




    PurgeLogButton.setEnabled(true);
    PurgeLogButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    PurgeLogButton.setText("Purge log..");
    PurgeLogButton.setToolTipText("Purge log to selected file..");
    PurgeLogButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PurgeLogButton_actionPerformed(e);
      }
    });



    // The content pane uses PaneLayout; the tabbed pane and the button panel are later placed in
    // it by name through PaneConstraints.
    this.getContentPane().setLayout(contentPaneLayout);
    DialogButtonPanel.setLayout(buttonPanelLayout);
    OKButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    // OK and Apply get fixed 49 by 27 sizes, while Cancel keeps its natural size; all three also
    // get ipadx 50 in the button panel grid.
    OKButton.setMaximumSize(new Dimension(49, 27));
    OKButton.setMinimumSize(new Dimension(49, 27));
    OKButton.setPreferredSize(new Dimension(49, 27));
    OKButton.setToolTipText("Save current setting and close");
    OKButton.setHorizontalAlignment(SwingConstants.CENTER);
    OKButton.setText("OK");
    OKButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        OKButton_actionPerformed(e);
      }
    });




    CancelButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    CancelButton.setToolTipText("Cancel current setting and close");
    CancelButton.setText("Cancel");
    CancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        CancelButton_actionPerformed(e);
      }
    });




    ApplyButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    ApplyButton.setMaximumSize(new Dimension(49, 27));
    ApplyButton.setMinimumSize(new Dimension(49, 27));
    ApplyButton.setPreferredSize(new Dimension(49, 27));
    ApplyButton.setToolTipText("Save current setting");
    ApplyButton.setHorizontalAlignment(SwingConstants.CENTER);
    ApplyButton.setHorizontalTextPosition(SwingConstants.TRAILING);
    ApplyButton.setText("Apply");
    ApplyButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ApplyButton_actionPerformed(e);
      }
    });

    LogFileField.setToolTipText("All events are recorded into this file..");
    PurgeFileField.setToolTipText("All events are purged to this file..");
    PurgeFileField.setVerifyInputWhenFocusTarget(true);
    PurgeFileField.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        PurgeFileField_keyPressed(e);
      }
    });

    // With every weight at 0.0 the grid hands out no extra space, so the large ipadx values (294,
    // 319, 326 and so on) are what make the text fields wide; column 0 holds the labels and column
    // 1 the fields.
    EventEmailSettingsPanel.add(SMTPHostField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 294, 5));
    EventEmailSettingsPanel.add(UsernameLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 6, 5));
    EventEmailSettingsPanel.add(PasswordLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 5));
    EventEmailSettingsPanel.add(SMTPHostLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 24, 5));
    EventEmailSettingsPanel.add(UsernameField, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0
      ,GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 319, 5));
    EventEmailSettingsPanel.add(PasswordField, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 326, 5));
    // The heading sits alone in row 0 above the SMTP host row, centred and not stretched.
    EventEmailSettingsPanel.add(EmailSettingsLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 92, 0));
    EventEmailSettingsPanel.add(FromField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 291, 5));
    EventEmailSettingsPanel.add(FromLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 5));
    EventEmailSettingsPanel.add(ToLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 5));
    EventEmailSettingsPanel.add(SubjectLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 5));
    EventEmailSettingsPanel.add(POP3HostLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 5));
    EventEmailSettingsPanel.add(ToField, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 5));
    EventEmailSettingsPanel.add(POP3HostField, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 275, 5));
    EventEmailSettingsPanel.add(SubjectField, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
      ,GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 5));
    // The alert panel is first added under its field name as the title; the addTab call further
    // down moves it and gives it its visible title.
    EventOptionsFrameTabbedPane.add(EventAlertSettingsPanel, "EventAlertSettingsPanel");
    // The size has to be set before the centering code below, which reads it back with getSize.
    this.setSize(new Dimension(600, 336));
    this.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyTyped(KeyEvent e) {
        this_keyTyped(e);
      }
    });
    EventOptionsFrameTabbedPane.setDebugGraphicsOptions(0);
    // The tabbed pane is the root pane of the PaneLayout; the button panel is later placed
    // relative to it by its constraint name.
    this.getContentPane().add(EventOptionsFrameTabbedPane,
        new PaneConstraints("EventOptionsFrameTabbedPane",
                            "EventOptionsFrameTabbedPane",
                            "Root", 0.5f));
    // The alert methods (label, beep, icon flash, email) go in column 2, rows 0 to 3, and the
    // event type boxes fill columns 0 and 1.
    EventAlertSettingsPanel.add(AlertsViaLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 30, 10));
    EventAlertSettingsPanel.add(BeepCheckBox, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    EventOptionsFrameTabbedPane.add(EventEmailSettingsPanel, "EventEmailSettingsPanel");
    EventAlertSettingsPanel.add(IconFlashCheckBox, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    EventAlertSettingsPanel.add(EmailCheckBox, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    // Each event type box spans two columns so that it lines up under the event types label in
    // column 0.
    EventAlertSettingsPanel.add(CriticalCheckBox, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
      ,GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    EventAlertSettingsPanel.add(SevereCheckBox, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
      ,GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    EventAlertSettingsPanel.add(ErrorCheckBox, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
      ,GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    EventAlertSettingsPanel.add(WarningCheckBox, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0
      ,GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    EventAlertSettingsPanel.add(NormalCheckBox, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    EventAlertSettingsPanel.add(EventTypesLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 50, 10));
    // The alert and email panels are already tabs, so addTab removes each one and appends it again
    // with a title and tooltip. After these three calls the tabs are at index 0 for alerts, 1 for
    // email and 2 for log files, which are the indices the mnemonic calls use.
    EventOptionsFrameTabbedPane.addTab("Event Filter Settings", null, EventAlertSettingsPanel, "Filter Events for Alerts");
    EventOptionsFrameTabbedPane.setMnemonicAt(0, '1');
    EventOptionsFrameTabbedPane.addTab("Email Settings", null, EventEmailSettingsPanel, "Change Email Settings");
    EventOptionsFrameTabbedPane.setMnemonicAt(1, '2');
    EventOptionsFrameTabbedPane.addTab("Log Files", null, EventLogSettingsPanel, "Change File Settings");
    EventOptionsFrameTabbedPane.setMnemonicAt(2, '3');

    // Centres the frame on the screen. For example, a 1280 by 1024 screen and the 600 by 336 size
    // set above give x = (1280-600)/2 = 340 and y = (1024-336)/2 = 344.
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    int w = getSize().width;
    int h = getSize().height;
    int x = (dim.width-w)/2;
    int y = (dim.height-h)/2;
    setBounds(x,y,w,h);


    // These values overwrite the example text set earlier in jbInit with what Apply stored under
    // "mailto", "mailfrom", "mail.smtp.host" and "mailsubject".
    ToField.setText(preferences.get("mailto", "username@customer.com"));
    FromField.setText(preferences.get("mailfrom", "username@customer.com"));
    SMTPHostField.setText(preferences.get(EventEmail.MAILSMTPHOST, "smtp.customer.com"));
    SubjectField.setText(preferences.get("mailsubject", SubjectField.getText()));

    // Each box restored to checked changes state from the default unchecked, so its listener fires
    // and appends that type to EventEmail.eventTypeCondition; the string thus starts out with the
    // stored selection.
    loadEventTypeCheckBoxes();
    // The alert method boxes have no listeners, so these calls only set the boxes. A missing key
    // defaults to "0" and leaves its box unchecked.
    BeepCheckBox.setSelected(!preferences.get("beep", "0").equals("0"));
    IconFlashCheckBox.setSelected(!preferences.get("iconflash", "0").equals("0"));
    EmailCheckBox.setSelected(!preferences.get("email", "0").equals("0"));
    LogFileField.setText(preferences.get("logfilepath", "events.log"));
    PurgeFileField.setText(preferences.get("purgefilepath", "events.txt"));

    setTitle("Event Options");

    // The log panel was already added as a tab above; adding it again moves it rather than
    // duplicating it, because a component can have only one parent. The re-added tab loses its
    // mnemonic and tooltip, so they are set again.
    EventOptionsFrameTabbedPane.add(EventLogSettingsPanel, "Log Files");
    EventOptionsFrameTabbedPane.setMnemonicAt(2, '3');
    EventOptionsFrameTabbedPane.setToolTipTextAt(2, "Change File Settings");
    // Row 0 holds the log path and its button and row 2 the purge path and its button; row 1 has
    // no component and so gets no height.
    EventLogSettingsPanel.add(LogFileField, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 16, 30), 367, 5));
    EventLogSettingsPanel.add(SaveLogButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 16, 16, 16), 16, 5));
    EventLogSettingsPanel.add(PurgeFileField, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 16, 30), 367, 5));
    EventLogSettingsPanel.add(PurgeLogButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 16, 16, 16), 26, 5));
    // The button panel is placed on the Bottom side of the tabbed pane's pane, with the fraction
    // given as the last argument.
    this.getContentPane().add(DialogButtonPanel,
                              new PaneConstraints("DialogButtonPanel",
                                                  "EventOptionsFrameTabbedPane",
                                                  "Bottom", 0.21200001f));
    // Grid columns set the visible order to OK, Apply, Cancel from left to right, whatever order
    // the components are added in.
    DialogButtonPanel.add(CancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 25, 0, 25), 50, 0));
    DialogButtonPanel.add(ApplyButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 25, 0, 25), 50, 0));

    DialogButtonPanel.add(OKButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 25, 0, 25), 50, 0));
  }

  /**
   * Builds the frame on the first call only. Later calls return that same frame and ignore their
   * argument, so the database manager passed first stays in use.
   */
  static public EventOptionsFrame getEventOptionsFrame(DatabaseManager databaseManager)
  {
    if (eventOptionsFrame == null)
    {
      eventOptionsFrame = new EventOptionsFrame(databaseManager);
    }
    return eventOptionsFrame;
  }

  /**
   * Receives key-typed events sent to the frame and does nothing with them.
   */
  void this_keyTyped(KeyEvent e)
  {
  }

  // Adds or removes the event type from the email alert condition
  public void itemStateChanged(ItemEvent e, String newEventType)
  {
    // Its return value is discarded; the call is made before the static condition string is read
    // or changed.
    EventEmail.getEventEmail();
    if (e.getStateChange()== ItemEvent.DESELECTED)
    {
      // replaceFirst removes a single occurrence, so if a word has been appended twice, one copy
      // stays after a deselect. An event that is neither SELECTED nor DESELECTED changes nothing.
      EventEmail.eventTypeCondition = EventEmail.eventTypeCondition.replaceFirst(newEventType,"");
    }
    else if (e.getStateChange()== ItemEvent.SELECTED)
    {
      EventEmail.eventTypeCondition += newEventType;
    }
  }

  /**
   * Each of the five handlers below differs only in the type word it passes, which is the same
   * word shown on its box.
   */
  void CriticalCheckBox_itemStateChanged(ItemEvent e)
  {
    itemStateChanged(e, "Critical");
  }

  void SevereCheckBox_itemStateChanged(ItemEvent e)
  {
    itemStateChanged(e, "Severe");
  }

  void ErrorCheckBox_itemStateChanged(ItemEvent e)
  {
    itemStateChanged(e, "Error");
  }

  void WarningCheckBox_itemStateChanged(ItemEvent e)
  {
    itemStateChanged(e, "Warning");
  }

  void NormalCheckBox_itemStateChanged(ItemEvent e)
  {
    itemStateChanged(e, "Normal");
  }

  void ApplyButton_actionPerformed(ActionEvent e)
  {
    // A running icon alert is stopped before the settings are saved. Apply changes the stored
    // preferences and the main window's log and purge files, not the email condition string, which
    // the checkbox listeners already changed as soon as the boxes were toggled.
    CheckAndStopCurrentAlert();
    // Flags are stored as "1" or "0"; the loaders treat any value other than "0" as checked.
    preferences.put("normalcheck", NormalCheckBox.isSelected()  ? "1" : "0");
    preferences.put("warningcheck", WarningCheckBox.isSelected() ? "1" : "0");
    preferences.put("errorcheck", ErrorCheckBox.isSelected() ? "1" : "0");
    preferences.put("severecheck", SevereCheckBox.isSelected()  ? "1" : "0");
    preferences.put("criticalcheck", CriticalCheckBox.isSelected()  ? "1" : "0");

    preferences.put("beep", BeepCheckBox.isSelected()  ? "1" : "0");
    preferences.put("iconflash", IconFlashCheckBox.isSelected()  ? "1" : "0");
    preferences.put("email", EmailCheckBox.isSelected()  ? "1" : "0");

    // The text is stored exactly as typed, and the subject field's current text also becomes the
    // fallback the next time it is loaded.
    preferences.put("mailto", ToField.getText());
    preferences.put("mailfrom", FromField.getText());
    preferences.put(EventEmail.MAILSMTPHOST, SMTPHostField.getText());
    preferences.put("mailsubject", SubjectField.getText());

    preferences.put("logfilepath", LogFileField.getText());
    preferences.put("purgefilepath", PurgeFileField.getText());
    // The paths go both to the preferences and to the storage utility, and in that order, so the
    // main window's files change only on Apply or OK.
    myDatabaseManager.storageManagementUtility.saveLogFilePathConfiguration(LogFileField.getText());
    myDatabaseManager.storageManagementUtility.savePurgeFilePathConfiguration(PurgeFileField.getText());
  }

  void CheckAndStopCurrentAlert()
  {
    // The timer is checked only when an IconAlert instance exists, but flashTimer is a static field
    // read through the class.
    iconAlert = IconAlert.getIconAlert();
    if (iconAlert != null)
    {
      if (IconAlert.flashTimer.isRunning())
      {
        IconAlert.StopIconAlert();
      }
    }
  }

  /**
   * OK runs the alert check, then Apply (which checks again), then hides the frame; the frame is
   * not disposed, so getEventOptionsFrame shows the same fields next time.
   */
  void OKButton_actionPerformed(ActionEvent e)
  {
    CheckAndStopCurrentAlert();
    ApplyButton_actionPerformed(e);
    this.setVisible(false);
  }

  // Sets the event type boxes from what Apply stored; any value other than "0" counts as checked.
  void loadEventTypeCheckBoxes()
  {
    NormalCheckBox.setSelected(!preferences.get("normalcheck", "0").equals("0"));
    WarningCheckBox.setSelected(!preferences.get("warningcheck", "0").equals("0"));
    ErrorCheckBox.setSelected(!preferences.get("errorcheck", "0").equals("0"));
    SevereCheckBox.setSelected(!preferences.get("severecheck", "0").equals("0"));
    CriticalCheckBox.setSelected(!preferences.get("criticalcheck", "0").equals("0"));
  }

  /**
   * Only the event type boxes are reset. Edits to the text fields and to the alert method boxes
   * stay in the reused frame until they are overwritten or applied.
   */
  void CancelButton_actionPerformed(ActionEvent e)
  {
    // Checkbox toggles have already changed the email condition through the listeners, so Cancel
    // sets the event type boxes back to what is stored, and their listeners undo the changes.
    CheckAndStopCurrentAlert();
    loadEventTypeCheckBoxes();
    this.setVisible(false);
  }

  void SaveLogButton_actionPerformed(ActionEvent e)
  {
    // Cancelling or an error leaves the log path unchanged, and
    // the new path is kept only in the field until Apply or OK.
    if (JFileChooser.APPROVE_OPTION == fileChooser.showOpenDialog(this))
    {
      // The chosen path replaces the field text in full; the open dialog expects a file that
      // already exists.
      LogFileField.setText(fileChooser.getSelectedFile().getPath());
    }
  }

  void PurgeLogButton_actionPerformed(ActionEvent e)
  {
    // The answer is read right after setVisible returns. Any answer other than "cancel", "no" or
    // "yes" passes through all three branches, and nothing is purged.
    DialogYesNo dialogYesNoSave = new DialogYesNo(this,"Save ?",true);
    dialogYesNoSave.DialogLabel.setText("Do you want to save before purge ?");
    dialogYesNoSave.setVisible(true);
    if (dialogYesNoSave.getYesNoCancel().equals("cancel"))
    {
      return;
    }
    else if (dialogYesNoSave.getYesNoCancel().equals("no"))
    {
      try {
        // Choosing "no" purges the current log file without writing a copy. A failure is shown
        // to the user.
        myDatabaseManager.eventDatabase.purgeWithoutSave(LogFileField.getText());
      } catch (Exception ex) {
        ErrorLog.put(ex, "EventOptionsFrame: purge without save failed");
        new ErrorMessageBox(this, "The event log could not be purged: " + ex, "Purge Log Error");
      }
    }
    else if (dialogYesNoSave.getYesNoCancel().equals("yes"))
    {
      // If the save dialog is cancelled, nothing is purged.
      if (JFileChooser.APPROVE_OPTION == fileChooser.showSaveDialog(this))
      {
        // The purge field is updated before the overwrite question, so answering "no" or "cancel"
        // below still leaves the new path in the field.
        PurgeFileField.setText(fileChooser.getSelectedFile().getPath());
        File purgeFile = new File(PurgeFileField.getText());
        if (purgeFile.exists())
        {
          // Both "cancel" and "no" return here, so only another answer, normally "yes", goes on to
          // overwrite the existing file.
          DialogYesNo dialogYesNoOverwrite = new DialogYesNo(this,"Overwrite ?",true);
          dialogYesNoOverwrite.DialogLabel.setText("This purge file exists, overwrite ?");
          dialogYesNoOverwrite.setVisible(true);
          if (dialogYesNoOverwrite.getYesNoCancel().equals("cancel"))
          {
            return;
          }
          else if (dialogYesNoOverwrite.getYesNoCancel().equals("no"))
          {
              return;
          }
        }
        // Uses the log path currently shown in the field, which may not have been applied yet, and
        // writes the purged events to the chosen file.
        myDatabaseManager.eventDatabase.purgeWithSave(LogFileField.getText(), PurgeFileField.getText());
      }

    }
  }

  /**
   * Receives key presses in the purge path field and does nothing with them.
   */
  void PurgeFileField_keyPressed(KeyEvent e)
  {

  }
}
