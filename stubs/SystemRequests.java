// Stand-in for the controller firmware's Execute requests of the System (Nuke Metadata etc.); part of the ControllerStandIn chain.
// NukeMetadata clears the RAID metadata on every disk: no groups or spares remain, each disk is one Available segment.
public class SystemRequests {
	static String execute(ControllerStandIn standIn, ControllerStandIn.Controller controller, String type, String request) {
		if (!type.equals("NukeMetadata"))
			return null;
		while (controller.groups.size() > 0)
			controller.remove((ControllerStandIn.Record) controller.groups.get(0));
		for (int i = 0; i < controller.disks.size(); i++) {
			ControllerStandIn.Disk disk = (ControllerStandIn.Disk) controller.disks.get(i);
			ControllerStandIn.Segment segment = new ControllerStandIn.Segment();
			segment.capacity = disk.capacity;
			disk.segments.clear();
			disk.segments.add(segment);
			disk.bump();
		}
		// a rebuild loses the group it was restoring
		for (int i = 0; i < controller.tasks.size(); i++) {
			ControllerStandIn.Task task = (ControllerStandIn.Task) controller.tasks.get(i);
			if (task.group != null && !task.status.equals("Completed") && !task.status.equals("Failed")) {
				task.status = "Canceled";
				task.bump();
			}
		}
		controller.addEvent("Informational", "RAID metadata cleared on all disks");
		return ControllerStandIn.success();
	}
}
