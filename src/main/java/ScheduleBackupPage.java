/**
 * The schedule page of a "Backup System Configuration" task: the same fields as the Restore
 * Redundancy page, shown as a modal box.
 */
public class ScheduleBackupPage extends RestoreRedundancySchedulePage
{
  public ScheduleBackupPage(TaskManagerPage page)
  {
    // Always modal; only the title differs, the fields and result are the parent's.
    super(page, "Schedule Backup", true);
  }
}
