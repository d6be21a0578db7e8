package MeltaNix.Scripts;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Helper;
import Common.Regex.HyperscanCallback;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanRegex;
import Common.Result;

import MeltaNix.UnitCore;

import ScriptEngine.ScriptLog;

import java.nio.ByteBuffer;
import java.util.concurrent.Future;

/**
 * The parts the search commands share: the match callbacks, the asynchronous feed, and the columns
 * of the match lines (an LBA and offset column, then the match's own columns).
 */
public final class HyperscanHelpers
{
    /** Blocks of the search are fed in 4096-sector strides from its first LBA. */
    private static final long BLOCK_BYTES = 4096 * 512;
    /** Below this much free heap a search stops. */
    private static final long MIN_FREE_MEMORY = 32L * 1024 * 1024;
    private static final String LBA_OFFSET_FORMAT = "%-18s%-8s";

    private HyperscanHelpers()
    {
    }

    /**
     * Header line i is line i of both parts joined.
     */
    public static String[] CombineHeader(String[] first, String[] second)
    {
        String[] header = first.clone();
        for (int i = 0; i < header.length && i < second.length; i++)
            header[i] += second[i];
        return header;
    }

    public static String[] GetColumnsHeaderForLbaOffset()
    {
        return new String[] { String.format(LBA_OFFSET_FORMAT, "LBA", "Offset") };
    }

    public static String[] GetColumnsHeaderForMatchBytes()
    {
        return new String[] { "Match  (hex bytes)" };
    }

    public static String[] GetColumnsHeaderForWordEncoding()
    {
        return new String[] { GetFormattedStringForWordEncoding(10, "Word", "Encoding") };
    }

    public static String GetFormattedStringForLbaOffset(long lba, int offset)
    {
        return String.format(LBA_OFFSET_FORMAT, Helper.Fs(lba), offset);
    }

    public static String GetFormattedStringForMatchBytes(String text, String hexWithSpaces)
    {
        return text + "  (" + hexWithSpaces + ")";
    }

    public static String GetFormattedStringForWordEncoding(int width, String word, String charsetName)
    {
        return String.format("%-" + width + "s  %s", word, charsetName);
    }

    /**
     * For a match whose bytes do not decode: the word column stays empty.
     */
    public static String GetFormattedStringForEncoding(int width, String charsetName)
    {
        return GetFormattedStringForWordEncoding(width, "", charsetName);
    }

    /**
     * Hex digits, with or without whitespace, as a regex of byte literals: "4D 5a" gives "\x4D\x5a".
     */
    public static String HexStringToRegexLiteralsString(String hex)
    {
        String digits = hex.replaceAll("\\s+", "");
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i + 1 < digits.length(); i += 2)
            regex.append("\\x").append(digits, i, i + 2);
        return regex.toString();
    }

    /**
     * True, after logging why, when the heap has too little room left to go on with a search.
     */
    public static boolean NotEnoughMemory(ScriptLog log)
    {
        Runtime runtime = Runtime.getRuntime();
        long free = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
        if (free >= MIN_FREE_MEMORY)
            return false;
        log.Add("Not enough memory to go on with the search: %s bytes free", Helper.Fs(free));
        return true;
    }

    /**
     * One callback per pattern. A match is reported while the block holding its last byte is fed,
     * and its offsets count from the search's first byte (startLba's), where the stream begins; so
     * its block is found from its end, and its slot is its start relative to that block. A start
     * further back than the slots reach (past the start-of-match horizon) takes the first slot.
     */
    public static HyperscanCallback[] CreateHyperscanCallbacks(int count, long startLba, final FindMatchesArray matches,
            final HyperscanSearchOnMatchCallback onMatch)
    {
        HyperscanCallback[] callbacks = new HyperscanCallback[count];
        for (int i = 0; i < count; i++)
        {
            final int patternNumber = i;
            callbacks[i] = (from, to) ->
            {
                long blockStart = (to - 1) / BLOCK_BYTES * BLOCK_BYTES;
                int relativeFrom = (int) Math.max(from - blockStart, -HyperscanRegex.MAX_MATCH_LENGTH);
                int length = (int) (to - blockStart - relativeFrom);
                matches.Put(relativeFrom, onMatch.SerializeMatch(matches.Get(relativeFrom), patternNumber, relativeFrom, length));
                return false;
            };
        }
        return callbacks;
    }

    public static String FormatCompilerErrorMessage(HyperscanRegex re, HyperscanException ex)
    {
        if (ex.Error() == null || ex.Error().Expression() < 0 || ex.Error().Expression() >= re.Count())
            return "Pattern error: " + ex.getMessage();
        return String.format("Pattern error in %s: %s", re.Patterns().get(ex.Error().Expression()), ex.Error().Message());
    }

    /**
     * Feeds the block's bytes (the buffer's first Size bytes) to the search's stream on the unit's
     * pool, closing the stream with the last block, and frees the buffer. A failed feed is logged
     * and gives Result.Error.
     */
    public static Future<Result> CreateAndStartFeedFuture(final CopyBuffer buffer, final Block block, final boolean isLast,
            final ScriptLog log, final HyperscanRegex re)
    {
        return UnitCore.Instance().RunAsync(() ->
        {
            try
            {
                ByteBuffer data = buffer.Buffer().duplicate();
                data.clear().limit(buffer.Size());
                re.Feed(data, isLast);
                return Result.OK;
            }
            catch (Exception ex)
            {
                AtolaLogger.Write(ex);
                log.Add("Search failed in LBAs %s to %s: %s", Helper.Fs(block.LBA()), Helper.Fs(block.LastLBA()), ex.getMessage());
                return new Result(false);
            }
            finally
            {
                CopyBufferManager.Instance().Free(buffer);
            }
        });
    }
}
