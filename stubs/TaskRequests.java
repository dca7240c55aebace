// Stand-in for the controller firmware's Execute requests of the Task Manager; part of the ControllerStandIn chain.
// SuspendTask, ResumeTask, CancelTask, DeleteTask, PrioritizeTask (Priority 1 to 10) and
// ScheduleTask (StartTime "Immediately" or "MM/DD/YY hh:mm:ss AM", Interval; either may be left
// out), each naming its <si:Task> as TaskManagerPage and ModifyTaskBox write them.
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class TaskRequests {
	static final String[] intervals = { "N/A", "Daily", "Weekly", "Monthly" };

	static String execute(ControllerStandIn standIn, ControllerStandIn.Controller controller, String type, String request) {
		if (!(type.equals("SuspendTask") || type.equals("ResumeTask") || type.equals("CancelTask")
			|| type.equals("DeleteTask") || type.equals("PrioritizeTask") || type.equals("ScheduleTask")))
			return null;
		ControllerStandIn.Task task = controller.task((int) ControllerStandIn.number(request, "Task"));
		if (task == null)
			return ControllerStandIn.fault("No such task");
		String name = "Task " + task.number + " (" + task.operation + ")";
		boolean done = task.status.equals("Completed") || task.status.equals("Failed") || task.status.equals("Canceled");

		if (type.equals("DeleteTask")) {
			if (!done)
				return ControllerStandIn.fault(name + " has not finished and cannot be deleted");
			controller.remove(task);
			controller.addEvent("Informational", name + " deleted");
			return ControllerStandIn.success();
		}
		if (done)
			return ControllerStandIn.fault(name + " has finished");

		String what = null;
		if (type.equals("SuspendTask")) {
			if (!task.status.equals("Pending") && !task.status.equals("Active"))
				return ControllerStandIn.fault(name + " is " + task.status + " and cannot be suspended");
			task.status = "Suspended";
			task.remaining = "N/A";
			what = "suspended";
		} else if (type.equals("ResumeTask")) {
			if (!task.status.equals("Suspended"))
				return ControllerStandIn.fault(name + " is not suspended");
			// a task due at once runs again; one scheduled for a time waits for it
			task.status = task.startTime.equals("Immediately") ? "Active" : "Pending";
			what = "resumed";
		} else if (type.equals("CancelTask")) {
			if (task.operation.equals("Restore Redundancy"))
				return ControllerStandIn.fault("A Restore Redundancy task cannot be canceled");
			task.status = "Canceled";
			task.remaining = "N/A";
			task.endTime = new SimpleDateFormat("MM/dd/yy hh:mm:ss a", Locale.US).format(new Date());
			what = "canceled";
		} else if (type.equals("PrioritizeTask")) {
			int priority = (int) ControllerStandIn.number(request, "Priority");
			if (priority < 1 || priority > 10)
				return ControllerStandIn.fault("The priority must be from 1 to 10");
			task.priority = priority;
			what = "given priority " + priority;
		} else {
			String startTime = ControllerStandIn.value(request, "StartTime").trim();
			String interval = ControllerStandIn.value(request, "Interval").trim();
			if (!startTime.equals("") && !startTime.equals("Immediately")) {
				if (!task.status.equals("Pending") && !task.status.equals("Suspended"))
					return ControllerStandIn.fault(name + " has started; its start time cannot change");
				try {
					SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy hh:mm:ss a", Locale.US);
					format.setLenient(false);
					startTime = format.format(format.parse(startTime));
				} catch (ParseException exception) {
					return ControllerStandIn.fault("The start time " + startTime + " is not a date and time");
				}
			}
			if (!interval.equals("") && Arrays.asList(intervals).indexOf(interval) < 0)
				return ControllerStandIn.fault("The repeat interval " + interval + " is not known");
			if (!startTime.equals(""))
				task.startTime = startTime;
			if (!interval.equals(""))
				task.interval = interval;
			what = "scheduled to start " + task.startTime + ", repeat interval " + task.interval;
		}
		task.bump();
		controller.addEvent("Informational", name + " " + what);
		return ControllerStandIn.success();
	}
}
