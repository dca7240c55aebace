/*
 * Shows only segments in Orphan status with "New" metadata. getSelectedItems hands TableRequestBox
 * the chosen SegmentDescriptors, and getRequest builds a DeleteOrphan request for each one.
 */
import java.awt.event.KeyEvent;
import java.util.ArrayList;

/**
 * Dialog that deletes the selected orphaned segments; they become Available. One request is sent
 * per selected segment.
 */
public class DeleteOrphanBox extends TableRequestBox
{
  SegmentTable segmentTable;

  public DeleteOrphanBox(DatabaseManager databaseManager, String title)
  {
    beginDialogInit(databaseManager, title, true);
    String[] segmentStatuses = { "Orphan" };
    segmentTable = new SegmentTable(databaseManager, null, "Device,Path ID,Target ID,Starting LBN,Capacity",
      segmentStatuses, 12, "New");
    completeTableBox("Select Orphan(s):", segmentTable.getScrollPane(), "Delete", KeyEvent.VK_D);
  }

  protected void closeDialog()
  {
    segmentTable.dispose();
    dispose();
  }

  ArrayList getSelectedItems()
  {
    return segmentTable.getSelectedSegments();
  }

  String getRequest(Object item)
  {
    SegmentDescriptor segment = (SegmentDescriptor)item;
    // An orphan is named by its device and starting block alone; its capacity is shown in the
    // table but not sent.
    return "<si:Request><si:Type>DeleteOrphan</si:Type>" +
      "<si:SegmentParams>" +
      "<si:Device>" + segment.device + "</si:Device>" +
      "<si:StartingPlbn>" + segment.startingPlbn + "</si:StartingPlbn>" +
      "</si:SegmentParams>" +
      "</si:Request>";
  }
}
