/*
 * Reads the current time on a low-priority thread and prints it when its millisecond value is 1.
 */
package unnamed;

import java.util.Calendar;

final class ClockCheckRunnable implements Runnable
{
  @Override
  public final void run() 
  {
    Calendar now = Calendar.getInstance();
    if(now.getTimeInMillis() ==1)
    {
      System.out.println("" + now);
    }
  }

}
