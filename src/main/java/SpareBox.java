import java.awt.event.KeyEvent;
import java.util.ArrayList;

/**
 * Lists the spares of one metadata format to delete them (their segments become Available) or, for
 * the legacy ("Old") spares, to convert them into ("New") global spares. One request is sent per
 * selected spare.
 */
public class SpareBox extends TableRequestBox
{
  SpareTable spareTable;
  private final boolean convert;

  public SpareBox(DatabaseManager databaseManager, String title, String metadataFormat, boolean convert)
  {
    // Set first; the button label and every request depend on it.
    this.convert = convert;
    beginDialogInit(databaseManager, title, true);
    spareTable = new SpareTable(databaseManager, preferences, 12, metadataFormat);
    completeTableBox(metadataFormat.equals("Old") ? "Select Legacy Spare(s):" : "Select Spare(s):", spareTable.getScrollPane(),
      convert ? "Convert" : "Delete", convert ? KeyEvent.VK_O : KeyEvent.VK_D);
  }

  protected void closeDialog()
  {
    // The table is disposed along with the box.
    spareTable.dispose();
    dispose();
  }

  ArrayList getSelectedItems()
  {
    return spareTable.getSelectedSpares();
  }

  /**
   * One request per selected spare. A type with no space makes substring throw; "Global Spare"
   * sends "Global".
   */
  String getRequest(Object item)
  {
    SpareDescriptor spare = (SpareDescriptor)item;
    // The spare's type is "Global Spare", "Dedicated Spare" or "Legacy Spare"; the request names
    // its first word.
    return "<si:Request><si:Type>" + (convert ? "ConvertSpare" : "DeleteSpare") + "</si:Type>" +
      "<si:SpareParams>" +
      "<si:Type>" + spare.type.substring(0, spare.type.indexOf(' ')) + "</si:Type>" +
      "<si:Device>" + spare.device + "</si:Device>" +
      "<si:StartingPlbn>" + spare.startingPlbn + "</si:StartingPlbn>" +
      "</si:SpareParams>" +
      "</si:Request>";
  }
}
