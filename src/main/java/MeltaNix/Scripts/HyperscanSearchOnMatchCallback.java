package MeltaNix.Scripts;

import Common.Regex.HyperscanRegex;
import Common.Result;

import java.nio.ByteBuffer;

/**
 * What one search command (Find, FindHEX, FindWords) does with its matches: how a match is stored
 * in its FindMatchesArray slot and read back, how it is logged, and the command's result.
 */
public interface HyperscanSearchOnMatchCallback
{
    String[] GetColumnsHeader();

    /** True when the matched bytes are read from the disk for GetLogString. */
    boolean NeedMatchData();

    /**
     * The log line of one match, or null to log nothing; matchData is null when the bytes were not
     * read, and isEndOffset tells that only the match's end is known (lbaOffset is then the end).
     */
    String GetLogString(HyperscanRegex re, int patternNumber, long matchLba, int lbaOffset, boolean isEndOffset,
            ByteBuffer matchData) throws Exception;

    Result GetSuccessResult();

    /**
     * The new value of a match's slot, given its current value: relativeFrom is the match's start
     * from the block's first byte and length its length in bytes.
     */
    short SerializeMatch(short currentSerializedValue, int patternNumber, int relativeFrom, int length);

    int DeserializePatternNumber(short serialized, int relativeFrom, long currentBlockStartByte);

    /** The match's first byte on the disk; currentBlockStartByte is the block's first byte. */
    long DeserializeStartOffset(short serialized, int patternNumber, int relativeFrom, long currentBlockStartByte);

    /** The byte after the match's last on the disk. */
    long DeserializeEndOffset(short serialized, int patternNumber, long startOffset, int relativeFrom,
            long currentBlockStartByte);
}
