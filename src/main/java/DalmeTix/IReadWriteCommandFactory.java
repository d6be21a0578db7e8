package DalmeTix;

import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;

import java.nio.ByteBuffer;

/**
 * Makes the command objects a disk's reads and writes run; a wrapper disk installs itself on the
 * wrapped disk to redirect its I/O.
 */
public interface IReadWriteCommandFactory
{
    WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout);

    WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout);

    WriteSectorsCommand CreateWriteSectorsCommand(ByteBuffer byteBuffer, long LBA, int LBCount, int timeout);

    ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount);

    boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command);

    boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command);
}
