/**
 * One sort key of a table: the field's index and its direction (1 ascending, 0 descending).
 */
public class SortDescriptor
{
  public int field;
  public int direction;


  public SortDescriptor(int field, int direction)
  {
    this.field = field;
    this.direction = direction;
  }


  public void toggleDirection()
  {
    // Any value other than 1 becomes 1, so an unknown direction turns ascending.
    direction = (direction == 1) ? 0 : 1;
  }
}
