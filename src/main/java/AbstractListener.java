/**
 * A Runnable whose run() hands the change on to processChange(); used as an update listener by the
 * databases, the managers and the panes.
 */
public abstract class AbstractListener implements Runnable
{
  /**
   * processChange runs on whichever thread calls run.
   */
  public void run()
  {
    processChange();
  }


  public abstract void processChange();
}
