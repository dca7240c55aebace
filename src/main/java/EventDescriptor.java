/**
 * Holds one log event's fields and exposes them by column index for display and sorting. Every
 * constructor calls nuke() first, so values from parseXml or the int argument replace the
 * defaults. Reads, comparisons and XML loading all go through the inherited getValue,
 * compareFields and parseElement, each given a field name taken from fieldNameLookUp.
 */
public class EventDescriptor extends AbstractDescriptor {
  public int Event;
  public String EventDate; //The date of the event
  public String EventTime;
  public String EventSource; //The source generating the event
  public String EventType; //The type of log entry
  public String EventLevel;
  public String EventMessage; //The actual message for the event


  /**
   * Entries come in pairs, and only the second entry of each pair is read, at index*2+1. Column 0
   * reads entry 1 (EventDate), and column 6 reads entry 13 (Event).
   */
  private String[] fieldNameLookUp = {"EventDate", "EventDate",
                                      "EventTime", "EventTime",
                                      "EventSource", "EventSource",
                                      "EventType", "EventType", "EventLevel", "EventLevel", "EventMessage", "EventMessage", "Event", "Event"};

  public static final String[] fieldNames = {"EventDate", "EventTime", "EventSource", "EventType", "EventLevel", "EventMessage"};
  /**
   * Sample texts paired by index with fieldNames; the table model passes both to setColumns, so
   * the two arrays must keep the same order and length.
   */
  public static final String [] maxFieldText =
  {"XEventDate",
  "Xhh:mm:ss PM",
  "Controller 0 - Sil3114r5",
  "XApplicationX",
  "XInformationalX",
  "XEventMessageXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX",
  };

  EventDescriptor() {
    nuke();
  }

  EventDescriptor(int Event) {
    nuke();
    this.Event = Event;
  }

  EventDescriptor(String data) {
    nuke();
    parseXml(data);
  }

  /**
   * The defaults are the values a caller sees for any field the parsed XML does not set. Event
   * starts at -1, and EventSource starts at "N/A".
   */
  public void nuke() { // Reset to defaults
    this.Event = -1;
    this.EventDate = null;
    this.EventTime = null;
    this.EventSource = "N/A";
    this.EventType = null;
    this.EventLevel = null;
    this.EventMessage = "Unknown";
  }

  public synchronized Object clone() { // Copy of all fields
    EventDescriptor newDescriptor = new EventDescriptor();
    newDescriptor.Event = Event;
    newDescriptor.EventDate = EventDate;
    newDescriptor.EventTime = EventTime;
    newDescriptor.EventSource = EventSource;
    newDescriptor.EventType = EventType;
    newDescriptor.EventLevel = EventLevel;
    newDescriptor.EventMessage = EventMessage;
    return newDescriptor;
  }

  public synchronized void parseXml(String data) {
    XmlData xmlData = new XmlData(data);
    // Each element of the XML text is handed, with the lookup table, to parseElement, which
    // assigns the matching field.
    while (xmlData.getNextElement()) {
      if (xmlData.element.equals("EventTime")) {
      }
      if (parseElement(fieldNameLookUp, xmlData.element, xmlData.elementValue)) {
      }
    }
  }

  public String getFieldValue(int fieldIndicator) {
    String value = "";
    // Only indicators 0 to 6 are read; an indicator of 7 or more yields an empty string, while a
    // negative one reaches the array and throws.
    if (fieldIndicator < fieldNameLookUp.length/2) {
      value += getValue(fieldNameLookUp[fieldIndicator*2+1]);
    }
    return value;
  }

  public int compare(EventDescriptor compareEvent, SortDescriptor sortDescriptor) {
    // The result of compareFields is collapsed to -1, 0 or 1 and its sign is reversed when
    // direction is 1. A result of 5 with direction 1 returns -1.
    long result = compareFields(fieldNameLookUp[sortDescriptor.field*2+1], compareEvent);
    if (sortDescriptor.direction == 1) {
      if (result >= 1) {
        return -1;
      } else if (result == 0) {
        return 0;
      } else {
        return 1;
      }
    } else {
      if (result >= 1) {
        return 1;
      } else if (result == 0) {
        return 0;
      } else {
        return -1;
      }
    }
  }

  public String getFieldName(int fieldIndicator) {
    return fieldNames[fieldIndicator];
  }

}
