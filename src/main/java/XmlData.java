/**
 * Steps through the top-level elements of an XML text. After each successful getNextElement,
 * element holds the element's name without any namespace prefix ("si:Fault" reads as "Fault") and
 * elementValue its inner text, nested elements included.
 */
public class XmlData
{
  public String element;
  public String elementValue;

  private String data;
  private int position;


  public XmlData(String data)
  {
    // Null data reads as empty, so getNextElement returns false at once.
    this.data = (data == null) ? "" : data;
    position = 0;
  }


  /**
   * Returns false when no further top-level element remains, or the rest of the text is not well
   * formed.
   */
  public boolean getNextElement()
  {
    while (true)
    {
      int start = data.indexOf('<', position);
      // A '<' that is the last character cannot start a tag.
      if (start < 0 || start + 1 >= data.length())
      {
        return false;
      }
      char first = data.charAt(start + 1);
      if (first == '?' || first == '!' || first == '/')
      {
        // declarations, comments and stray closing tags are passed over
        int end = data.indexOf('>', start);
        if (end < 0)
        {
          return false;
        }
        position = end + 1;
        continue;
      }

      int tagEnd = data.indexOf('>', start);
      if (tagEnd < 0)
      {
        return false;
      }
      String tag = data.substring(start + 1, tagEnd);
      boolean empty = tag.endsWith("/");
      if (empty)
      {
        // Strips the '/' of a self-closed tag such as "<si:Spare/>".
        tag = tag.substring(0, tag.length() - 1);
      }
      // The name is the text before the first whitespace, so attributes are dropped: "<si:Task
      // id='1'>" gives "si:Task".
      String qualifiedName = tag.trim().split("\\s+")[0];
      // With no colon, indexOf gives -1, so the whole name is kept.
      element = qualifiedName.substring(qualifiedName.indexOf(':') + 1);

      if (empty)
      {
        elementValue = "";
        position = tagEnd + 1;
        return true;
      }

      // find the matching close tag, counting nested elements of the same name
      int depth = 1;
      int search = tagEnd + 1;
      while (depth > 0)
      {
        int next = data.indexOf('<', search);
        if (next < 0)
        {
          return false;
        }
        int nextEnd = data.indexOf('>', next);
        if (nextEnd < 0)
        {
          return false;
        }
        String inner = data.substring(next + 1, nextEnd);
        if (inner.startsWith("/"))
        {
          // A close tag must match the full prefixed name; "</Task>" does not close "<si:Task>".
          if (inner.substring(1).trim().equals(qualifiedName))
          {
            depth--;
          }
        }
        else if (!inner.endsWith("/") && inner.trim().split("\\s+")[0].equals(qualifiedName))
        {
          // Only an opening tag of the same name raises the depth. A self-closed one opens
          // nothing.
          depth++;
        }
        if (depth == 0)
        {
          // The value runs from just after the open tag to the matching close tag, with nested
          // tags kept as text.
          elementValue = data.substring(tagEnd + 1, next);
          position = nextEnd + 1;
          return true;
        }
        search = nextEnd + 1;
      }
      return false;
    }
  }
}
