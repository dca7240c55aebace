import java.awt.Toolkit;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The controller's events (EventInfo records) and the program's own (source "Application"), in
 * the order they came. New ones are written to the log file when logFileGen is set and raise the
 * alerts the Event Log options ask for.
 */
public class EventDatabase extends AbstractDatabase {

   // number of events held, shown by the Event Log page
   public static int EventTableIndex = 0;

   /**
    * Holds both controller events and the program's own, in arrival order.
    */
   private ArrayList eventList = new ArrayList();
   // new events not yet alerted
   private ArrayList newEventList = new ArrayList();
   // controller events up to this number were purged and are not fetched again
   private int purgedEvent = -1;

   EventDatabase(DatabaseManager databaseManager) {
      super(databaseManager, "Event");
   }

   public synchronized void initialize() {
      super.initialize();
      // the controller's events are walked again; the program's own stay
      for (int index = eventList.size() - 1; index >= 0; index--) {
         // Only events numbered 0 or above are dropped; negative ones (the program's own) stay.
         if (((EventDescriptor)eventList.get(index)).Event >= 0) {
            eventList.remove(index);
         }
      }
      // Clears the purge mark, so the new walk fetches everything the controller still has.
      purgedEvent = -1;
      // Starts the walk. Each EventInfo reply asks for the next one, until a "None Found" Fault
      // ends it.
      getFirst();
   }

   protected synchronized void processNewData(Message message) {
      try {
         XmlData xmlData = new XmlData(message.response);
         if (xmlData.getNextElement()) {
            if (xmlData.element.equals("Fault")) {
               FaultDescriptor faultDescriptor = new FaultDescriptor(xmlData.elementValue);
               // Any other Fault, or a "None Found" outside the walk, is ignored.
               if (initializing && faultDescriptor.reason.equals("None Found")) {
                  initializationComplete();
               }
            } else if (xmlData.element.equals("EventInfo")) {
               EventDescriptor eventDescriptor = new EventDescriptor(xmlData.elementValue);
               // The walk holds the events already there; later ones are new.
               if (initializing) {
                  // Events found by the walk are not new: they raise no alert and are not written
                  // to the log file.
                  addEvent(eventDescriptor, false);
                  getNext(eventDescriptor.Event);
               } else if (!held(eventDescriptor.Event)) {
                  addEvent(eventDescriptor, true);
                  notifyListeners();
                  // Before the main window is up, new events wait in newEventList;
                  // initializationEvents reports them.
                  if (!StorageManagementUtility.firstTime) {
                     newEventNotification();
                  }
               }
            }
         }
      } catch (Exception exception) {
         ErrorLog.put(exception, "Event Database Exception\nMessage " + message.response);
      }
   }

   protected synchronized void processUpdateCountsMessage(Message message) {
      try {
         XmlData xmlData = new XmlData(message.response);
         while (xmlData.getNextElement()) {
            if (xmlData.element.equals("EventUpdateCount")) {
               XmlData updateXmlData = new XmlData(xmlData.elementValue);
               while (updateXmlData.getNextElement()) {
                  if (updateXmlData.element.equals("Event")) {
                     // A value that is not a number throws. The catch logs it, and the rest of the
                     // message is skipped.
                     int event = Integer.parseInt(updateXmlData.elementValue.trim());
                     // events do not change once made, so only those not yet held are fetched
                     if (!held(event)) {
                        getThis(event);
                     }
                  }
               }
            }
         }
      } catch (Exception exception) {
         ErrorLog.put(exception, "Event Database Process Update Counts Exception\n " + message.response);
      }
   }

   private boolean held(int event) {
      // Purged events are gone from eventList but still count as held, so update counts do not
      // fetch them again.
      if (event <= purgedEvent) {
         return true;
      }
      for (int index = 0; index < eventList.size(); index++) {
         if (((EventDescriptor)eventList.get(index)).Event == event) {
            return true;
         }
      }
      return false;
   }

   private synchronized void addEvent(EventDescriptor eventDescriptor, boolean newEvent) {
      eventList.add(eventDescriptor);
      // EventTableIndex always equals the list size after an add.
      EventTableIndex = eventList.size();
      if (newEvent) {
         newEventList.add(eventDescriptor);
         StorageManagementUtility storageManagementUtility = databaseManager.storageManagementUtility;
         // storageManagementUtility may be null here; then no log line is written.
         if (storageManagementUtility != null && storageManagementUtility.logFileGen) {
            writeEvents(storageManagementUtility.logFilePath, true, new Object[] {eventDescriptor});
         }
      }
   }

   public synchronized ArrayList getEventList() {
      ArrayList list = new ArrayList();
      for (int index = 0; index < eventList.size(); index++) {
         // Returns a new list of clones, not the held records.
         list.add(((EventDescriptor)eventList.get(index)).clone());
      }
      return list;
   }

   /**
    * Adds one of the program's own events; it is alerted like a controller event once the main
    * window is up.
    */
   public void UpdateApplicationEvents(String level, String message) {
      Date now = new Date();
      EventDescriptor eventDescriptor = new EventDescriptor();
      eventDescriptor.EventDate = new SimpleDateFormat("MM/dd/yy").format(now);
      // hh is the 12-hour clock, with the AM/PM marker from "a".
      eventDescriptor.EventTime = new SimpleDateFormat("hh:mm:ss a").format(now);
      eventDescriptor.EventSource = "Application";
      eventDescriptor.EventType = "Application";
      eventDescriptor.EventLevel = level;
      eventDescriptor.EventMessage = message;
      addEvent(eventDescriptor, true);
      notifyListeners();
      if (!StorageManagementUtility.firstTime) {
         newEventNotification();
      }
   }

   /**
    * True when events came in before the main window was there to alert them.
    */
   public synchronized boolean initializationEvents() {
      return newEventList.size() > 0;
   }

   /**
    * Alerts the new events once each, on the event thread: a pop-up for those at or above the
    * configured popUpLevel, and a beep, the icon flash and an e-mail for the levels checked in the
    * Event Log options.
    */
   public void newEventNotification() {
      final ArrayList events;
      // The list is swapped under the lock, so each event is alerted only once even if two threads
      // call in. The alert itself runs outside the lock.
      synchronized (this) {
         events = newEventList;
         newEventList = new ArrayList();
      }
      if (events.size() == 0) {
         return;
      }
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            alert(events);
         }
      });
   }

   private void alert(ArrayList events) {
      StorageManagementUtility storageManagementUtility = databaseManager.storageManagementUtility;
      // the options window loads the checked levels into EventEmail.eventTypeCondition
      EventOptionsFrame.getEventOptionsFrame(databaseManager);
      Preferences preferences = EventOptionsFrame.preferences;
      String popUpText = "";
      boolean alerted = false;
      for (int index = 0; index < events.size(); index++) {
         EventDescriptor eventDescriptor = (EventDescriptor)events.get(index);
         final String text = eventText(eventDescriptor);
         if (reachesPopUpLevel(eventDescriptor.EventLevel, storageManagementUtility.popUpLevel)) {
            // Tabs become spaces so each event reads as one line in the pop-up.
            popUpText += text.replace('\t', ' ') + "\n";
         }
         // A level counts when its name occurs in eventTypeCondition.
         if (eventDescriptor.EventLevel != null && EventEmail.eventTypeCondition.indexOf(eventDescriptor.EventLevel) >= 0) {
            alerted = true;
            // A stored "0" or a missing key means off.
            if (!preferences.get("email", "0").equals("0")) {
               // Each e-mail goes out on its own thread, so the event thread is not held while
               // sending.
               new Thread(new Runnable() {
                  public void run() {
                     EventEmail.Send(text);
                  }
               }).start();
            }
         }
      }
      // One beep per batch, not per event.
      if (alerted && !preferences.get("beep", "0").equals("0")) {
         Toolkit.getDefaultToolkit().beep();
      }
      if (alerted && !preferences.get("iconflash", "0").equals("0")) {
         IconAlert.getIconAlert().StartIconAlert(storageManagementUtility);
      }
      if (popUpText.length() > 0) {
         JOptionPane pane = new JOptionPane(popUpText, JOptionPane.WARNING_MESSAGE);
         javax.swing.JDialog dialog = pane.createDialog(storageManagementUtility, "Event Alert");
         // Non-modal, so the event thread goes on and later batches still show.
         dialog.setModal(false);
         dialog.setVisible(true);
      }
   }

   // Levels run Error, Warning, Informational (GlobalConstants.popUpLevelStrings after "Disabled").
   static boolean reachesPopUpLevel(String level, String popUpLevel) {
      int levelIndex = -1;
      int popUpIndex = 0;
      // Starts at 1 to skip "Disabled" at index 0.
      for (int index = 1; index < popUpLevelStrings.length; index++) {
         if (popUpLevelStrings[index].equals(level)) {
            levelIndex = index;
         }
         if (popUpLevelStrings[index].equals(popUpLevel)) {
            popUpIndex = index;
         }
      }
      // With popUpLevel "Warning" (2), Error (1) and Warning (2) pop up and Informational (3) does
      // not. "Disabled" or an unknown popUpLevel gives 0, so nothing pops up; an unknown level
      // gives -1.
      return levelIndex > 0 && levelIndex <= popUpIndex;
   }

   static String eventText(EventDescriptor eventDescriptor) {
      String text = "";
      for (int field = 0; field < EventDescriptor.fieldNames.length; field++) {
         // Fields are tab-separated in fieldNames order, one line per event.
         text += (field > 0 ? "\t" : "") + eventDescriptor.getFieldValue(field);
      }
      return text;
   }

   private static boolean writeEvents(String fileName, boolean append, Object[] events) {
      try {
         // With append false the file is cut to nothing first, so an empty array empties it.
         PrintWriter writer = new PrintWriter(new FileWriter(fileName, append));
         for (int index = 0; index < events.length; index++) {
            writer.println(eventText((EventDescriptor)events[index]));
         }
         writer.close();
         return true;
      } catch (Exception exception) {
         ErrorLog.put(exception, "Event Database: unable to write " + fileName);
         return false;
      }
   }

   /**
    * Empties the list and the log file (when there is one).
    */
   public synchronized void purgeWithoutSave(String logFile) {
      for (int index = 0; index < eventList.size(); index++) {
         // The mark is the highest controller number purged. Negative numbers never raise it above
         // -1.
         purgedEvent = Math.max(purgedEvent, ((EventDescriptor)eventList.get(index)).Event);
      }
      eventList.clear();
      newEventList.clear();
      EventTableIndex = 0;
      // An absent log file is not created.
      if (new File(logFile).exists()) {
         writeEvents(logFile, false, new Object[0]);
      }
      notifyListeners();
   }

   /**
    * Writes the events held to purgeFile, then purges; nothing is purged when the write fails.
    */
   public synchronized void purgeWithSave(String logFile, String purgeFile) {
      // Writes a snapshot of the list; the list is kept unless the write succeeded.
      if (writeEvents(purgeFile, false, eventList.toArray())) {
         purgeWithoutSave(logFile);
      }
   }
}
