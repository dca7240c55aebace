import java.util.ArrayList;

// Stand-in for the controller firmware's Execute requests of the Legacy menu; part of the ControllerStandIn chain.
// A legacy ("Old" metadata, bootable) spare starts at block 0 of a disk, as the BIOS makes it;
// legacy groups are made by RaidGroupRequests' CreateRaidGroup with MetadataFormat Old.
public class LegacyRequests {
	static String execute(ControllerStandIn standIn, ControllerStandIn.Controller controller, String type, String request) {
		if (type.equals("ConvertRaidGroup"))
			return convertRaidGroup(controller, ControllerStandIn.value(request, "RaidGroupParams"));
		String params = ControllerStandIn.value(request, "SpareParams");
		boolean legacy = ControllerStandIn.value(params, "Type").equals("Legacy");
		if (type.equals("CreateSpare") && legacy)
			return createSpare(controller, params);
		if (type.equals("DeleteSpare") && legacy || type.equals("ConvertSpare"))
			return changeSpare(controller, params, type.equals("ConvertSpare"));
		return null;
	}

	static long number(String params, String name) {
		return Long.parseLong(ControllerStandIn.value(params, name).trim());
	}

	// RaidGroup: the legacy group's metadata is rewritten in the "New" format
	static String convertRaidGroup(ControllerStandIn.Controller controller, String params) {
		int number = (int) number(params, "RaidGroup");
		ControllerStandIn.RaidGroup group = controller.group(number);
		if (group == null || !group.metadataFormat.equals("Old"))
			return ControllerStandIn.fault("RAID Group " + number + " is not a Legacy RAID Group");
		group.metadataFormat = "New";
		group.bump();
		controller.addEvent("Informational", "Legacy RAID Group " + number + " converted");
		return ControllerStandIn.success();
	}

	// Device, StartingPlbn (0), Capacity: the spare takes the first Capacity blocks of the segment
	static String createSpare(ControllerStandIn.Controller controller, String params) {
		ControllerStandIn.Disk disk = controller.disk((int) number(params, "Device"));
		long capacity = number(params, "Capacity");
		ControllerStandIn.Segment segment = disk == null ? null : disk.segment(number(params, "StartingPlbn"));
		if (segment == null || segment.startingPlbn != 0 || !segment.status.equals("Available") || !disk.status.equals("Healthy"))
			return ControllerStandIn.fault("A Legacy Spare must start at the first block of an Available disk");
		if (capacity <= 0 || capacity > segment.capacity)
			return ControllerStandIn.fault("The segment is too small for the Legacy Spare");
		int spares = 0;
		for (int i = 0; i < controller.disks.size(); i++) {
			ArrayList segments = ((ControllerStandIn.Disk) controller.disks.get(i)).segments;
			for (int j = 0; j < segments.size(); j++)
				if (((ControllerStandIn.Segment) segments.get(j)).status.endsWith("Spare"))
					spares++;
		}
		if (spares >= controller.maxSpares)
			return ControllerStandIn.fault("The maximum number of Spares already exists");
		if (segment.capacity > capacity) {
			ControllerStandIn.Segment rest = new ControllerStandIn.Segment();
			rest.startingPlbn = capacity;
			rest.capacity = segment.capacity - capacity;
			disk.segments.add(disk.segments.indexOf(segment) + 1, rest);
			segment.capacity = capacity;
		}
		segment.status = "Legacy Spare";
		disk.bump();
		controller.addEvent("Informational", "Legacy Spare created on device " + disk.device);
		return ControllerStandIn.success();
	}

	// Device, StartingPlbn: a legacy spare deleted (its space Available again, joined to Available
	// neighbours) or converted into a global spare
	static String changeSpare(ControllerStandIn.Controller controller, String params, boolean convert) {
		ControllerStandIn.Disk disk = controller.disk((int) number(params, "Device"));
		ControllerStandIn.Segment segment = disk == null ? null : disk.segment(number(params, "StartingPlbn"));
		if (segment == null || !segment.status.equals("Legacy Spare"))
			return ControllerStandIn.fault("There is no Legacy Spare there");
		if (convert) {
			segment.status = "Global Spare";
		} else {
			segment.status = "Available";
			for (int i = disk.segments.size() - 1; i > 0; i--) {
				ControllerStandIn.Segment before = (ControllerStandIn.Segment) disk.segments.get(i - 1);
				ControllerStandIn.Segment after = (ControllerStandIn.Segment) disk.segments.get(i);
				if (before.status.equals("Available") && after.status.equals("Available")) {
					before.capacity += after.capacity;
					disk.segments.remove(i);
				}
			}
		}
		disk.bump();
		controller.addEvent("Informational", "Legacy Spare on device " + disk.device + (convert ? " converted to a Global Spare" : " deleted"));
		return ControllerStandIn.success();
	}
}
