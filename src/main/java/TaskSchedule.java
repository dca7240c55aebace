/**
 * The schedule a schedule page hands to ScheduleTaskInterface.updateTaskSchedule for the selected
 * task. The edit flags say which parts the page lets the user change.
 */
public class TaskSchedule {
	/**
	 * The only numeric part of the schedule; start time and repeat interval are carried as text.
	 */
	public int priority;
	public boolean editStartTime;
	public boolean startImmediately;
	public String startTime;		// "Immediately" or "MM/DD/YY hh:mm:ss AM"
	public boolean editRepeatInterval;
	public String repeatInterval;
}
