// Stand-in for the controller firmware's Execute requests of the Legacy menu; part of the ControllerStandIn chain.
// A legacy ("Old" metadata, bootable) spare starts at block 0 of a disk, as the BIOS makes it;
// legacy groups are made by RaidGroupRequests' CreateRaidGroup with MetadataFormat Old.
public class LegacyRequests {
	static String execute(ControllerStandIn standIn, ControllerStandIn.Controller controller, String type, String request) {
		if (type.equals("ConvertRaidGroup"))
			return convertRaidGroup(controller, request);
		boolean legacy = ControllerStandIn.value(ControllerStandIn.value(request, "SpareParams"), "Type").equals("Legacy");
		if (type.equals("CreateSpare") && legacy)
			return createSpare(controller, request);
		if (type.equals("DeleteSpare") && legacy)
			return DeviceRequests.freeSegment(controller, request, "Legacy Spare", "Legacy Spare");
		if (type.equals("ConvertSpare"))
			return convertSpare(controller, request);
		return null;
	}

	// RaidGroup: the legacy group's metadata is rewritten in the "New" format
	static String convertRaidGroup(ControllerStandIn.Controller controller, String request) {
		int number = (int) ControllerStandIn.number(request, "RaidGroup");
		ControllerStandIn.RaidGroup group = controller.group(number);
		if (group == null || !group.metadataFormat.equals("Old"))
			return ControllerStandIn.fault("RAID Group " + number + " is not a Legacy RAID Group");
		group.metadataFormat = "New";
		group.bump();
		controller.addEvent("Informational", "Legacy RAID Group " + number + " converted");
		return ControllerStandIn.success();
	}

	// Device, StartingPlbn (0), Capacity: the spare takes the first Capacity blocks of the segment
	static String createSpare(ControllerStandIn.Controller controller, String request) {
		ControllerStandIn.Disk disk = controller.disk((int) ControllerStandIn.number(request, "Device"));
		long capacity = ControllerStandIn.number(request, "Capacity");
		ControllerStandIn.Segment segment = disk == null ? null : disk.segment(ControllerStandIn.number(request, "StartingPlbn"));
		if (segment == null || segment.startingPlbn != 0 || !segment.status.equals("Available") || !disk.status.equals("Healthy"))
			return ControllerStandIn.fault("A Legacy Spare must start at the first block of an Available disk");
		if (capacity <= 0 || capacity > segment.capacity)
			return ControllerStandIn.fault("The segment is too small for the Legacy Spare");
		if (DeviceRequests.spares(controller) >= controller.maxSpares)
			return ControllerStandIn.fault("The maximum number of Spares already exists");
		RaidGroupRequests.take(disk, segment, capacity, 0);
		segment.status = "Legacy Spare";
		segment.raidGroup = "N/A";
		controller.addEvent("Informational", "Legacy Spare created on device " + disk.device);
		return ControllerStandIn.success();
	}

	// Device, StartingPlbn: a legacy spare becomes a global spare
	static String convertSpare(ControllerStandIn.Controller controller, String request) {
		ControllerStandIn.Disk disk = controller.disk((int) ControllerStandIn.number(request, "Device"));
		ControllerStandIn.Segment segment = disk == null ? null : disk.segment(ControllerStandIn.number(request, "StartingPlbn"));
		if (segment == null || !segment.status.equals("Legacy Spare"))
			return ControllerStandIn.fault("There is no Legacy Spare there");
		segment.status = "Global Spare";
		disk.bump();
		controller.addEvent("Informational", "Legacy Spare on device " + disk.device + " converted to a Global Spare");
		return ControllerStandIn.success();
	}
}
