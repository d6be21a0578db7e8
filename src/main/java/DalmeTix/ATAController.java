package DalmeTix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A host controller and its channels. Channels are numbered across all controllers: a channel's
 * unique index is its controller's base plus its own index.
 */
public class ATAController
{
    private final int __UniqueIndexBase;
    private final List<ATAChannel> __Channels = new ArrayList<>();

    public ATAController(int uniqueIndexBase)
    {
        __UniqueIndexBase = uniqueIndexBase;
    }

    public List<? extends ATAChannel> Channels()
    {
        return Collections.unmodifiableList(__Channels);
    }

    public int UniqueIndexBase()
    {
        return __UniqueIndexBase;
    }

    /** Called by each channel's constructor. */
    void AddChannel(ATAChannel channel)
    {
        __Channels.add(channel);
    }
}
