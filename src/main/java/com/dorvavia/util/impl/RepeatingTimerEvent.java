package com.dorvavia.util.impl;

/**
   A timer event that is repeated at (somewhat) regular intervals.
   The interval can be changed; an interval of zero or less stops
   the repetition.
*/

public class RepeatingTimerEvent {

    protected Timer timer;
    protected Runnable event;
    protected RepeatingEvent repeatingEvent;

    public RepeatingTimerEvent(long interval, Timer timer, Runnable event) {
        this.timer = timer;
        this.event = event;
        this.repeatingEvent = null; // no previous event for first setInterval()
        setInterval(interval);
    }

    /**
     * The old event is only disabled, not removed from the timer. Its pending callback later sees
     * interval 0, so it neither runs nor reschedules. A new interval of zero or less schedules
     * nothing.
     */
    public synchronized void setInterval(long interval) {
        if(repeatingEvent != null) {
            repeatingEvent.interval = 0; // disable
        }
        repeatingEvent = new RepeatingEvent(interval);
    }

    /**
       Maintains an event which reschedules itself repetitively
       in the timer's event thread.
    */
    protected class RepeatingEvent {

        // volatile since this may be read in the timer thread outside the
    	// synchronized section that sets it.
        volatile long interval;

        /**
         * The first run happens one interval after construction, not immediately.
         */
        RepeatingEvent(long interval) {
            this.interval = interval;
            scheduleEvent();
        }

        /**
         * Rescheduling follows the run, so the period is the interval plus the run time. If
         * event.run throws, scheduleEvent is never reached and the repetition stops.
         */
        void runEvent() {
            if(interval > 0) {
                // The interval may drop to 0 during run(). The check in scheduleEvent then stops
                // the rescheduling.
                event.run();
                scheduleEvent();
            }
        }

        void scheduleEvent() {
            if(interval > 0) {
                timer.addEvent(System.currentTimeMillis() + interval,
                        new Runnable() {
                            public void run() {
                                runEvent();
                            }
                        });
            }
        }
    }

    // testing

    protected static void testEvent() {
        System.out.println(System.currentTimeMillis());
    }

    protected static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

  	/**
  	 * The demo switches the interval every 5 seconds, printing a timestamp at each run.
  	 */
  	public static void main(String args[]) {
        Timer timer = new Timer();
        System.out.println("" + System.currentTimeMillis() + " interval = 2 s");
        RepeatingTimerEvent event = new RepeatingTimerEvent(2000, timer,
                new Runnable() {
                    public void run() {
                        testEvent();
                    }
                });
        sleep(5000);
        System.out.println("" + System.currentTimeMillis() + " interval = 1 s");
        event.setInterval(1000);
        sleep(5000);
        System.out.println("" + System.currentTimeMillis() + " interval = 2 s");
        event.setInterval(2000);
        sleep(5000);
        System.out.println("" + System.currentTimeMillis() + " interval = 1 s");
        event.setInterval(1000);
        sleep(5000);
        System.out.println("done");
    }
}
