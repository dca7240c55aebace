/**
 * A member row of ExtendedMemberTable: a RAID group member with its group, device and the group's
 * member capacity, filled in by the table.
 */
public class ExtendedMemberDescriptor extends AbstractDescriptor {
  public String raidGroup = "N/A";
  public String member = "N/A";
  public String device = "N/A";
  public String status = "Unknown";
  public String capacity = "N/A";
  public String startingPlbn = "0";
  public String pathId = "N/A";
  public String targetId = "N/A";

  // pairs of element name and field name; pair i backs column i of fieldNames
  private String[] fieldNameLookUp = {"RaidGroup", "raidGroup",
                                      "Member", "member",
                                      "Device", "device",
                                      "Status", "status",
                                      "Capacity", "capacity",
                                      "StartingPlbn", "startingPlbn",
                                      "PathId", "pathId",
                                      "TargetId", "targetId"};

  public static final String[] fieldNames = {"RAID Group", "Member", "Device", "Status", "Capacity", "Starting LBN", "Path ID", "Target ID"};
  public static final String[] maxFieldText = {"XRAID GroupX", "XMemberX", "XDeviceX", "XRebuildingX", "X999.99 GBX", "X9999999999X", "XPath IDX", "XTarget IDX"};

  /**
   * The same member: same RAID group and member number.
   */
  public boolean same(ExtendedMemberDescriptor other) {
    return other != null && raidGroup.equals(other.raidGroup) && member.equals(other.member);
  }

  public String getFieldValue(int fieldIndicator) {
    String value = "";
    if (fieldIndicator < fieldNameLookUp.length/2) {
      value += getValue(fieldNameLookUp[fieldIndicator*2+1]);
    }
    return value;
  }

  public int compare(ExtendedMemberDescriptor compareMember, SortDescriptor sortDescriptor) {
    if (compareMember == null)
      return 0;
    return DeviceDescriptor.compareField(this, compareMember, fieldNameLookUp[sortDescriptor.field*2+1], sortDescriptor.direction);
  }
}
