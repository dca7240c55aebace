// Stand-in for the controller firmware's Execute requests of the Device menu; part of the ControllerStandIn chain.
// CreateSpare and DeleteSpare of Type Global or Dedicated (Legacy is LegacyRequests'), DeleteMember,
// DeleteOrphan and MakePassThru, each with its params as the program's boxes write them.
public class DeviceRequests {
	static String execute(ControllerStandIn standIn, ControllerStandIn.Controller controller, String type, String request) {
		boolean legacy = ControllerStandIn.value(ControllerStandIn.value(request, "SpareParams"), "Type").equals("Legacy");
		if (type.equals("CreateSpare") && !legacy)
			return createSpare(controller, request);
		if (type.equals("DeleteSpare") && !legacy)
			return deleteSpare(controller, request);
		if (type.equals("DeleteMember"))
			return deleteMember(controller, request);
		if (type.equals("DeleteOrphan"))
			return deleteOrphan(controller, request);
		if (type.equals("MakePassThru"))
			return makePassThru(controller, request);
		return null;
	}

	static long number(String request, String name) {
		try {
			return Long.parseLong(ControllerStandIn.value(request, name).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	// the segment a request names by Device and StartingPlbn, or null
	static ControllerStandIn.Segment segment(ControllerStandIn.Controller controller, String request) {
		ControllerStandIn.Disk disk = controller.disk((int) number(request, "Device"));
		return disk == null ? null : disk.segment(number(request, "StartingPlbn"));
	}

	// Type (Global or Dedicated), Device, StartingPlbn, Capacity[, RaidGroup]: the spare takes the
	// segment's first Capacity blocks, the rest stays Available
	static String createSpare(ControllerStandIn.Controller controller, String request) {
		String kind = ControllerStandIn.value(ControllerStandIn.value(request, "SpareParams"), "Type");
		ControllerStandIn.Disk disk = controller.disk((int) number(request, "Device"));
		long startingPlbn = number(request, "StartingPlbn");
		long capacity = number(request, "Capacity");
		String refused = RaidGroupRequests.usable(disk, startingPlbn, capacity);
		if (refused != null)
			return ControllerStandIn.fault(refused);
		if (!kind.equals("Global") && !kind.equals("Dedicated"))
			return ControllerStandIn.fault("Unknown spare type " + kind);
		if (spares(controller) >= controller.maxSpares)
			return ControllerStandIn.fault("The controller already holds its maximum of " + controller.maxSpares + " spares");
		String raidGroup = "N/A";
		if (kind.equals("Dedicated")) {
			ControllerStandIn.RaidGroup group = controller.group((int) number(request, "RaidGroup"));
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

	// Type, Device, StartingPlbn: the spare's space becomes Available
	static String deleteSpare(ControllerStandIn.Controller controller, String request) {
		ControllerStandIn.Segment segment = segment(controller, request);
		if (segment == null || !(segment.status.equals("Global Spare") || segment.status.equals("Dedicated Spare")))
			return ControllerStandIn.fault("There is no spare at LBN " + number(request, "StartingPlbn") + " of device " + number(request, "Device"));
		ControllerStandIn.Disk disk = controller.disk((int) number(request, "Device"));
		String kind = segment.status;
		RaidGroupRequests.free(disk, segment);
		controller.addEvent("Informational", kind + " on device " + disk.device + " deleted");
		return ControllerStandIn.success();
	}

	// RaidGroup, Member: an Online member of an Online redundant group is dropped; its segment
	// becomes Available and the group Reduced
	static String deleteMember(ControllerStandIn.Controller controller, String request) {
		int number = (int) number(request, "RaidGroup");
		ControllerStandIn.RaidGroup group = controller.group(number);
		if (group == null || !group.status.equals("Online") || !redundant(group))
			return ControllerStandIn.fault("RAID Group " + number + " is not an Online redundant RAID Group");
		int index = (int) number(request, "Member");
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

	// Device, StartingPlbn: the orphaned segment becomes Available
	static String deleteOrphan(ControllerStandIn.Controller controller, String request) {
		ControllerStandIn.Segment segment = segment(controller, request);
		if (segment == null || !segment.status.equals("Orphan"))
			return ControllerStandIn.fault("There is no orphan at LBN " + number(request, "StartingPlbn") + " of device " + number(request, "Device"));
		ControllerStandIn.Disk disk = controller.disk((int) number(request, "Device"));
		RaidGroupRequests.free(disk, segment);
		controller.addEvent("Informational", "Orphan on device " + disk.device + " deleted");
		return ControllerStandIn.success();
	}

	// PathId, TargetId, LogicalDeviceType: a disk holding no group or spare is handed to the host
	static String makePassThru(ControllerStandIn.Controller controller, String request) {
		ControllerStandIn.Disk disk = controller.disk((int) number(request, "PathId"), (int) number(request, "TargetId"));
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
