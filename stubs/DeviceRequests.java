// Stand-in for the controller firmware's Execute requests of the Device menu; part of the ControllerStandIn chain.
// CreateSpare and DeleteSpare of Type Global or Dedicated (Legacy is LegacyRequests'), DeleteMember,
// DeleteOrphan and MakePassThru, each with its params as the program's boxes write them.
public class DeviceRequests {
	static String execute(ControllerStandIn standIn, ControllerStandIn.Controller controller, String type, String request) {
		boolean legacy = ControllerStandIn.value(ControllerStandIn.value(request, "SpareParams"), "Type").equals("Legacy");
		if (type.equals("CreateSpare") && !legacy)
			return createSpare(controller, request);
		if (type.equals("DeleteSpare") && !legacy)
			return freeSegment(controller, request, "spare", "Global Spare", "Dedicated Spare");
		if (type.equals("DeleteMember"))
			return deleteMember(controller, request);
		if (type.equals("DeleteOrphan"))
			return freeSegment(controller, request, "orphan", "Orphan");
		if (type.equals("MakePassThru"))
			return makePassThru(controller, request);
		return null;
	}

	// Type (Global or Dedicated), Device, StartingPlbn, Capacity[, RaidGroup]: the spare takes the
	// segment's first Capacity blocks, the rest stays Available
	static String createSpare(ControllerStandIn.Controller controller, String request) {
		String kind = ControllerStandIn.value(ControllerStandIn.value(request, "SpareParams"), "Type");
		ControllerStandIn.Disk disk = controller.disk((int) ControllerStandIn.number(request, "Device"));
		long startingPlbn = ControllerStandIn.number(request, "StartingPlbn");
		long capacity = ControllerStandIn.number(request, "Capacity");
		String refused = RaidGroupRequests.usable(disk, startingPlbn, capacity);
		if (refused != null)
			return ControllerStandIn.fault(refused);
		if (!kind.equals("Global") && !kind.equals("Dedicated"))
			return ControllerStandIn.fault("Unknown spare type " + kind);
		if (spares(controller) >= controller.maxSpares)
			return ControllerStandIn.fault("The controller already holds its maximum of " + controller.maxSpares + " spares");
		String raidGroup = "N/A";
		if (kind.equals("Dedicated")) {
			ControllerStandIn.RaidGroup group = controller.group((int) ControllerStandIn.number(request, "RaidGroup"));
			if (group == null || !group.metadataFormat.equals("New") || !redundant(group))
				return ControllerStandIn.fault("A Dedicated Spare needs a redundant RAID Group");
			for (int i = 0; i < group.members.size(); i++) {
				ControllerStandIn.Member member = (ControllerStandIn.Member) group.members.get(i);
				if (member.pathId == disk.pathId && member.targetId == disk.targetId)
					return ControllerStandIn.fault("Device " + disk.device + " holds a member of RAID Group " + group.number);
			}
			raidGroup = "" + group.number;
		}
		ControllerStandIn.Segment segment = disk.segment(startingPlbn);
		RaidGroupRequests.take(disk, segment, capacity, 0);
		segment.status = kind + " Spare";
		segment.raidGroup = raidGroup;
		// the disk is no longer handed straight to the host
		disk.passThru = false;
		controller.addEvent("Informational", kind + " Spare created on device " + disk.device
			+ (kind.equals("Dedicated") ? " for RAID Group " + raidGroup : ""));
		return ControllerStandIn.success();
	}

	// Device, StartingPlbn of a segment with one of the statuses (what: a spare or an orphan): its
	// space becomes Available
	static String freeSegment(ControllerStandIn.Controller controller, String request, String what, String... statuses) {
		ControllerStandIn.Disk disk = controller.disk((int) ControllerStandIn.number(request, "Device"));
		ControllerStandIn.Segment segment = disk == null ? null : disk.segment(ControllerStandIn.number(request, "StartingPlbn"));
		if (segment == null || !java.util.Arrays.asList(statuses).contains(segment.status))
			return ControllerStandIn.fault("There is no " + what + " at LBN " + ControllerStandIn.number(request, "StartingPlbn") + " of device " + ControllerStandIn.number(request, "Device"));
		controller.addEvent("Informational", segment.status + " on device " + disk.device + " deleted");
		RaidGroupRequests.free(disk, segment);
		return ControllerStandIn.success();
	}

	// RaidGroup, Member: an Online member of an Online redundant group is dropped; its segment
	// becomes Available and the group Reduced
	static String deleteMember(ControllerStandIn.Controller controller, String request) {
		int number = (int) ControllerStandIn.number(request, "RaidGroup");
		ControllerStandIn.RaidGroup group = controller.group(number);
		if (group == null || !group.status.equals("Online") || !redundant(group))
			return ControllerStandIn.fault("RAID Group " + number + " is not an Online redundant RAID Group");
		int index = (int) ControllerStandIn.number(request, "Member");
		if (index < 0 || index >= group.members.size() || !((ControllerStandIn.Member) group.members.get(index)).status.equals("Online"))
			return ControllerStandIn.fault("RAID Group " + number + " has no Online member " + ControllerStandIn.value(request, "Member"));
		ControllerStandIn.Member member = (ControllerStandIn.Member) group.members.get(index);
		ControllerStandIn.Disk disk = controller.disk(member.pathId, member.targetId);
		if (disk != null && disk.segment(member.startingPlbn) != null)
			RaidGroupRequests.free(disk, disk.segment(member.startingPlbn));
		member.status = "Failed";
		group.status = "Reduced";
		group.bump();
		controller.addEvent("Informational", "Member " + index + " deleted from RAID Group " + number + " (" + group.label + "), now Reduced");
		return ControllerStandIn.success();
	}

	// PathId, TargetId, LogicalDeviceType: a disk holding no group or spare is handed to the host
	static String makePassThru(ControllerStandIn.Controller controller, String request) {
		ControllerStandIn.Disk disk = controller.disk((int) ControllerStandIn.number(request, "PathId"), (int) ControllerStandIn.number(request, "TargetId"));
		if (disk == null)
			return ControllerStandIn.fault("No such device");
		if (disk.passThru)
			return ControllerStandIn.fault("Device " + disk.device + " is already a Pass-Thru device");
		for (int i = 0; i < disk.segments.size(); i++) {
			ControllerStandIn.Segment segment = (ControllerStandIn.Segment) disk.segments.get(i);
			if (!segment.status.equals("Available"))
				return ControllerStandIn.fault("Device " + disk.device + " holds a RAID Group or Spare (" + segment.status + ")");
		}
		disk.passThru = true;
		disk.bump();
		controller.addEvent("Informational", "Device " + disk.device + " made a Pass-Thru device");
		return ControllerStandIn.success();
	}

	static int spares(ControllerStandIn.Controller controller) {
		int spares = 0;
		for (int i = 0; i < controller.disks.size(); i++) {
			ControllerStandIn.Disk disk = (ControllerStandIn.Disk) controller.disks.get(i);
			for (int j = 0; j < disk.segments.size(); j++)
				if (((ControllerStandIn.Segment) disk.segments.get(j)).status.endsWith("Spare"))
					spares++;
		}
		return spares;
	}

	static boolean redundant(ControllerStandIn.RaidGroup group) {
		return group.configuration.equals("Mirrored") || group.configuration.equals("Mirrored Striped")
			|| group.configuration.equals("Parity RAID");
	}
}
