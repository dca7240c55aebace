/**
 * The Code, Subcode and Reason of a Fault reply.
 */
public class FaultDescriptor
{
  /**
   * A field stays empty when the reply has no element of that name.
   */
  public String code = "";
  public String subcode = "";
  public String reason = "";


  public FaultDescriptor(String data)
  {
    XmlData xmlData = new XmlData(data);
    // Any other element is skipped, and when a name appears twice the later value replaces the
    // earlier one.
    while (xmlData.getNextElement())
    {
      if (xmlData.element.equals("Code"))
      {
        code = xmlData.elementValue;
      }
      else if (xmlData.element.equals("Subcode"))
      {
        subcode = xmlData.elementValue;
      }
      else if (xmlData.element.equals("Reason"))
      {
        reason = xmlData.elementValue;
      }
    }
  }
}
