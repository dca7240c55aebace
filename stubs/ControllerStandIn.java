// Stands in for the RAID controller device: its state (controllers, disks cut into segments, RAID
// groups with members, spares, tasks, events, update counts) and its answers to the program's
// requests. One instance, shared by ControllerDriver (local link) and ControllerAgent (TCP link).
import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ControllerStandIn {

	static final String[] kinds = { "Controller", "Device", "RaidGroup", "Task", "Event" };

	private static ControllerStandIn instance;

	public ArrayList controllers = new ArrayList();
	private boolean outOfSync;

	// the one instance, read at first use from the scenario the property standin.scenario names
	public static synchronized ControllerStandIn get() {
		if (instance == null) {
			instance = new ControllerStandIn();
			instance.read(System.getProperty("standin.scenario", "stubs/scenarios/default.txt"));
		}
		return instance;
	}

	// resets everything from a scenario; the program's next count poll is then told it is out of sync
	public synchronized void load(String scenarioFile) {
		read(scenarioFile);
		outOfSync = true;
	}

	public synchronized int getControllerCount() {
		return controllers.size();
	}

	public synchronized Controller controller(int number) {
		for (int i = 0; i < controllers.size(); i++)
			if (((Controller) controllers.get(i)).number == number)
				return (Controller) controllers.get(i);
		return null;
	}

	public synchronized String handle(int number, String action, String request) {
		Controller controller = controller(number);
		if (controller == null)
			return fault("System", action, "No Such Controller");
		String type = value(request, "Type");
		if (action.equals("Execute")) {
			String reply = RaidGroupRequests.execute(this, controller, type, request);
			if (reply == null) reply = DeviceRequests.execute(this, controller, type, request);
			if (reply == null) reply = LegacyRequests.execute(this, controller, type, request);
			if (reply == null) reply = TaskRequests.execute(this, controller, type, request);
			if (reply == null) reply = SystemRequests.execute(this, controller, type, request);
			return reply != null ? reply : fault("Unknown request");
		}
		if (type.equals("MasterUpdateCounts")) {
			if (outOfSync) {
				outOfSync = false;
				return fault("System", "Database Error", "GUI Database Out Of Sync");
			}
			// Tasks move only when the program asks for master update counts, so with no polling a
			// rebuild never finishes; a real controller runs its rebuilds in the background
			// whether or not anyone polls.
			controller.advanceTasks();
			StringBuffer buffer = new StringBuffer();
			for (int kind = 0; kind < kinds.length; kind++)
				buffer.append(tag(kinds[kind], "" + controller.master[kind]));
			return tag("MasterUpdateCounts", buffer.toString());
		}
		for (int kind = 0; kind < kinds.length; kind++) {
			ArrayList records = kind == 0 ? controllers : controller.records(kind);
			if (type.equals(kinds[kind] + "UpdateCounts")) {
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < records.size(); i++) {
					Record record = (Record) records.get(i);
					buffer.append(tag(kinds[kind] + "UpdateCount", tag(kinds[kind], "" + record.id()) + tag("Count", "" + record.updateCount)));
				}
				return buffer.toString();
			}
			if (type.equals(kinds[kind] + "Info")) {
				String qualifier = value(request, "Qualifier");
				int id = qualifier.equals("First") ? Integer.MIN_VALUE : Integer.parseInt(value(request, kinds[kind]).trim());
				Record found = null;
				for (int i = 0; i < records.size(); i++) {
					Record record = (Record) records.get(i);
					boolean fits = qualifier.equals("This") ? record.id() == id
						: qualifier.equals("Next") ? record.id() > id : true;
					if (fits && (found == null || record.id() < found.id()))
						found = record;
				}
				if (found != null)
					return tag(kinds[kind] + "Info", found.info());
				if (kind == 2 && qualifier.equals("This")) {
					RaidGroup unused = new RaidGroup();
					unused.number = id;
					unused.status = "Unused";
					return tag("RaidGroupInfo", unused.info());
				}
				return fault("Request", "Get", "None Found");
			}
		}
		return fault("Request", "Get", "Unknown request");
	}

	// a refused Execute request, with a reason the user can read
	public static String fault(String reason) {
		return fault("Request", "Execute", reason);
	}

	static String fault(String code, String subcode, String reason) {
		return tag("Fault", tag("Code", code) + tag("Subcode", subcode) + tag("Reason", reason));
	}

	public static String success() {
		return tag("Response", tag("Status", "Success"));
	}

	public static String tag(String name, String value) {
		return "<si:" + name + ">" + value + "</si:" + name + ">";
	}

	// the text of the first element of that name anywhere in the request, or "" when there is none
	public static String value(String request, String name) {
		int start = request.indexOf("<si:" + name + ">");
		if (start < 0)
			return "";
		start += name.length() + 5;
		int end = request.indexOf("</si:" + name + ">", start);
		return end < 0 ? "" : request.substring(start, end);
	}

	// the number in the first element of that name, or -1 when there is none
	public static long number(String request, String name) {
		try {
			return Long.parseLong(value(request, name).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	// ------------------------------------------------------------------ state

	// a record with an update count; bump() counts a change of it in its own and the master count
	public static abstract class Record {
		public Controller owner;
		public long updateCount;

		abstract int kind();

		abstract int id();

		abstract String info();

		public void bump() {
			updateCount++;
			owner.master[kind()]++;
		}
	}

	public static class Controller extends Record {
		public int number;
		public String chipType;
		public int maxRaidGroups, maxSpares, paths;
		public ArrayList disks = new ArrayList(), groups = new ArrayList(), tasks = new ArrayList(), events = new ArrayList();
		public long[] master = new long[5];
		public int nextTask = 0, nextEvent = 0;

		int kind() { return 0; }
		int id() { return number; }

		String info() {
			return tag("Controller", "" + number) + tag("ChipType", chipType) + tag("MaxRaidGroups", "" + maxRaidGroups)
				+ tag("MaxSpares", "" + maxSpares) + tag("MaxPhysicalPaths", "" + paths) + tag("UpdateCount", "" + updateCount);
		}

		ArrayList records(int kind) {
			return kind == 1 ? disks : kind == 2 ? groups : kind == 3 ? tasks : events;
		}

		public Disk disk(int device) {
			for (int i = 0; i < disks.size(); i++)
				if (((Disk) disks.get(i)).device == device)
					return (Disk) disks.get(i);
			return null;
		}

		public Disk disk(int pathId, int targetId) {
			for (int i = 0; i < disks.size(); i++) {
				Disk disk = (Disk) disks.get(i);
				if (disk.pathId == pathId && disk.targetId == targetId)
					return disk;
			}
			return null;
		}

		public RaidGroup group(int number) {
			for (int i = 0; i < groups.size(); i++)
				if (((RaidGroup) groups.get(i)).number == number)
					return (RaidGroup) groups.get(i);
			return null;
		}

		public Task task(int number) {
			for (int i = 0; i < tasks.size(); i++)
				if (((Task) tasks.get(i)).number == number)
					return (Task) tasks.get(i);
			return null;
		}

		// adds a record to its list, owned by this controller, counted as new
		public Record add(Record record) {
			record.owner = this;
			if (record != this)
				records(record.kind()).add(record);
			record.bump();
			return record;
		}

		// removes a record from its list, counted as gone
		public void remove(Record record) {
			records(record.kind()).remove(record);
			master[record.kind()]++;
		}

		public Event addEvent(String level, String text) {
			Event event = new Event();
			event.number = nextEvent++;
			Date now = new Date();
			event.date = new SimpleDateFormat("MM/dd/yy", Locale.US).format(now);
			event.time = new SimpleDateFormat("hh:mm:ss a", Locale.US).format(now);
			event.source = "Controller " + number + " - " + chipType;
			event.level = level;
			event.message = text;
			add(event);
			return event;
		}

		// starts a rebuild of the group's member: the member is Rebuilding until the task completes
		public Task startRebuild(RaidGroup group, Member member) {
			Task task = new Task();
			task.number = nextTask++;
			task.operation = "Restore Redundancy";
			task.params = "RAID Group " + group.number;
			task.status = "Active";
			task.totalUnits = member.capacity;
			task.group = group;
			task.member = member;
			member.status = "Rebuilding";
			group.bump();
			add(task);
			addEvent("Informational", "Restore Redundancy on RAID Group " + group.number + " started");
			return task;
		}

		// an Active task moves a fifth of the way on each count poll (the program polls every 5 s)
		void advanceTasks() {
			for (int i = 0; i < tasks.size(); i++) {
				Task task = (Task) tasks.get(i);
				if (!task.status.equals("Active"))
					continue;
				// Each poll adds a fixed step of a fifth of totalUnits, rounded up and at least 1,
				// so progress follows the number of polls rather than any disk work. With 12 units
				// the step is (12+4)/5 = 3, giving 3, 6, 9, 12, so the task completes on the
				// fourth poll. With 0 units the step is 1, but the minimum keeps completedUnits at
				// 0, so the task completes on the first poll.
				task.completedUnits = Math.min(task.totalUnits, task.completedUnits + Math.max(1, (task.totalUnits + 4) / 5));
				task.tickCount += 50;
				if (task.completedUnits == task.totalUnits) {
					task.status = "Completed";
					task.endTime = new SimpleDateFormat("MM/dd/yy hh:mm:ss a", Locale.US).format(new Date());
					task.remaining = "0";
					if (task.member != null) {
						task.member.status = "Online";
						task.group.status = "Online";
						task.group.bump();
					}
					addEvent("Informational", task.operation + " on " + task.params + " completed");
				}
				task.bump();
			}
		}
	}

	public static class Disk extends Record {
		public int device, pathId, targetId;
		public String model = "", serialNumber = "", status = "Healthy", logicalDeviceType = "Disk";
		public long capacity;
		public boolean passThru;
		public ArrayList segments = new ArrayList();

		int kind() { return 1; }
		int id() { return device; }

		String info() {
			StringBuffer buffer = new StringBuffer(tag("Device", "" + device) + tag("PathId", "" + pathId)
				+ tag("TargetId", "" + targetId) + tag("Model", model) + tag("SerialNumber", serialNumber)
				+ tag("Capacity", "" + capacity) + tag("Status", status) + tag("PassThru", passThru ? "Yes" : "No")
				+ tag("LogicalDeviceType", logicalDeviceType) + tag("UpdateCount", "" + updateCount));
			for (int i = 0; i < segments.size(); i++) {
				Segment segment = (Segment) segments.get(i);
				buffer.append(tag("Segment", tag("Device", "" + device) + tag("PathId", "" + pathId)
					+ tag("TargetId", "" + targetId) + tag("StartingPlbn", "" + segment.startingPlbn)
					+ tag("Capacity", "" + segment.capacity) + tag("Status", segment.status)
					+ tag("RaidGroup", segment.raidGroup)));
			}
			return buffer.toString();
		}

		// the segment starting at that block, or null
		public Segment segment(long startingPlbn) {
			for (int i = 0; i < segments.size(); i++)
				if (((Segment) segments.get(i)).startingPlbn == startingPlbn)
					return (Segment) segments.get(i);
			return null;
		}
	}

	// part of a disk; a change to it is bumped on its disk
	public static class Segment {
		public long startingPlbn, capacity;
		public String status = "Available"; // Available, Dedicated Spare, Global Spare, Legacy Spare, Member, Orphan
		public String raidGroup = "N/A";
	}

	public static class RaidGroup extends Record {
		public int number;
		public String label = "", status = "Online", validateState = "Complete", metadataFormat = "New";
		public String configuration = "Contiguous", writeCheckPointing = "No", returnDirtyData = "No";
		public long capacity, chunkSize = 128;
		public ArrayList members = new ArrayList();

		int kind() { return 2; }
		int id() { return number; }

		String info() {
			StringBuffer buffer = new StringBuffer(tag("RaidGroup", "" + number) + tag("Label", label)
				+ tag("Status", status) + tag("ValidateState", validateState) + tag("MetadataFormat", metadataFormat)
				+ tag("Configuration", configuration) + tag("MemberCount", "" + members.size())
				+ tag("Capacity", "" + capacity) + tag("ChunkSize", "" + chunkSize)
				+ tag("WriteCheckPointing", writeCheckPointing) + tag("ReturnDirtyData", returnDirtyData)
				+ tag("UpdateCount", "" + updateCount));
			for (int i = 0; i < members.size(); i++) {
				Member member = (Member) members.get(i);
				buffer.append(tag("Member", tag("Member", "" + member.member) + tag("Status", member.status)
					+ tag("PathId", "" + member.pathId) + tag("TargetId", "" + member.targetId)
					+ tag("StartingPlbn", "" + member.startingPlbn) + tag("Capacity", "" + member.capacity)));
			}
			return buffer.toString();
		}
	}

	// a member of a RAID group; a change to it is bumped on its group
	public static class Member {
		public int member, pathId, targetId;
		public String status = "Online"; // Online, Failed, Rebuilding
		public long startingPlbn, capacity;
	}

	public static class Task extends Record {
		public int number, priority = 5;
		public String operation = "", params = "", status = "Pending", startTime = "Immediately";
		public String endTime = "N/A", remaining = "N/A", interval = "N/A";
		public long completedUnits, totalUnits, tickCount;
		public RaidGroup group; // for a rebuild: the group and the member it restores
		public Member member;

		int kind() { return 3; }
		int id() { return number; }

		String info() {
			return tag("Task", "" + number) + tag("Operation", operation) + tag("Params", params)
				+ tag("Status", status) + tag("Priority", "" + priority) + tag("StartTime", startTime)
				+ tag("EndTime", endTime) + tag("Remaining", remaining) + tag("UpdateCount", "" + updateCount)
				+ tag("CompletedUnits", "" + completedUnits) + tag("TotalUnits", "" + totalUnits)
				+ tag("TickCount", "" + tickCount) + tag("Interval", interval);
		}
	}

	public static class Event extends Record {
		public int number;
		public String date, time, source, type = "Controller", level, message;

		int kind() { return 4; }
		int id() { return number; }

		String info() {
			return tag("Event", "" + number) + tag("EventDate", date) + tag("EventTime", time)
				+ tag("EventSource", source) + tag("EventType", type) + tag("EventLevel", level)
				+ tag("EventMessage", message) + tag("UpdateCount", "" + updateCount);
		}
	}

	// ------------------------------------------------------------------ scenario files

	// the line format is described at the top of stubs/scenarios/default.txt
	private void read(String scenarioFile) {
		controllers = new ArrayList();
		outOfSync = false;
		Controller controller = null;
		Disk disk = null;
		RaidGroup group = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(scenarioFile));
			for (String line; (line = reader.readLine()) != null;) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				int space = line.indexOf(' ');
				String word = space < 0 ? line : line.substring(0, space);
				String[] f = space < 0 ? new String[0] : line.substring(space + 1).split(",", word.equals("event") ? 2 : -1);
				for (int i = 0; i < f.length; i++)
					f[i] = f[i].trim();
				if (word.equals("controller")) {
					controller = new Controller();
					controller.number = controllers.size();
					controller.chipType = f[0];
					controller.maxRaidGroups = Integer.parseInt(f[1]);
					controller.maxSpares = Integer.parseInt(f[2]);
					controller.paths = Integer.parseInt(f[3]);
					controllers.add(controller);
					controller.add(controller);
				} else if (word.equals("disk")) {
					disk = new Disk();
					disk.device = controller.disks.size();
					disk.pathId = Integer.parseInt(f[0]);
					disk.targetId = Integer.parseInt(f[1]);
					disk.capacity = Long.parseLong(f[2]);
					disk.status = f[3];
					disk.passThru = f[4].equals("Yes");
					disk.model = f[5];
					disk.serialNumber = f[6];
					controller.add(disk);
				} else if (word.equals("segment")) {
					Segment segment = new Segment();
					segment.startingPlbn = Long.parseLong(f[0]);
					segment.capacity = Long.parseLong(f[1]);
					segment.status = f[2];
					segment.raidGroup = f.length > 3 ? f[3] : "N/A";
					disk.segments.add(segment);
				} else if (word.equals("group")) {
					group = new RaidGroup();
					group.number = Integer.parseInt(f[0]);
					group.label = f[1];
					group.status = f[2];
					group.validateState = f[3];
					group.metadataFormat = f[4];
					group.configuration = f[5];
					group.capacity = Long.parseLong(f[6]);
					group.chunkSize = Long.parseLong(f[7]);
					controller.add(group);
				} else if (word.equals("member")) {
					Member member = new Member();
					member.member = group.members.size();
					member.status = f[0];
					member.pathId = Integer.parseInt(f[1]);
					member.targetId = Integer.parseInt(f[2]);
					member.startingPlbn = Long.parseLong(f[3]);
					member.capacity = Long.parseLong(f[4]);
					group.members.add(member);
				} else if (word.equals("task")) {
					Task task = new Task();
					task.number = controller.nextTask++;
					task.operation = f[0];
					task.params = f[1];
					task.status = f[2];
					task.totalUnits = Long.parseLong(f[3]);
					task.completedUnits = Long.parseLong(f[4]);
					if (f.length > 5) {
						task.group = controller.group(Integer.parseInt(f[5]));
						task.member = (Member) task.group.members.get(Integer.parseInt(f[6]));
					}
					controller.add(task);
				} else if (word.equals("event")) {
					controller.addEvent(f[0], f[1]);
				}
			}
			reader.close();
		} catch (Exception e) {
			throw new RuntimeException("Scenario " + scenarioFile + ": " + e, e);
		}
	}
}
