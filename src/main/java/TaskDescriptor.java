/*
 * Holds one task's state as read from an XML record, and derives from it the sort keys, a progress
 * percentage and a time-remaining estimate. A constructor or parseXml fills the text fields
 * through the element-to-field table, then calls deriveProgress, which compares tick and block
 * counts with those kept from the previous parse. That stored tick and block state ties successive
 * parseXml calls on the same instance together, so the estimate needs repeated parses of an active
 * task. The compare methods and getFieldValue reach fields by index through the same table.
 */
import java.util.ArrayList;

class TaskDescriptor extends AbstractDescriptor {
    private boolean DebugTask = false;
    public long task;                   // Task Id
    public String status;               // Task Status
    public String priority;             // Task Priority
    public String operation;            // Operation Type
    public String parameters;           // Operation Parameters
    public String startTime;            // Start Time
    public String endTime;              // End Completion Time
    public String updateCount;          // update count reported for the task --info only
    public String type;                 // Task Type
    public String interval;             // scheduled Task InterVal
    public String errorCategory;        // Error Category
    public String errorDescription;     // Error Description
    public String progress;             // Current Task progress; i.e. how many block completed;  task only
    public String remaining;            // for active task, estimated time remaining
    public long totalBlocks;            // not sure if the total blocks always in unsigned int or unsigned __int64
    public long blocksDone;
    public boolean active;              // true if active;
    public boolean done;                // job finished
    public boolean valid;
    public int internalUpdateCount;        // used to check if resort needed
    public int intInterval;
    public int intPriority;
    public int intProgress;
    public long startTimeSeconds;
    public long endTimeSeconds;
    public int remainingSeconds;
    public int sampleCount;

    public long tickCount;
    long lastTickCount;
    long lastBlocksDone;
    ArrayList deltaTicksList;
    ArrayList deltaBlocksList;
    ArrayList data;
    ArrayList field;
    int blocksPerTick;
    int lastBlocksPerTick;

    final int MAX_SAMPLES = 5;
    final int MIN_SAMPLE_COUNT = 5;

    final int PENDING = 0x0001;
    final int ACTIVE = 0x0002;
    final int SUSPENDED = 0x0004;
    final int CANCELED = 0x0008;
    final int COMPLETED = 0x0010;
    final int FAILED = 0x0020;
    final int BLOCKED = 0x0040;
    final int STATE_MASK = 0x007F;

    static final int FIELD_TASK_ID = 0;
    static final int FIELD_OPERATION = 1;
    static final int FIELD_PARAMETERS = 2;
    static final int FIELD_STATE = 3;
    static final int FIELD_PRIORITY = 4;
    static final int FIELD_TYPE = 5;
    static final int FIELD_INTERVAL = 6;
    static final int FIELD_PROGRESS = 7;
    static final int FIELD_REMAINING = 8;
    static final int FIELD_START_TIME = 9;
    static final int FIELD_END_TIME = 10;

    // pairs of XML element name and field name
    private String[] fieldNameLookUp = {
	"Task",	"task",				// 0-1
	"Operation",	"operation",		// 2-3
	"Params",	"parameters",		// 4-5
	"Status",	"status",		// 6-7
	"Priority",	"priority",		// 8-9
	"Progress",	"progress",		// 10-11
	"StartTime",	"startTime",		// 12-13
	"EndTime",	"endTime",		// 14-15
	"Remaining",	"remaining",		// 16-17
	"UpdateCount",	"updateCount",		// 18-19
	"CompletedUnits", "blocksDone",		// 20-21
	"TotalUnits", "totalBlocks",		// 22-23
	"TickCount", "tickCount",		// 24-25
	"Interval", "interval",		// 26-27
	"Ticker", "tickCount1",		// 28-29
	"Ticker", "tickCount1",		// 30-31
	"Ticker", "tickCount1",		// 32-33
	"Ticker", "tickCount1",		// 34-35
	"Ticker", "tickCount1",		// 36-37
	"Ticker", "tickCount1",		// 38-39
	"Ticker", "tickCount1",		// 40-41
    };
    
    
    /**
     * Display headers indexed by getFieldName, valid only for indices 0 to 8.
     */
    static final String fieldNames[] = { "Task", "Operation", "Parameters", "Status", "Priority",
					      "Progress", "Start Time", "End Time", "Remaining" };
    TaskDescriptor() {
	nuke();
    }
    
    /**
     * nuke runs first so that any element missing from the XML keeps its default text rather than
     * null, which the equals calls in parseXml and deriveProgress would not accept.
     */
    TaskDescriptor(String data) {
	nuke();
	this.parseXml(data);
    }

    /**
     * Resets the text fields to their "Unknown" or "N/A" defaults and replaces every list with a
     * new empty one, which drops any remaining-time samples.
     */
    public void nuke() {
	task = 0L;
	operation = "Unknown";
	parameters = "Unknown";
	type = "Unknown";
	interval = "N/A";
	startTime = "Unknown";
	endTime = "N/A";
	status = "Unknown";
	priority = "N/A";
	progress = "N/A";
	remaining = "N/A";
	updateCount = "Unknown";
	active = false;
	valid = true;
	blocksDone = 0;
	totalBlocks = 0;
	sampleCount = 0;
	deltaTicksList = new ArrayList();
	deltaBlocksList = new ArrayList();
	internalUpdateCount = 0;
	data = new ArrayList();
	field = new ArrayList();
	
    }
    
    static final String fieldContentsMaxWidth[] = { "X Task X",
	    "XX Reconfigure RAID Set XX",
	    "X Raid Set 31, Member 15 X",
	    "XX Status XX",
	    "X Priority X",
	    "X Progress X",
	    "XX 00:00:00 00/00/00 XX",
	    "XX 00:00:00 00/00/00 XX",
	    "XX XXXXXXX XX",
	    "XX XXXXXXX XX",
	    "XX XXXXXXX XX"
	    };

    /**
     * Turns "MM/DD/YY HH:MM:SS AM" into a sortable count that treats every month as 31 days, so it
     * orders timestamps rather than giving real elapsed time. For "07/16/99 09:24:52 AM" it gives
     * 52 + 24*60 + 9*3600 + 16*86400 + 7*2678400 + 99*32140800 = 3202104292.
     */
    private long convertToSeconds(String timeStamp) {
	// sample timeStamp = "07/16/99 09:24:52 AM"
	int CLK_K_SECONDS_PER_MINUTE = 60;
	int CLK_K_MINUTES_PER_HOUR = 60;
	int CLK_K_HOURS_PER_DAY = 24;
	int CLK_K_MAX_DAYS_PER_MONTH = 31;
	int CLK_K_MONTHS_PER_YEAR = 12;
	int CLK_K_YEARS_PER_CENTURY = 100;
	int CLK_K_SECONDS_PER_HOUR = CLK_K_SECONDS_PER_MINUTE * CLK_K_MINUTES_PER_HOUR;
	int CLK_K_SECONDS_PER_DAY = CLK_K_SECONDS_PER_HOUR * CLK_K_HOURS_PER_DAY;
	int CLK_K_SECONDS_PER_MONTH = CLK_K_MAX_DAYS_PER_MONTH * CLK_K_SECONDS_PER_DAY;
	int CLK_K_SECONDS_PER_YEAR = CLK_K_SECONDS_PER_MONTH * CLK_K_MONTHS_PER_YEAR;

	int month, date, year, hour, minute, second;
	try {
	    int startIndex = 0;
	    int endIndex = timeStamp.indexOf("/", startIndex);
	    month =Integer.parseInt(timeStamp.substring(startIndex, endIndex));
	    startIndex = endIndex + 1;

	    endIndex = timeStamp.indexOf("/", startIndex);
	    date =Integer.parseInt(timeStamp.substring(startIndex, endIndex));
	    startIndex = endIndex + 1;

	    endIndex = timeStamp.indexOf(" ", startIndex);
	    year =Integer.parseInt(timeStamp.substring(startIndex, endIndex));
	    startIndex = endIndex + 1;

	    // This search starts at index 0, which still finds the hour's colon because the date part
	    // holds none.
	    endIndex = timeStamp.indexOf(":");
	    hour =Integer.parseInt(timeStamp.substring(startIndex, endIndex));
	    startIndex = endIndex + 1;

	    endIndex = timeStamp.indexOf(":", startIndex);
	    minute =Integer.parseInt(timeStamp.substring(startIndex, endIndex));
	    startIndex = endIndex + 1;

	    endIndex = timeStamp.indexOf(" ", startIndex);
	    second =Integer.parseInt(timeStamp.substring(startIndex, endIndex));
	    startIndex = endIndex + 1;

	    endIndex = timeStamp.length();
	    
	    // 12 AM is hour 0, 12 PM is hour 12
	    if (hour == 12)
		hour = 0;
	    // Anything after the seconds other than "PM" is taken as AM; if no space follows the
	    // seconds, indexOf gives -1, substring throws and the method returns 0.
	    if (timeStamp.substring(startIndex, endIndex).equals("PM"))
		hour += 12;
	}
	catch (Exception e) {
	    // Any malformed stamp, such as a missing separator or a non-numeric part, ends up here, so
	    // bad times sort as the smallest value.
	    return 0;
	}
	    

	// The year is cast to long because 99 * 32140800 already exceeds the int range.
	return (second 
		+ minute * CLK_K_SECONDS_PER_MINUTE
		+ hour * CLK_K_SECONDS_PER_HOUR
		+ date * CLK_K_SECONDS_PER_DAY
		+ month * CLK_K_SECONDS_PER_MONTH
		+ (long)year * CLK_K_SECONDS_PER_YEAR);
    }

    /**
     * Loads one XML record into this descriptor and refreshes every derived value; it is
     * synchronized because deriveProgress reads and rewrites the sample lists and last counts.
     */
    public synchronized void parseXml(String data) {
	XmlData xmlData = new XmlData(data);
	Utility.println(data, DebugTask);
	while (xmlData.getNextElement()) {
	    if (!xmlData.element.equals("StartTime")) {
	    }
	    else if (xmlData.element.equals("EndTime")) {
	    }

	    // Field assignment itself is done by parseElement using the pair table; a false return is
	    // only logged and parsing goes on with the next element.
	    if (!parseElement(fieldNameLookUp, xmlData.element, xmlData.elementValue)) {
		Utility.println("don't understand "+xmlData.element);
	    }
	}
	Utility.println("!!!tickCount "+tickCount, DebugTask);
	// This test is case sensitive, while deriveProgress tests "Active" ignoring case, so a status
	// such as "ACTIVE" leaves active false yet still collects samples.
	if (status.equals("Active"))
	    active = true;
	else
	    active = false;

	// Runs after active is set, since the percentage branch inside it depends on that flag.
	deriveProgress(); // also derives the remaining time

	// Completed, Failed and Canceled, in any letter case, count as finished.
	if (status.equalsIgnoreCase("Completed") ||
	    status.equalsIgnoreCase("Failed") ||
	    status.equalsIgnoreCase("Canceled")) {
	    done = true;
	}
	else {
	    done = false;
	}

	// Bumped on every parse so a holder can tell the descriptor changed.
	internalUpdateCount++;

        // Replaces the progress text that deriveProgress just wrote; for example 250 of 1000
        // blocks gives "25 %", and an inactive task or a zero total gives an empty string.
        if (active && totalBlocks != 0) {
            progress = "" + 
                ((blocksDone * 100L) / totalBlocks) + " %";
        }
        else {
            progress = "";
        }
    }

    /**
     * Fills the sort keys and the remaining-time estimate. Unknown values become the type's
     * MAX_VALUE so that they sort after known ones.
     */
    public void deriveProgress() {
	int CLK_K_SECONDS_PER_MINUTE = 60;
	int CLK_K_MINUTES_PER_HOUR = 60;
	int CLK_K_HOURS_PER_DAY = 24;
	int CLK_K_MAX_DAYS_PER_MONTH = 31;
	int CLK_K_MONTHS_PER_YEAR = 12;
	int CLK_K_YEARS_PER_CENTURY = 100;
	int CLK_K_SECONDS_PER_HOUR = CLK_K_SECONDS_PER_MINUTE * CLK_K_MINUTES_PER_HOUR;
	int CLK_K_SECONDS_PER_DAY = CLK_K_SECONDS_PER_HOUR * CLK_K_HOURS_PER_DAY;
	int CLK_K_SECONDS_PER_MONTH = CLK_K_MAX_DAYS_PER_MONTH * CLK_K_SECONDS_PER_DAY;
	int CLK_K_SECONDS_PER_YEAR = CLK_K_SECONDS_PER_MONTH * CLK_K_MONTHS_PER_YEAR;
	final String units[] = { "Second", "Minute", "Hour", "Day", "Month" };
	final int unitValues[] = { 1, 
				      CLK_K_SECONDS_PER_MINUTE, CLK_K_SECONDS_PER_HOUR,
				      CLK_K_SECONDS_PER_DAY, CLK_K_SECONDS_PER_MONTH };

	// "Immediately" becomes Long.MAX_VALUE, which places tasks without a fixed start after all
	// dated ones.
	if (startTime.equals("Immediately")) {
	    startTimeSeconds = Long.MAX_VALUE;
	}
	else {
	    startTimeSeconds = convertToSeconds(startTime);
	}
	if (endTime.equalsIgnoreCase("N/A")) {
	    endTimeSeconds = Long.MAX_VALUE;
	}
	else {
	    endTimeSeconds = convertToSeconds(endTime);
	}
	
	// Set to the unknown value on every call; the interval text is not parsed.
	intInterval = Integer.MAX_VALUE;

	if (priority.equalsIgnoreCase("N/A")) {
	    intPriority = Integer.MAX_VALUE;
	}
	else {
	    // A priority other than "N/A" that is not a plain integer makes parseInt throw
	    // NumberFormatException out of this method and out of parseXml.
	    intPriority = Integer.parseInt(priority);
	}

	if (active && totalBlocks > 0) {
	    // blocksDone*100 is computed in long before dividing, so large block counts do not
	    // overflow.
	    intProgress = (int)((blocksDone)*100 / totalBlocks);
	    progress = (new Integer(intProgress)).toString() + '%';
	}
	else {
	    intProgress = Integer.MAX_VALUE;
	    progress = "N/A";
	}

	Utility.println("sampleCount "+sampleCount, DebugTask);
	Utility.println("task.tickCount "+tickCount, DebugTask);
	// Any non-active status discards the samples, so a task that resumes starts a fresh estimate.
	if (!status.equalsIgnoreCase("Active")) {
	    Utility.println("not active! ", DebugTask);
	    remaining = "N/A";
	    sampleCount = 0;
	    deltaTicksList.clear();
	    deltaBlocksList.clear();
        }
	else if (sampleCount++ != 0) {
	    int deltaTicks = (int)(tickCount - lastTickCount);
	    int deltaBlocks = (int)(blocksDone - lastBlocksDone);

	    Utility.println("deltaTicks "+deltaTicks, DebugTask);
	    Utility.println("deltaBlocks "+deltaBlocks, DebugTask);


	    // Only calculate remaining time if we have a valid 
	    // number of deltaTicks(>0) and deltaBlocks(>0)
	    if( deltaTicks > 0 && deltaBlocks > 0 )
	    {
		deltaTicksList.add(new Integer(deltaTicks));
		deltaBlocksList.add(new Integer(deltaBlocks));

		int sampleTicks = 0;
		int i;
		// The sums are taken before trimming, so once the lists are full they span up to six
		// deltas before the oldest is dropped.
		for (i = 0; i < deltaTicksList.size(); i++) {
		    sampleTicks += ((Integer)deltaTicksList.get(i)).intValue();
		}
		
		int sampleBlocks = 0;
		for (i = 0; i < deltaBlocksList.size(); i++) {
		    sampleBlocks += ((Integer)deltaBlocksList.get(i)).intValue();
		}
		
		long remainingBlocks = totalBlocks - blocksDone;
		// Calculate the number of blocks/second
		float blocksPerSecond = (float)(sampleBlocks *10 ) / (float)(sampleTicks);     
	    
		if( remainingBlocks > 0 && blocksPerSecond > 0) // don't want to divide by these values
		{
		    // Truncates to whole seconds; no remaining blocks gives 0, shown as "00:00:00".
		    remainingSeconds = (int)(remainingBlocks/blocksPerSecond); 
		}
		else
		{
		    remainingSeconds = 0;
		}
		
		int hour = remainingSeconds / 3600;
		int minute = remainingSeconds % 3600 / 60;
		int second = remainingSeconds % 60;
		
		Utility.println("got to remaining " + remaining, DebugTask);
		// Hours, minutes and seconds under ten get a leading zero; hours are not capped, so long
		// estimates show more than 24 hours.
		remaining = new String( (hour > 9 ? "" : "0") + hour + (minute > 9 ? ":" : ":0") + minute + (second > 9 ? ":" : ":0") + second);
               
		if (deltaTicksList.size() > MAX_SAMPLES)
		    deltaTicksList.remove(0);
		if (deltaBlocksList.size() > MAX_SAMPLES)
		    deltaBlocksList.remove(0);
		
	    }
	}
	
	// Stored on every call, including inactive ones, so the next active parse measures from the
	// latest counts.
	lastTickCount = tickCount;
	lastBlocksDone = blocksDone;
	
    }


    /**
     * Drops the estimate and its samples the same way an inactive status does, and bumps
     * internalUpdateCount so the change is seen as an update.
     */
    public void clearRemainingTime() {
	remaining = "N/A";
	sampleCount = 0;
	deltaTicksList.clear();
	deltaBlocksList.clear();

	internalUpdateCount ++;
    }

    /**
     * Copies each field by assignment, so the clone shares the two sample lists with this object,
     * while data and field get shallow copies of their own.
     */
    public Object clone() {
	TaskDescriptor taskDescriptor = new TaskDescriptor();
	taskDescriptor.task = task;
	taskDescriptor.status = status;
	taskDescriptor.priority = priority;
	taskDescriptor.operation = operation;
	taskDescriptor.parameters = parameters ;
	taskDescriptor.type    = type ;
	taskDescriptor.interval = interval ;
	taskDescriptor.startTime = startTime ;
	taskDescriptor.endTime = endTime ;
	taskDescriptor.updateCount = updateCount ;
	taskDescriptor.errorCategory = errorCategory ;
	taskDescriptor.errorDescription = errorDescription ;
	taskDescriptor.progress = progress ;
	taskDescriptor.remaining = remaining ;
	taskDescriptor.totalBlocks = totalBlocks ;
	taskDescriptor.active = active ;
	taskDescriptor.done = done ;
	taskDescriptor.valid = valid ;
	taskDescriptor.intInterval = intInterval ;
	taskDescriptor.intPriority = intPriority ;
	taskDescriptor.intProgress = intProgress ;
	taskDescriptor.startTimeSeconds = startTimeSeconds ;
	taskDescriptor.endTimeSeconds = endTimeSeconds;
	taskDescriptor.remainingSeconds = remainingSeconds;
	taskDescriptor.sampleCount = sampleCount;
	taskDescriptor.deltaTicksList = deltaTicksList;
	taskDescriptor.deltaBlocksList = deltaBlocksList;
	taskDescriptor.tickCount = tickCount ;
	taskDescriptor.blocksDone = blocksDone ;
	taskDescriptor.blocksPerTick = blocksPerTick ;
	taskDescriptor.lastTickCount = lastTickCount ;
	taskDescriptor.lastBlocksDone = lastBlocksDone ;
	taskDescriptor.lastBlocksPerTick = lastBlocksPerTick ;
	taskDescriptor.internalUpdateCount = internalUpdateCount;
	taskDescriptor.data = (ArrayList)data.clone();
	taskDescriptor.field = (ArrayList)field.clone();
	return taskDescriptor;
    }

    /**
     * An index at or above the number of pairs in the table yields an empty string instead of a
     * lookup.
     */
    public String getFieldValue(int fieldIndicator) {
	String value = "";
	if (fieldIndicator < fieldNameLookUp.length/2)
	    value += getValue(fieldNameLookUp[fieldIndicator*2+1]);

	return value;
    }

    /**
     * Maps the signed result of compareFields to -1, 0 or 1; direction 1 flips the sign so larger
     * values come first.
     */
    public int compare(DeviceDescriptor compareDevice, SortDescriptor sortDescriptor) {
	long result;
	int field = sortDescriptor.field;
	
	// The sort field index is not range-checked, so an index past the table throws
	// ArrayIndexOutOfBoundsException.
	result = compareFields(fieldNameLookUp[field*2+1], compareDevice); 

	// direction 1 sorts descending
	if (sortDescriptor.direction == 1) {
	    
	    if (result >= 1) {
		return -1;
            }
	    else if (result == 0) {
		return 0;
            }
	    return 1;
	}
	else {
	    
	    if (result >= 1) {
		return 1;
	    }
	    else if (result == 0) {
		return 0;
	    }
	    return -1;
	}
    }

    public String getFieldName(int fieldIndicator) {
	return fieldNames[fieldIndicator];
    }

    /**
     * A null task compares as equal rather than throwing; otherwise it applies the same mapping as
     * the device comparison above.
     */
    public int compare(TaskDescriptor compareTask, SortDescriptor sortDescriptor) {
	if (compareTask == null)
	    return 0;
	long result;
	int field = sortDescriptor.field;
	
	result = compareFields(fieldNameLookUp[field*2+1], compareTask); 

	// direction 1 sorts descending
	if (sortDescriptor.direction == 1) {
	    
	    if (result >= 1) {
		return -1;
            }
	    else if (result == 0) {
		return 0;
            }
	    return 1;
	}
	else {
	    
	    if (result >= 1) {
		return 1;
	    }
	    else if (result == 0) {
		return 0;
	    }
	    return -1;
	}
    }
}
