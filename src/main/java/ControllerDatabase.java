/*
 * Keeps one ControllerDescriptor per controller number. initialize clears the list and asks for
 * the first record. Each ControllerInfo reply replaces any entry with the same number, then asks
 * for the next record while initializing or notifies listeners afterwards. A "None Found" fault
 * ends initialization.
 */
import java.util.ArrayList;

/**
 * The controllers of the connected host, read by walking ControllerInfo records.
 */
public class ControllerDatabase extends AbstractDatabase {

   private ArrayList controllerList;

   ControllerDatabase(DatabaseManager databaseManager) {
      super(databaseManager, "Controller");
      controllerList = new ArrayList();
   }

   public synchronized void initialize() {
      super.initialize();
      // A fresh list drops controllers from an earlier read before the walk starts.
      controllerList = new ArrayList();
      // processNewData asks for the next controller after each reply until "None Found".
      getFirst();
   }

   protected synchronized void processNewData(Message message) {
      try {
         XmlData xmlData = new XmlData(message.response);
         if (xmlData.getNextElement()) {
            if (xmlData.element.equals("Fault")) {
               FaultDescriptor faultDescriptor = new FaultDescriptor(xmlData.elementValue);
               // Any other fault, or "None Found" after initialization, is ignored.
               if (initializing && faultDescriptor.reason.equals("None Found")) {
                  initializationComplete();
               }
            } else if (xmlData.element.equals("ControllerInfo")) {
               ControllerDescriptor controllerDescriptor = new ControllerDescriptor(xmlData.elementValue);
               // Removing by number first keeps at most one entry per controller; an updated
               // controller moves to the end of the list.
               remove(controllerDescriptor.controller);
               controllerList.add(controllerDescriptor);
               if (initializing) {
                  // Example: the record for controller 0 asks for the next record after 0, then
                  // the one for 1 asks for the next after 1, until the host answers with the
                  // fault.
                  getNext(controllerDescriptor.controller);
               } else {
                  notifyListeners();
               }
            }
         }
      } catch (Exception exception) {
         // A bad reply is logged with its raw text; entries already added stay.
         ErrorLog.put(exception, "Controller Database Exception\nMessage " + message.response);
      }
   }

   protected synchronized void processUpdateCountsMessage(Message message) {
      processUpdateCounts(message, controllerList, "controller");
   }

   private ControllerDescriptor find(int controller) {
      for (int index = 0; index < controllerList.size(); index++) {
         ControllerDescriptor controllerDescriptor = (ControllerDescriptor)controllerList.get(index);
         if (controllerDescriptor.controller == controller) {
            return controllerDescriptor;
         }
      }
      return null;
   }

   private void remove(int controller) {
      ControllerDescriptor controllerDescriptor = find(controller);
      if (controllerDescriptor != null) {
         controllerList.remove(controllerDescriptor);
      }
   }

   /**
    * Never null: a controller not read yet comes back with chip type "Unknown" and no room for
    * groups or spares.
    */
   public synchronized ControllerDescriptor getController(int controller) {
      ControllerDescriptor controllerDescriptor = find(controller);
      // The default descriptor is not added to the list, so each call for an unread controller
      // builds a new one.
      return (controllerDescriptor == null) ? new ControllerDescriptor(controller) : controllerDescriptor;
   }

   public ControllerDescriptor getConnectedController() {
      return getController(databaseManager.getNexusController());
   }

   public int getMaxPhysicalPathCount() {
      // For a connected controller not yet read, this is 0, the int field's default.
      return getConnectedController().maxPhysicalPaths;
   }
}
