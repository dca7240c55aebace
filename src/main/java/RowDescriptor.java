import java.util.Arrays;

/**
 * Base of the descriptors shown as table rows: pair i of fieldNameLookUp() (XML element and field
 * name) backs column i of the table.
 */
public abstract class RowDescriptor extends AbstractDescriptor {

  abstract String[] fieldNameLookUp();

  /**
   * Column i reads the field name at 2i+1; a column past the table gives "" instead of throwing.
   */
  public String getFieldValue(int fieldIndicator) {
    String[] fieldNameLookUp = fieldNameLookUp();
    return (fieldIndicator < fieldNameLookUp.length/2) ? getValue(fieldNameLookUp[fieldIndicator*2+1]) : "";
  }

  /**
   * The sign of comparing the sort field of two rows, flipped when the direction is 1 as
   * TaskDescriptor's compare does. Numbers and sizes ("1.5 GB") compare by value, other text as
   * text.
   */
  public int compare(RowDescriptor other, SortDescriptor sortDescriptor) {
    // A missing row compares equal.
    if (other == null)
      return 0;
    String fieldName = fieldNameLookUp()[sortDescriptor.field*2+1];
    long result;
    try {
      // Both values must parse for a numeric compare; if either fails, both compare as text.
      result = Double.compare(number(getValue(fieldName)), number(other.getValue(fieldName)));
    } catch (NumberFormatException e) {
      result = compareFields(fieldName, other);
    }
    if (result == 0)
      return 0;
    // A positive result gives -1 when direction is 1, e.g. 10 against 2 ascending gives -1.
    return ((result > 0) == (sortDescriptor.direction == 1)) ? -1 : 1;
  }

  // "512" or "1.5 GB" as a number; any other text throws NumberFormatException
  private static double number(String text) {
    String[] parts = text.trim().split(" ");
    double value = Double.parseDouble(parts[0]);
    if (parts.length == 1)
      return value;
    int unit = Arrays.asList(new String[] {"B", "KB", "MB", "GB", "TB"}).indexOf(parts[1]);
    if (parts.length != 2 || unit < 0)
      throw new NumberFormatException(text);
    // Units step by 1024: "1.5 GB" is 1.5 × 1024³ = 1610612736.
    return value * Math.pow(1024, unit);
  }
}
