/*
 * Holds an imaging job's configuration and resumable progress: LBA range, passes, error actions,
 * hashing options, checksum states, and the last block and pass reached. Almost every member is a
 * package-private getter; only SetHashEndLba and SetFromHashTypeEnumSet change state here. Hash
 * types are stored as a bit mask indexed by HashType ordinal and converted to and from an EnumSet.
 */
package MeltaNix.Imaging;

import Common.Block;

import Hashing.HashType;

import com.google.common.base.Preconditions;

import java.util.EnumSet;

public class Settings {

    /*
     #region class fields
     */
    private ConsecutiveErrorAction[] __ErrorActions;
    private String __SourceStringId;
    private String[] __TargetStringIdList;
    private Pass[] __Passes;
    private boolean __AnalyseSignatures;
    private int __HashTypeMask;
    /**
     * Non-empty by default, so FillWithUnreadablePattern is true unless this is set to null or
     * empty.
     */
    private String __UnreadablePattern = "BADBAD";
    private boolean __UseReadLong;
    private boolean __ReadSameErrorBlock;
    private byte[] __SignatureTree;
    private long __StartLba;
    private long __EndLba;
    /**
     * Defaults to one power cycle.
     */
    private short __MaxConsecutivePowerCycles = 1;
    private int __GlobalWaitReadyTimeout;
    private long __HashEndLba;
    private boolean __StopHashingOnFirstError;
    //Remarks: Undocumented state of hashing
    private long __LastHashedSector;
    private byte[] __FirstChecksumState;
    private byte[] __SecondChecksumState;
    /**
     * Starts as a zero-length block at LBA 0, so LastBlock returns that until another block is
     * stored.
     */
    private Block __Block = new Block(0, 0);
    private Block __BlockBeforeDirectionChange;
    private int __CurrentPass;
    private boolean __IsImagingResumed;
    private boolean __HashMultipleSegments;
    private long __HashSegmentSize;
    private boolean __HashLinear;

    /*
     #endregion
     #region class methods
     */
    byte[] SignatureTree() {
        return __SignatureTree;
    }

    Pass[] Passes() {
        // Returns the stored array itself, so changes a caller makes show up here; the same holds
        // for the other array getters.
        return __Passes;
    }

    int CurrentPass() {
        return __CurrentPass;
    }

    boolean AnalyseSignatures() {
        return __AnalyseSignatures;
    }

    EnumSet<HashType> GetHashTypeEnumSet() {
        // A zero mask means hashing is off and yields an empty set.
        if (__HashTypeMask == 0) {
            return EnumSet.noneOf(HashType.class);
        }

        EnumSet<HashType> set = EnumSet.noneOf(HashType.class);

        for (int i = 0; i < HashType.values().length; i++) {
            // Bit i selects the HashType with ordinal i; for example, mask 5 (binary 101) gives
            // ordinals 0 and 2. Bits at or above the number of HashType values are ignored.
            if (((__HashTypeMask >> i) & 1) == 1) {
                set.add(HashType.values()[i]);
            }
        }

        return set;
    }

    void SetFromHashTypeEnumSet(EnumSet<HashType> types) {
        // Rebuilds the mask from scratch. An empty set leaves 0, which turns hashing off in
        // IsHashingEnabled.
        __HashTypeMask = 0;
        for (HashType type : types) {
            __HashTypeMask |= (1 << type.ordinal());
        }
    }

    String UnreadablePattern() {
        return __UnreadablePattern;
    }

    boolean UseReadLong() {
        return __UseReadLong;
    }

    boolean ReadSameErrorBlock() {
        return __ReadSameErrorBlock;
    }

    String SourceStringId() {
        return __SourceStringId;
    }

    String[] TargetStringIdList() {
        return __TargetStringIdList;
    }

    long StartLba() {
        return __StartLba;
    }

    long EndLba() {
        return __EndLba;
    }

    short MaxConsecutivePowerCycles() {
        return __MaxConsecutivePowerCycles;
    }

    int GlobalWaitReadyTimeout() {
        return __GlobalWaitReadyTimeout;
    }

    boolean FillWithUnreadablePattern() {
        return (__UnreadablePattern != null && !__UnreadablePattern.isEmpty());
    }

    boolean IsHashingEnabled() {
        return __HashTypeMask != 0;
    }

    long HashEndLba() {
        return __HashEndLba;
    }

    boolean StopHashingOnFirstError() {
        return __StopHashingOnFirstError;
    }

    int ErrorActionValue(Action action) {
        Preconditions.checkNotNull(action);

        // Returns the error count of the first entry with this action, or 0 when none matches.
        // __ErrorActions must be non-null.
        for (ConsecutiveErrorAction errorAction : __ErrorActions) {
            if (errorAction.Action() == action) {
                return errorAction.ErrorCount();
            }
        }
        return 0;
    }

    ConsecutiveErrorAction[] ErrorActions() {
        return __ErrorActions;
    }

    void SetHashEndLba(long lba) {
        this.__HashEndLba = lba;
    }

    Block LastBlock() {
        return __Block;
    }

    Block LastBlockBeforeDirectionChange() {
        return __BlockBeforeDirectionChange;
    }

    //Remarks: Undocumented state of hashing
    long LastHashedSector() {
        return __LastHashedSector;
    }

    byte[] FirstChecksumState() {
        return __FirstChecksumState;
    }

    byte[] SecondChecksumState() {
        return __SecondChecksumState;
    }

    boolean IsImagingResumed() {
        return __IsImagingResumed;
    }

    boolean HashMultipleSegments() {
        return __HashMultipleSegments;
    }

    long HashSegmentSize() {
        return __HashSegmentSize;
    }

    boolean HashLinear() {
        return __HashLinear;
    }

    /*
     #endregion
     */
}
