/*
 * Accumulates, for each device, the total time and the number of samples in a concurrent map, and
 * reports each device's total time as a RemoteSpeedStats.
 */
package MeltaNix.Imaging;

import DalmeTix.ReadWriteable;

import Common.Pair;

import com.google.common.base.Preconditions;

import java.util.concurrent.ConcurrentHashMap;

public class ImagerStats
{
    private final ConcurrentHashMap<ReadWriteable, Pair<Long, Long>> __SpeedStatistics;

    public ImagerStats()
    {
        __SpeedStatistics = new ConcurrentHashMap<ReadWriteable, Pair<Long, Long>>();
    }

    /**
     * The first sample stores (time, 1); later samples update the stored pair in place.
     */
    public void UpdateSpeedStats(ReadWriteable device, long time)
    {
        Preconditions.checkNotNull(device);
        Preconditions.checkArgument(time >= 0);

        Pair<Long, Long> p = __SpeedStatistics.get(device);
        if (p == null)
        {
            __SpeedStatistics.put(device, new Pair<Long, Long>(time, 1L));
        }
        else
        {
            p.SetFirst(p.GetFirst() + time);
            p.SetSecond(p.GetSecond() + 1);
        }
    }

    public RemoteSpeedStats[] GetRemoteSpeedStats()
    {
        // Sized from the map before iterating; each entry passes only the accumulated time, not
        // the sample count.
        RemoteSpeedStats[] result = new RemoteSpeedStats[__SpeedStatistics.size()];
        int i = 0;
        for (ReadWriteable device : __SpeedStatistics.keySet())
        {
            result[i] = new RemoteSpeedStats(device, __SpeedStatistics.get(device).GetFirst());
            i++;
        }
        return result;
    }
}
