/**
 * One controller, parsed from a ControllerInfo record.
 */
public class ControllerDescriptor extends AbstractDescriptor {
  public int controller;
  public String chipType;       // GlobalConstants CTRL_CHIP_*
  public int maxRaidGroups;
  public int maxSpares;
  public int maxPhysicalPaths;
  public String updateCount;

  // pairs of XML element name and field name
  private String[] fieldNameLookUp = {"Controller", "controller",
                                      "ChipType", "chipType",
                                      "MaxRaidGroups", "maxRaidGroups",
                                      "MaxSpares", "maxSpares",
                                      "MaxPhysicalPaths", "maxPhysicalPaths",
                                      "UpdateCount", "updateCount"};

  /**
   * A controller not (yet) read: no chip type and no room for groups or spares.
   */
  ControllerDescriptor(int controller) {
    this.controller = controller;
    // With these defaults a controller not yet read has 0 for maxRaidGroups, maxSpares and
    // maxPhysicalPaths.
    chipType = "Unknown";
    updateCount = "N/A";
  }

  ControllerDescriptor(String data) {
    // Starts from the defaults, so a record without a Controller element gives -1 and absent
    // elements keep "Unknown", "N/A" or 0.
    this(-1);
    XmlData xmlData = new XmlData(data);
    while (xmlData.getNextElement()) {
      // Unknown elements and values that do not convert are skipped; the result of parseElement is
      // not checked.
      parseElement(fieldNameLookUp, xmlData.element, xmlData.elementValue);
    }
  }
}
