/**
 * A window whose schedule pages hand back the schedule the user chose for its selected task.
 */
public interface ScheduleTaskInterface {
	/**
	 * Called when the user presses OK, before the schedule page closes.
	 */
	public void updateTaskSchedule(TaskSchedule taskSchedule);
}
