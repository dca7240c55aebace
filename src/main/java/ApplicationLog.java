/*
 * Each call reopens the file in append mode and adds one line, the current date then the text;
 * being static and synchronized, calls run one after another.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends time-stamped lines to logs/application.log under the user directory.
 */
public class ApplicationLog implements GlobalConstants
{
  public static synchronized void put(String text)
  {
    try
    {
      new File(userDirectory).mkdirs();
      PrintWriter writer = new PrintWriter(new FileWriter(userDirectory + separatorChar + "application.log", true));
      writer.println(new Date() + " " + text);
      writer.close();
    } catch (Exception e)
    {
      // A failure is printed to standard error and dropped; the caller is never told.
      e.printStackTrace();
    }
  }
}
