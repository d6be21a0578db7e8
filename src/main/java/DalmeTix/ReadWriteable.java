package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;

import java.io.IOException;

/**
 * A device that whole blocks can be read from and written to, with the power and reset controls
 * that timeout recovery needs. Identity equality: devices are map keys.
 */
public interface ReadWriteable
{
    /** Hard reset of the device. */
    void Reset();

    ATAChannel Channel();

    ATADeviceLocation Location();

    /** Waits until the device reports ready: ataOk, ataRDYTimeout or ataUserAborted. */
    ATAResult WaitRDY(int millis);

    /** Switches the device's supply. */
    void SetPower(boolean value);

    DiskResultWithData Write(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException, IOException;

    /**
     * Reads the block into a pooled buffer; with useTwoAllocationCount the buffer must be freed
     * twice, so two consumers can share it.
     */
    CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException;

    /** The device's index on its channel. */
    byte Index();
}
