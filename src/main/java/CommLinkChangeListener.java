/**
 * Told by CommManager.linkStatusChange when the CommLink goes up or down.
 */
public abstract class CommLinkChangeListener
{
  /**
   * Each call comes from CommLink's LinkUp or LinkDown announcement.
   */
  public abstract void linkUp(CommLinkChangeEvent event);


  public abstract void linkDown(CommLinkChangeEvent event);
}
