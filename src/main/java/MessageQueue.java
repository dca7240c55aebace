import java.util.LinkedList;

/**
 * The mailbox between the CommLink, which puts answered messages, and CommManager's worker
 * thread, which takes them.
 */
public class MessageQueue
{
  private LinkedList queue = new LinkedList();


  public synchronized void putMessage(Message message)
  {
    queue.addLast(message);
    // Wakes every taker blocked in getMessage; each one checks the queue again.
    notifyAll();
  }


  /**
   * With wait set, blocks until a message is put; otherwise returns null on an empty queue.
   */
  public synchronized Message getMessage(boolean wait)
  {
    while (wait && queue.isEmpty())
    {
      try
      {
        wait();
      } catch (InterruptedException e)
      {
        // An interrupt ends the wait with null, the same result as an empty queue.
        return null;
      }
    }
    // Messages come out in the order they were put.
    return queue.isEmpty() ? null : (Message)queue.removeFirst();
  }
}
