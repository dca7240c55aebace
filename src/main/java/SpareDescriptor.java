/**
 * A spare row of SpareTable, made by the table from a spare segment.
 */
public class SpareDescriptor extends RowDescriptor {
  public String device = "N/A";
  public String type = "Unknown";     // the segment status: "Dedicated Spare", "Global Spare", "Legacy Spare"
  public String raidGroup = "N/A";
  public String startingPlbn = "0";
  public String capacity = "N/A";

  // pairs of element name and field name; pair i backs column i of fieldNames
  private String[] fieldNameLookUp = {"Device", "device",
                                      "Type", "type",
                                      "RaidGroup", "raidGroup",
                                      "StartingPlbn", "startingPlbn",
                                      "Capacity", "capacity"};

  /**
   * Column headers in display order. Pair i of fieldNameLookUp and entry i of maxFieldText belong
   * to the same column, so all three arrays must change together.
   */
  public static final String[] fieldNames = {"Device", "Type", "RAID Group", "Starting LBN", "Capacity"};
  /**
   * Sample text per column, padded with X at each end; presumably it sets the column's width.
   */
  public static final String[] maxFieldText = {"XDeviceX", "XDedicated SpareX", "XRAID GroupX", "X9999999999X", "X999.99 GBX"};

  /**
   * Returns the held array itself, not a copy.
   */
  String[] fieldNameLookUp() {
    return fieldNameLookUp;
  }
}
