/**
 * Implemented by the pages and tables that SortBox and a header click can sort.
 */
public interface SortInterface
{
  /**
   * SortBox passes the very array it edited in place, not a copy.
   */
  public void setSortDescriptors(SortDescriptor[] sortDescriptors);
}
