import java.lang.reflect.Field;

/**
 * Base of the record descriptors. A descriptor lists pairs of XML element name and public field
 * name; parseElement sets the named field from the element's text, converting it to the field's
 * type, and compareFields orders two descriptors by one field.
 */
public abstract class AbstractDescriptor
{
  /**
   * Returns false when no pair names the element, or the pair names no field of this class (such
   * pairs are skipped), or the text does not convert.
   */
  public boolean parseElement(String[] fieldNameLookUp, String element, String value)
  {
    // index + 1 < length stops before an odd trailing name that has no field name after it.
    for (int index = 0; index + 1 < fieldNameLookUp.length; index += 2)
    {
      if (fieldNameLookUp[index].equals(element))
      {
        Field field = findField(fieldNameLookUp[index + 1]);
        if (field == null)
        {
          // A pair naming a field this class lacks is skipped, and a later pair for the same
          // element may still match.
          continue;
        }
        try
        {
          Class type = field.getType();
          // Numbers and booleans are read trimmed; a String field keeps the text untrimmed.
          String text = value.trim();
          if (type == String.class)
          {
            field.set(this, value);
          }
          else if (type == int.class)
          {
            field.setInt(this, Integer.parseInt(text));
          }
          else if (type == long.class)
          {
            field.setLong(this, Long.parseLong(text));
          }
          else if (type == boolean.class)
          {
            // Only "true" or "yes" in any case gives true; anything else, empty text included,
            // gives false and still counts as parsed.
            field.setBoolean(this, text.equalsIgnoreCase("true") || text.equalsIgnoreCase("Yes"));
          }
          else
          {
            // Field types other than String, int, long and boolean are never set.
            return false;
          }
          return true;
        } catch (Exception e)
        {
          // Text that does not convert, such as "12a" for an int field, returns false and leaves
          // the field as it was.
          return false;
        }
      }
    }
    return false;
  }


  /**
   * The field's value as text; "" when this class has no such field.
   */
  public String getValue(String fieldName)
  {
    Field field = findField(fieldName);
    if (field == null)
    {
      return "";
    }
    try
    {
      // A null field gives the text "null", not "".
      return String.valueOf(field.get(this));
    } catch (Exception e)
    {
      return "";
    }
  }


  /**
   * Negative, zero or positive as this descriptor's field sorts before, with or after the other's;
   * numbers compare as numbers, text as text. A field either side lacks compares as equal.
   */
  public long compareFields(String fieldName, Object other)
  {
    Field field = findField(fieldName);
    if (field == null || other == null)
    {
      return 0;
    }
    try
    {
      // The other's field is looked up by name on its own class, so the two may be different
      // descriptor types.
      Field otherField = other.getClass().getField(fieldName);
      Object mine = field.get(this);
      Object theirs = otherField.get(other);
      if (mine instanceof Number && theirs instanceof Number)
      {
        // Both sides compare as long, so an int 5 against a long 7 gives -1.
        long a = ((Number)mine).longValue();
        long b = ((Number)theirs).longValue();
        return (a < b) ? -1 : ((a == b) ? 0 : 1);
      }
      if (mine == null || theirs == null)
      {
        // A null sorts before any value, and two nulls are equal.
        return (mine == theirs) ? 0 : ((mine == null) ? -1 : 1);
      }
      // Plain text order, so a String field holding "10" sorts before "9".
      return mine.toString().compareTo(theirs.toString());
    } catch (Exception e)
    {
      return 0;
    }
  }


  private Field findField(String fieldName)
  {
    try
    {
      // getField finds public fields only, inherited ones included.
      return getClass().getField(fieldName);
    } catch (Exception e)
    {
      return null;
    }
  }
}
