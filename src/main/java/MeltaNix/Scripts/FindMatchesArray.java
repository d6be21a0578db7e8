package MeltaNix.Scripts;

import Common.Regex.HyperscanRegex;

import java.util.Arrays;

/**
 * The matches found in the block last fed to a search, one short slot per start byte: slot i is
 * byte i - 65536 of the block, so a match that began up to HyperscanRegex.MAX_MATCH_LENGTH bytes
 * in the block before has a slot too. A zero slot holds no match; what a slot holds is up to the
 * command's HyperscanSearchOnMatchCallback.
 */
public class FindMatchesArray
{
    /** Room before the block, then the bytes of the largest block, 4096 sectors. */
    private final short[] __Array = new short[HyperscanRegex.MAX_MATCH_LENGTH + 4096 * 512];
    private boolean __AtLeastOneMatch;

    public boolean AtLeastOneMatch()
    {
        return __AtLeastOneMatch;
    }

    public short[] Array()
    {
        return __Array;
    }

    public void Reset()
    {
        Arrays.fill(__Array, (short) 0);
        __AtLeastOneMatch = false;
    }

    /** The slot of the match starting relativeFrom bytes from the block's first byte. */
    short Get(int relativeFrom)
    {
        return __Array[relativeFrom + HyperscanRegex.MAX_MATCH_LENGTH];
    }

    /** A zero value marks no match, so it never clears a slot another pattern filled. */
    void Put(int relativeFrom, short value)
    {
        if (value != 0)
        {
            __Array[relativeFrom + HyperscanRegex.MAX_MATCH_LENGTH] = value;
            __AtLeastOneMatch = true;
        }
    }
}
