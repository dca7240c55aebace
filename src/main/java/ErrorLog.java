/*
 * Prints the text to the console, then appends it, the current date and any stack trace to
 * error.log inside userDirectory, creating that directory first when it is missing.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends time-stamped exceptions to logs/error.log under the user directory.
 */
public class ErrorLog implements GlobalConstants
{
  public static synchronized void put(Exception exception, String text)
  {
    Utility.println(text);
    try
    {
      new File(userDirectory).mkdirs();
      // The true argument opens the file for appending, and because put is synchronized two
      // threads cannot mix their entries.
      PrintWriter writer = new PrintWriter(new FileWriter(userDirectory + separatorChar + "error.log", true));
      writer.println(new Date() + " " + text);
      if (exception != null)
      {
        exception.printStackTrace(writer);
      }
      writer.close();
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
