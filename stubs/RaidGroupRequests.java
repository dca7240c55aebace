// Stand-in for the controller firmware's Execute requests of the RAID Group menu; part of the ControllerStandIn chain.
// CreateRaidGroup, RebuildRaidGroup, DeleteRaidGroup and BringRaidGroupOnline, each with its
// <si:RaidGroupParams> as the program's boxes write them.
import java.util.ArrayList;

public class RaidGroupRequests {
	static String execute(ControllerStandIn standIn, ControllerStandIn.Controller controller, String type, String request) {
		if (type.equals("CreateRaidGroup"))
			return create(controller, request);
		if (type.equals("RebuildRaidGroup"))
			return rebuild(controller, request);
		if (type.equals("DeleteRaidGroup"))
			return delete(controller, request);
		if (type.equals("BringRaidGroupOnline"))
			return bringOnline(controller, request);
		return null;
	}

	// RaidGroup, Label, Configuration, MetadataFormat, ChunkSize, then one Member (Device,
	// StartingPlbn, Capacity) per segment; each segment gives its first Capacity blocks
	static String create(ControllerStandIn.Controller controller, String request) {
		int number = (int) ControllerStandIn.number(request, "RaidGroup");
		String label = ControllerStandIn.value(request, "Label").trim();
		String configuration = ControllerStandIn.value(request, "Configuration").trim();
		String format = ControllerStandIn.value(request, "MetadataFormat").trim();
		if (number < 0 || number >= controller.maxRaidGroups)
			return ControllerStandIn.fault("RAID Group number must be from 0 to " + (controller.maxRaidGroups - 1));
		if (controller.group(number) != null)
			return ControllerStandIn.fault("RAID Group " + number + " already exists");
		String[] configurations = controller.chipType.equals(GlobalConstants.CTRL_CHIP_3132_R5)
			? GlobalConstants.config3132Strings : GlobalConstants.configFullStrings;
		int config = configurations.length - 1;
		while (config >= 0 && !configurations[config].equals(configuration))
			config--;
		if (config < 0)
			return ControllerStandIn.fault("Configuration " + configuration + " is not supported");
		for (int i = 0; i < controller.groups.size(); i++) {
			ControllerStandIn.RaidGroup group = (ControllerStandIn.RaidGroup) controller.groups.get(i);
			if (format.equals("New") && group.metadataFormat.equals("New") && group.label.equals(label))
				return ControllerStandIn.fault("Label " + label + " is already in use");
		}

		String[] memberTexts = request.split("<si:Member>");
		int count = memberTexts.length - 1;
		// fewest and most members of each configuration, in configFullStrings order
		int[] fewest = { 1, 2, 2, 2, 4, 3 };
		int[] most = { 1, 32, 32, 2, 32, 32 };
		if (count < fewest[config] || count > most[config] || (config == 4 && count % 2 != 0))
			return ControllerStandIn.fault("A " + configuration + " RAID Group cannot have " + count + " member(s)");

		// check every member before anything changes
		ControllerStandIn.Disk[] disks = new ControllerStandIn.Disk[count];
		ControllerStandIn.Segment[] segments = new ControllerStandIn.Segment[count];
		long[] capacities = new long[count];
		for (int i = 0; i < count; i++) {
			String text = memberTexts[i + 1];
			disks[i] = controller.disk((int) ControllerStandIn.number(text, "Device"));
			long startingPlbn = Long.parseLong("0" + ControllerStandIn.value(text, "StartingPlbn").trim());
			capacities[i] = Long.parseLong("0" + ControllerStandIn.value(text, "Capacity").trim());
			String refused = usable(disks[i], startingPlbn, capacities[i]);
			if (refused != null)
				return ControllerStandIn.fault(refused);
			segments[i] = disks[i].segment(startingPlbn);
			for (int j = 0; j < i; j++) {
				if (segments[j] == segments[i])
					return ControllerStandIn.fault("A segment can hold only one member");
				if (disks[j] == disks[i] && !configuration.equals("Concatenated"))
					return ControllerStandIn.fault("The members of a " + configuration + " RAID Group must be on different disks");
			}
		}

		ControllerStandIn.RaidGroup group = new ControllerStandIn.RaidGroup();
		group.number = number;
		group.label = label;
		group.metadataFormat = format.equals("Old") ? "Old" : "New";
		group.configuration = configuration;
		String chunkSize = ControllerStandIn.value(request, "ChunkSize").trim();
		if (chunkSize.length() > 0)
			group.chunkSize = Long.parseLong(chunkSize);
		for (int i = 0; i < count; i++) {
			take(disks[i], segments[i], capacities[i], number);
			ControllerStandIn.Member member = new ControllerStandIn.Member();
			member.member = i;
			member.pathId = disks[i].pathId;
			member.targetId = disks[i].targetId;
			member.startingPlbn = segments[i].startingPlbn;
			member.capacity = capacities[i];
			group.members.add(member);
			group.capacity += capacities[i];
		}
		// the members that hold data: one copy of a mirror, one member's worth less for parity
		if (configuration.equals("Mirrored"))
			group.capacity = capacities[0];
		else if (configuration.equals("Mirrored Striped"))
			group.capacity = capacities[0] * (count / 2);
		else if (configuration.equals("Parity RAID"))
			group.capacity = capacities[0] * (count - 1);
		controller.add(group);
		controller.addEvent("Informational", "RAID Group " + number + " (" + label + ") created as " + configuration);
		return ControllerStandIn.success();
	}

	// RaidGroup, Member (the failed one's number), Device and StartingPlbn of the Available
	// segment that takes its place; the rebuild runs as a Restore Redundancy task
	static String rebuild(ControllerStandIn.Controller controller, String request) {
		int number = (int) ControllerStandIn.number(request, "RaidGroup");
		ControllerStandIn.RaidGroup group = controller.group(number);
		if (group == null)
			return ControllerStandIn.fault("RAID Group " + number + " does not exist");
		if (!group.status.equals("Reduced"))
			return ControllerStandIn.fault("RAID Group " + number + " is not Reduced");
		int index = (int) ControllerStandIn.number(request, "Member");
		if (index < 0 || index >= group.members.size()
			|| !((ControllerStandIn.Member) group.members.get(index)).status.equals("Failed"))
			return ControllerStandIn.fault("RAID Group " + number + " has no failed member " + ControllerStandIn.value(request, "Member"));
		ControllerStandIn.Member member = (ControllerStandIn.Member) group.members.get(index);
		ControllerStandIn.Disk disk = controller.disk((int) ControllerStandIn.number(request, "Device"));
		long startingPlbn = Long.parseLong("0" + ControllerStandIn.value(request, "StartingPlbn").trim());
		String refused = usable(disk, startingPlbn, member.capacity);
		if (refused != null)
			return ControllerStandIn.fault(refused);
		for (int i = 0; i < group.members.size(); i++) {
			ControllerStandIn.Member other = (ControllerStandIn.Member) group.members.get(i);
			if (other != member && other.pathId == disk.pathId && other.targetId == disk.targetId)
				return ControllerStandIn.fault("Device " + disk.device + " already holds a member of RAID Group " + number);
		}

		take(disk, disk.segment(startingPlbn), member.capacity, number);
		// the failed member's old place is given up
		ControllerStandIn.Disk oldDisk = controller.disk(member.pathId, member.targetId);
		if (oldDisk != null) {
			ControllerStandIn.Segment oldSegment = oldDisk.segment(member.startingPlbn);
			if (oldSegment != null && oldSegment.raidGroup.equals("" + number))
				free(oldDisk, oldSegment);
		}
		member.pathId = disk.pathId;
		member.targetId = disk.targetId;
		member.startingPlbn = startingPlbn;
		controller.startRebuild(group, member);
		return ControllerStandIn.success();
	}

	// RaidGroup: the group goes, its members' segments (and its dedicated spares) become Available
	static String delete(ControllerStandIn.Controller controller, String request) {
		int number = (int) ControllerStandIn.number(request, "RaidGroup");
		ControllerStandIn.RaidGroup group = controller.group(number);
		if (group == null)
			return ControllerStandIn.fault("RAID Group " + number + " does not exist");
		for (int i = 0; i < controller.disks.size(); i++) {
			ControllerStandIn.Disk disk = (ControllerStandIn.Disk) controller.disks.get(i);
			for (int j = disk.segments.size() - 1; j >= 0; j--) {
				ControllerStandIn.Segment segment = (ControllerStandIn.Segment) disk.segments.get(Math.min(j, disk.segments.size() - 1));
				if (segment.raidGroup.equals("" + number))
					free(disk, segment);
			}
		}
		// a rebuild of the group under way ends with it
		for (int i = 0; i < controller.tasks.size(); i++) {
			ControllerStandIn.Task task = (ControllerStandIn.Task) controller.tasks.get(i);
			if (task.group == group && (task.status.equals("Active") || task.status.equals("Pending") || task.status.equals("Suspended"))) {
				task.status = "Canceled";
				task.group = null;
				task.member = null;
				task.bump();
			}
		}
		controller.remove(group);
		controller.addEvent("Informational", "RAID Group " + number + " (" + group.label + ") deleted");
		return ControllerStandIn.success();
	}

	// RaidGroup: an Offline group at Minimum comes back, Reduced while a member is still failed
	static String bringOnline(ControllerStandIn.Controller controller, String request) {
		int number = (int) ControllerStandIn.number(request, "RaidGroup");
		ControllerStandIn.RaidGroup group = controller.group(number);
		if (group == null)
			return ControllerStandIn.fault("RAID Group " + number + " does not exist");
		if (!group.status.equals("Offline"))
			return ControllerStandIn.fault("RAID Group " + number + " is not Offline");
		if (!group.validateState.equals("Minimum"))
			return ControllerStandIn.fault("RAID Group " + number + " has too few members to come online");
		group.status = "Online";
		for (int i = 0; i < group.members.size(); i++)
			if (((ControllerStandIn.Member) group.members.get(i)).status.equals("Failed"))
				group.status = "Reduced";
		group.validateState = "Complete";
		group.bump();
		controller.addEvent("Informational", "RAID Group " + number + " (" + group.label + ") brought online");
		return ControllerStandIn.success();
	}

	// null when the disk's Available segment at that block can give that many blocks, else why not
	static String usable(ControllerStandIn.Disk disk, long startingPlbn, long capacity) {
		if (disk == null)
			return "No such device";
		if (!disk.status.equals("Healthy"))
			return "Device " + disk.device + " is not healthy";
		ControllerStandIn.Segment segment = disk.segment(startingPlbn);
		if (segment == null || !segment.status.equals("Available"))
			return "The segment at LBN " + startingPlbn + " of device " + disk.device + " is not available";
		if (capacity <= 0 || capacity > segment.capacity)
			return "The segment at LBN " + startingPlbn + " of device " + disk.device + " is smaller than the capacity asked for";
		return null;
	}

	// the segment's first capacity blocks become a member of the group, the rest stays Available
	static void take(ControllerStandIn.Disk disk, ControllerStandIn.Segment segment, long capacity, int number) {
		if (capacity < segment.capacity) {
			ControllerStandIn.Segment rest = new ControllerStandIn.Segment();
			rest.startingPlbn = segment.startingPlbn + capacity;
			rest.capacity = segment.capacity - capacity;
			disk.segments.add(disk.segments.indexOf(segment) + 1, rest);
			segment.capacity = capacity;
		}
		segment.status = "Member";
		segment.raidGroup = "" + number;
		disk.bump();
	}

	// the segment becomes Available, joined with Available neighbours
	static void free(ControllerStandIn.Disk disk, ControllerStandIn.Segment segment) {
		segment.status = "Available";
		segment.raidGroup = "N/A";
		ArrayList segments = disk.segments;
		int index = segments.indexOf(segment);
		if (index + 1 < segments.size() && ((ControllerStandIn.Segment) segments.get(index + 1)).status.equals("Available"))
			segment.capacity += ((ControllerStandIn.Segment) segments.remove(index + 1)).capacity;
		if (index > 0 && ((ControllerStandIn.Segment) segments.get(index - 1)).status.equals("Available")) {
			((ControllerStandIn.Segment) segments.get(index - 1)).capacity += segment.capacity;
			segments.remove(index);
		}
		disk.bump();
	}
}
