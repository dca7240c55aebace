import java.util.ArrayList;

/**
 * One RAID group, parsed from a RaidGroupInfo record, with its members in memberArray
 * (MemberDescriptor). A group number not in use is a descriptor with status "Unused".
 */
public class RaidGroupDescriptor extends RowDescriptor implements Cloneable {
  public int raidGroup;
  public String label;
  public String configuration;      // GlobalConstants.configFullStrings
  public String status;             // "Unused", "Online", "Reduced", "Offline"
  public String capacity;           // as Utility.blocksToBytes gives it
  public long capacityInBlocks;
  public String memberCount;
  public String chunkSize;          // as Utility.blocksToBytes gives it
  public int chunkSizeInt;          // blocks
  public String metadataFormat;     // "New", "Old" (legacy)
  public String validateState;      // "Complete", "Minimum", "Incomplete"
  public String writeCheckPointing; // "Yes", "No"
  public String returnDirtyData;    // "Yes", "No"
  public String updateCount;
  public boolean receivedUpdateCount;
  public ArrayList memberArray;

  /**
   * Pairs of XML element and field name; pair i backs column i of fieldNames.
   */
  private String[] fieldNameLookUp = {"RaidGroup", "raidGroup",
                                      "Label", "label",
                                      "Configuration", "configuration",
                                      "Status", "status",
                                      "Capacity", "capacity",
                                      "MemberCount", "memberCount",
                                      "ChunkSize", "chunkSize",
                                      "MetadataFormat", "metadataFormat",
                                      "ValidateState", "validateState",
                                      "WriteCheckPointing", "writeCheckPointing",
                                      "ReturnDirtyData", "returnDirtyData",
                                      "UpdateCount", "updateCount"};

  /**
   * Eleven columns; the twelfth pair, UpdateCount, is parsed but has no column.
   */
  public static final String[] fieldNames = {"RAID Group", "Label", "Configuration", "Status", "Capacity",
                                             "Members", "Chunk Size", "Metadata Format", "Validate State",
                                             "Write Check Pointing", "Return Dirty Data"};
  /**
   * One entry per column of fieldNames, in the same order.
   */
  public static final String[] maxFieldText = {"XRAID GroupX", "XVolume XXX", "XMirrored StripedX", "XReducedX", "X999.99 GBX",
                                               "XMembersX", "XChunk SizeX", "XMetadata FormatX", "XValidate StateX",
                                               "XWrite Check PointingX", "XReturn Dirty DataX"};
  /**
   * The tables show the leading columns of fieldNames.
   */
  public static final String[] reducedFieldNames = {"RAID Group", "Label", "Configuration", "Status", "Capacity"};
  /**
   * Must match the first five entries of maxFieldText and have the same length as
   * reducedFieldNames.
   */
  public static final String[] reducedMaxFieldText = {"XRAID GroupX", "XVolume XXX", "XMirrored StripedX", "XReducedX", "X999.99 GBX"};

  /**
   * The defaults describe a group number that is not in use.
   */
  RaidGroupDescriptor(int raidGroup) {
    this.raidGroup = raidGroup;
    label = "";
    configuration = "N/A";
    status = "Unused";
    capacity = "N/A";
    capacityInBlocks = 0;
    memberCount = "0";
    chunkSize = "N/A";
    chunkSizeInt = 0;
    metadataFormat = "N/A";
    validateState = "N/A";
    writeCheckPointing = "No";
    returnDirtyData = "No";
    updateCount = "N/A";
    memberArray = new ArrayList();
  }

  /**
   * Capacity and ChunkSize carry blocks; each Member element becomes a MemberDescriptor of this
   * group.
   */
  RaidGroupDescriptor(String data) {
    // raidGroup is -1 until a RaidGroup element sets it.
    this(-1);
    XmlData xmlData = new XmlData(data);
    while (xmlData.getNextElement()) {
      if (xmlData.element.equals("Member")) {
        // The element's value is the member's own XML, parsed by MemberDescriptor.
        memberArray.add(new MemberDescriptor(xmlData.elementValue));
      } else if (xmlData.element.equals("Capacity")) {
        // Kept in blocks as a long and formatted; a value that is not a number throws.
        capacityInBlocks = Long.parseLong(xmlData.elementValue.trim());
        capacity = Utility.blocksToBytes(capacityInBlocks);
      } else if (xmlData.element.equals("ChunkSize")) {
        // Blocks as an int; parseInt throws on a value that is not a number or is past the int
        // range.
        chunkSizeInt = Integer.parseInt(xmlData.elementValue.trim());
        chunkSize = Utility.blocksToBytes(chunkSizeInt);
      } else {
        parseElement(fieldNameLookUp, xmlData.element, xmlData.elementValue);
      }
    }
    // Done after every element has been read, so the group number reaches each member wherever
    // RaidGroup sat in the record; without it the members get "-1".
    for (int index = 0; index < memberArray.size(); index++) {
      ((MemberDescriptor)memberArray.get(index)).raidGroup = Integer.toString(raidGroup);
    }
  }

  public boolean isLegacy() {
    // Only exactly "Old" counts; the default "N/A" is not legacy.
    return metadataFormat.equals("Old");
  }

  /**
   * A deep copy: the members are copied too.
   */
  public Object clone() {
    try {
      RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor)super.clone();
      // A fresh list, so adding or removing members of the copy leaves the original as it is.
      raidGroupDescriptor.memberArray = new ArrayList();
      for (int index = 0; index < memberArray.size(); index++) {
        raidGroupDescriptor.memberArray.add(((MemberDescriptor)memberArray.get(index)).clone());
      }
      return raidGroupDescriptor;
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  String[] fieldNameLookUp() {
    return fieldNameLookUp;
  }
}
