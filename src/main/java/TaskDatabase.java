import java.util.ArrayList;

/**
 * Holds the controller's tasks, walked one by one from the first at start-up and kept current
 * afterwards.
 */
public class TaskDatabase extends AbstractDatabase {

   // The held tasks; a task keeps its descriptor between reads, because the descriptor's
   // remaining-time estimate is built from the history of its reads.
   private ArrayList taskList;

   TaskDatabase(DatabaseManager databaseManager) {

      super(databaseManager, "Task");
      taskList = new ArrayList();
   }

   public synchronized void initialize() {
      super.initialize();
      taskList.clear();
      // getFirst starts the walk; processNewData asks for the next task after each reply until a
      // "None Found" fault ends initialisation.
      getFirst();
   }

   protected synchronized void processNewData(Message message) {
      try {
         XmlData xmlData = new XmlData(message.response);
         if (xmlData.getNextElement()) {
            if (xmlData.element.equals("Fault")) {
               FaultDescriptor faultDescriptor = new FaultDescriptor(xmlData.elementValue);
               // A "None Found" fault ends initialisation. Any other fault, and every fault
               // outside initialisation, is ignored, so an unexpected fault during the walk leaves
               // it unfinished.
               if (initializing && faultDescriptor.reason.equals("None Found")) {
                  initializationComplete();
               }

            } else if (xmlData.element.equals("TaskInfo")) {
               TaskDescriptor taskDescriptor = new TaskDescriptor(xmlData.elementValue);
               // Tasks are matched by task number only.
               TaskDescriptor heldTask = find(taskDescriptor.task);
               // A task already held is updated in place so that its estimate keeps its history.
               if (heldTask != null) {
                  heldTask.parseXml(xmlData.elementValue);
               } else {
                  taskList.add(taskDescriptor);
               }
               // While initialising, each reply asks for the task after this one, and listeners
               // are not told about each task. After that, every reply notifies them.
               if (initializing) {
                  getNext(taskDescriptor.task);
               } else {
                  notifyListeners();
               }
            }
         }
      } catch (Exception exception) {
         // A reply that fails to parse is logged with its raw text and then dropped. During
         // initialisation no next request is sent, so the walk stops at that point.
         ErrorLog.put(exception, "Task Database Exception\nMessage " + message.response);
      }
   }

   protected synchronized void processUpdateCountsMessage(Message message) {
      processUpdateCounts(message, taskList, "task");
   }

   /**
    * A linear scan that returns the first task with that number, or null.
    */
   private TaskDescriptor find(long task) {
      for (int i = 0; i < taskList.size(); i++) {
         TaskDescriptor taskDescriptor = (TaskDescriptor)taskList.get(i);
         if (taskDescriptor.task == task) {
            return taskDescriptor;
         }
      }
      return null;
   }

   // Callers receive copies, so changes they make do not alter the held tasks.
   public synchronized ArrayList getTaskList() {
      ArrayList requestedTaskList = new ArrayList();
      for (int i = 0; i < taskList.size(); i++) {
         requestedTaskList.add(((TaskDescriptor)taskList.get(i)).clone());
      }
      return requestedTaskList;
   }

   // The lowest task number held, 0 when none is held.
   public synchronized long getMinTaskNumber() {
      long minTaskNumber = 0;
      for (int i = 0; i < taskList.size(); i++) {
         long task = ((TaskDescriptor)taskList.get(i)).task;
         // i == 0 seeds the minimum from the first task. Held tasks 5 and 3 give 3, not 0.
         if (i == 0 || task < minTaskNumber) {
            minTaskNumber = task;
         }
      }
      return minTaskNumber;
   }

   public synchronized void deleteTask(String task) {
      // A task text that is not a number throws NumberFormatException. An unknown number leaves
      // the list unchanged and notifies nobody.
      TaskDescriptor taskDescriptor = find(Long.parseLong(task));
      if (taskDescriptor != null) {
         taskList.remove(taskDescriptor);
         notifyListeners();
      }
   }
}
