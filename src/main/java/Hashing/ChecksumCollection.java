package Hashing;

import java.util.ArrayList;
import java.util.List;

/**
 * Final checksums of a hash run, paired by index: Checksums().get(i) is the checksum of
 * GetTypes().get(i).
 */
public final class ChecksumCollection
{
    private final List<HashType> __Types = new ArrayList<>();
    private final List<String> __Checksums = new ArrayList<>();

    public void Add(final HashType type, final String checksum)
    {
        __Types.add(type);
        __Checksums.add(checksum);
    }

    public List<HashType> GetTypes()
    {
        return __Types;
    }

    public List<String> Checksums()
    {
        return __Checksums;
    }
}
