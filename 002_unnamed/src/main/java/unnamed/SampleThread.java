/*
 * Simulates a position source on a background thread that adds one GpsFix per second through the
 * inherited addRecord. start() launches a worker running run(). pause() and resume() decide
 * whether a tick produces a fix, and stop() ends the loop and waits for the worker. Each tick does
 * one of three things: repeats the stored coordinates, steps latitude in fixed mode, or advances
 * the shared Result by rate / 10 and copies its new position back. onStatus and onOffsetChanged
 * change rate and coordinates from other threads while run() reads them.
 */
package unnamed;

public final class SampleThread extends GpsSyncBuffer implements Runnable
{
    private int rate = 270;
    private boolean fixedMode = false;
    private int latitude = 3737890;
    private int longitude = -12201074;
    public int counter = 0;
    /**
     * volatile so the worker sees stop() clearing it and leaves its loop.
     */
    private volatile boolean running = false;
    private boolean suspended;
    private Thread worker;
    /**
     * Static, so every instance shares one Result, and constructing any instance clears it for
     * all.
     */
    private static Result result;

    public SampleThread()
    {
        result = null;
        counter = 0;
    }

    public final boolean hasData()
    {
        return false;
    }

    public final void start()
    {
        if(running)
        {
            return;
        }
        running = true;
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Clearing suspended and counter lets a later start() begin unpaused from zero. join() can
     * wait up to about one second, the length of one sleep, before the loop sees running is false.
     */
    public final void stop()
    {
        if(!running)
        {
            return;
        }
        running = false;
        suspended = false;
        counter = 0;
        try
        {
            if(worker != null)
            {
                worker.join();
            }
        }
        catch(Exception ex) { }
        worker = null;
    }

    public final void pause()
    {
        suspended = true;
    }

    /** Undoes pause() only; a stopped source stays stopped until start(). */
    public final void resume()
    {
        suspended = false;
    }

    public final void reset() { }

    public final int currentTime()
    {
        return 30;
    }

    public final void run()
    {
        while(running)
        {
            try
            {
                long now = System.currentTimeMillis();
                GpsFix r = null;
                // While paused no fix is added, but the loop still sleeps each period.
                if(!suspended)
                {
                    // With no Result or a rate of 0, the else branch emits a stationary zero-speed
                    // fix at the current coordinates.
                    if(result != null && rate != 0)
                    {
                        if(counter < 5)
                        {
                            r = new GpsFix(System.currentTimeMillis() / 10L, latitude, longitude, 0, 0, 0, 15, true);
                        }
                        if(fixedMode)
                        {
                            // Fixed mode ignores the Result and adds 500 to latitude each tick.
                            latitude += 500;
                            r = new GpsFix(System.currentTimeMillis() / 10L, latitude, longitude, 0, 0, 0, 15, true);
                        }
                        else
                        {
                            try
                            {
                                int[] position = new int[2];
                                int[] velocity = new int[2];
                                result.readPosition(position);
                                result.readVelocity(velocity);
                                int accuracy = ByteUtil.bearing(position[0], position[1], velocity[0], velocity[1]);
                                // The fix uses the coordinates from before the move below, so
                                // reported positions lag the Result by one tick.
                                r = new GpsFix(System.currentTimeMillis() / 10L, latitude, longitude, rate, accuracy, 0, 15, true);
                                // With rate 270 the offset grows by 27 each tick.
                                result.moveTo(result.offset + rate / 10);
                                GpsFix last = result.position;
                                latitude = last.latitude;
                                longitude = last.longitude;
                                // currentTime() returns 30, so lastSequence is set only when rate
                                // exceeds 30.
                                if(rate > currentTime())
                                {
                                    lastSequence = accuracy;
                                }
                            }
                            catch(Exception ex) { }
                        }
                    }
                    else
                    {
                        r = new GpsFix(System.currentTimeMillis() / 10L, latitude, longitude, 0, 0, 0, 15, true);
                    }
                    counter ++;
                    addRecord(r);
                }
                long elapsed = System.currentTimeMillis() - now;
                // Sleeps for the rest of a 1000 ms period: a 40 ms tick sleeps 960 ms, and a tick
                // of 1000 ms or more loops at once.
                if((elapsed = 1000L - elapsed) > 0L)
                {
                    try
                    {
                        Thread.sleep(elapsed);
                    }
                    catch(InterruptedException de)
                    {
                        de.printStackTrace();
                    }
                }
            }
            catch(Exception ex)
            {
                // A failure outside the inner try drops the shared Result, so later ticks emit
                // stationary fixes until setListener is called again.
                result = null;
            }
        }
    }

    public final void onStatus(int i)
    {
        rate = i;
    }

    public final void onOffsetChanged(int offsetX, int offsetY)
    {
        latitude = offsetX;
        longitude = offsetY;
        // Timestamps are in hundredths of a second, so these two fixes are dated two seconds and
        // one second before now.
        GpsFix r = new GpsFix(System.currentTimeMillis() / 10L - 200L, latitude, longitude, 0, 0, 0, 15, true);
        addRecord(r);
        r = new GpsFix(System.currentTimeMillis() / 10L - 100L, latitude, longitude, 0, 0, 0, 15, true);
        addRecord(r);
    }

    public final void setListener(Result e)
    {
        result = e;
    }

    public final Result getListener()
    {
        return result;
    }

}
