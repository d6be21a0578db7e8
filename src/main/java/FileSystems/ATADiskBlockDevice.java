/*
 * Presents an ATA disk as a sector-addressed block device, turning byte offsets and ByteBuffers
 * into an LBA and a sector count for the disk's read and write sector calls. Transfers larger than
 * 2 MiB are split by a chunking helper that passes consecutive slices to a callback and stops at
 * the first nonzero code. Each read or write first waits on the disk, then turns the native result
 * into a DiskResultWithData. Its finally block stores that result on the disk before deciding
 * whether to throw. Closing and the closed state both go through the disk's device handle.
 */
package FileSystems;

import DalmeTix.ATADisk;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.ReadOnlyException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Adapts an ATADisk to the BlockDevice interface with a fixed 512-byte sector. The disk's last
 * read/write result records the outcome, and a failed or timed-out read or write throws
 * IOException.
 */
public class ATADiskBlockDevice implements BlockDevice {
    private final ATADisk __Disk;
    /**
     * Passed as the last argument of every DoReadSectors call; DoWriteSectors does not receive it.
     */
    private final int __Timeout;

    /**
     * A null disk is rejected at once, so every later method can use __Disk without checking it.
     */
    public ATADiskBlockDevice(ATADisk disk) {
        if (disk == null) {
            throw new IllegalArgumentException("disk");
        }

        this.__Disk = disk;
        __Timeout = 20000;
    }

    /**
     * Walks base from its current position to its limit in chunks of at most 2 MiB, calling action
     * with a zero-based slice of each chunk and that chunk's offset from the starting position.
     * Returns the first nonzero code, or 0 when all chunks succeed or nothing remains. Working on
     * slices leaves base's position and limit untouched. Example: 5242880 bytes remaining gives
     * chunks at offsets 0, 2097152 and 4194304 with lengths 2097152, 2097152 and 1048576.
     */
    private int IterateOverByteBuffer(ByteBuffer base, IConsumeBuffer action) {
        int result = 0;
        ByteBuffer view = base.slice();

        // offsets are relative to the slice, i.e. to the current position of base
        int start = 0;
        int end = base.remaining();
        final int stride = 2097152;

        // Each new chunk begins where the previous view's limit was set, so chunks are contiguous
        // and never overlap.
        for (; start < end; start = view.limit()) {
            // limit the view to the current chunk
            view.position(start).limit(start + Math.min(end - start, stride));
            result = action.Consume(view.slice(), start);
            if (result != 0) {
                return result;
            }
        }

        return result;
    }

    /**
     * Builds a result with no transferred sectors, the given native code, and the status and error
     * bytes taken from status.
     */
    protected DiskResultWithData SetZeroDataResult(DiskResult result, int readCommandResult,
                                                            ATAStatus status) {
        DiskResultWithData res = new DiskResultWithData(result, 0, readCommandResult, 0);
        res.SetStatus(status.StatusByte(), status.ErrorByte());
        return res;
    }

    @Override
    public long getSize() throws IOException {
        // The 512L operand makes the multiplication use long arithmetic.
        return __Disk.SectorCount() * 512L;
    }

    @Override
    public void read(long devOffset, ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            throw new IllegalArgumentException("byteBuffer");
        }

        if (((devOffset % 512) != 0) || ((byteBuffer.remaining() % 512) != 0)) {
            throw new IllegalArgumentException("devOffset or byteBuffer.remaining() are not sectors aligned!");
        }

        // Example: devOffset 1048576 with 4096 bytes remaining gives lba 2048 and lbCount 8.
        final int bytesPerSector = getSectorSize();
        final long lba = devOffset / bytesPerSector;
        int lbCount = byteBuffer.remaining() / bytesPerSector;

        if ((byteBuffer.remaining() % bytesPerSector) > 0) {
            ++lbCount;
        }

        // Starts as Error, so the finally block sees a failure if no later step assigns res.
        DiskResultWithData res = DiskResultWithData.Create(DiskResult.Error, 0);

        final int deviceId = -1;

        {
            ATAStatus status = ATAStatus.Create((byte)0, (byte)0);

            try {
                // A wait timeout ends the read with code 2 before any sector is read. The return
                // still runs the finally block, which stores Timeout and throws IOException.
                ATAResultWithData waitRes = new ATAResultWithData(__Disk.WaitBeforeReadWrite(), 0L);
                if (waitRes.IsTimeout()) {
                    res = SetZeroDataResult(DiskResult.Timeout,
                              2,
                              status);
                    return;
                }

                int result = 0;
                final boolean useDMA = true;

                // A buffer of up to one 2 MiB stride goes to the disk in a single call on a slice,
                // which leaves byteBuffer's position unchanged; a larger buffer is split into
                // chunks.
                if (byteBuffer.remaining() <= 2097152) {
                    result = __Disk.DoReadSectors(byteBuffer.slice(), deviceId, __Disk.LBA48Supported(), useDMA, lba, lbCount, __Timeout);
                } else {
                    result = IterateOverByteBuffer(byteBuffer, new IConsumeBuffer() {
                        @Override
                        public int Consume(ByteBuffer buffer, long startOffset)
                        {
                            // Each chunk's LBA comes from its byte offset. With devOffset 0, the
                            // second chunk at startOffset 2097152 starts at LBA 4096 and covers
                            // 4096 sectors.
                            return __Disk.DoReadSectors(buffer, deviceId, __Disk.LBA48Supported(), useDMA,
                                    (devOffset + startOffset) / bytesPerSector,
                                    buffer.remaining() / bytesPerSector, __Timeout);
                        }
                    });

                }

                // The low byte of the native result becomes the status byte and the next byte the
                // error byte. Bit 16 marks a timeout and is checked first, so 0x10051 counts as a
                // timeout even though its status byte is nonzero.
                status = ATAStatus.Create((byte)(result & 0xFF), (byte)(result >> 8));

                final int timeout = 0x10000;
                if ((result & timeout) == timeout) {
                    res = SetZeroDataResult(DiskResult.Timeout,
                             result,
                              status);
                    return;
                } else if (result < 0 || status.Error) {
                    res = SetZeroDataResult(DiskResult.Error,
                        result,
                        status);
                    return;
                }

                res = DiskResultWithData.Create(DiskResult.Ok, lbCount);
            } catch (Exception e) {
                AtolaLogger.WriteError(e);
                res = new DiskResultWithData(e);
            } finally {
                // An abort replaces whatever result was reached, including Ok. Because Aborted is
                // neither Error nor Timeout, the read then returns without throwing.
                if (__Disk.IsAborted()) {
                    // clean the Abort flag and set the special result
                    __Disk.CancelAbortCurrentOperation();
                    res = DiskResultWithData.Create(DiskResult.Aborted, 0);
                }
                // This is stored before the throw check, so the disk's last read result is set on
                // every path.
                __Disk.SetLastReadResult(res.DiskResult());
                // the caller must not take the unfilled buffer for data
                if (res.DiskResult() == DiskResult.Error || res.DiskResult() == DiskResult.Timeout) {
                    throw new IOException("Reading " + lbCount + " sectors at LBA " + lba + ": " + res.DiskResult());
                }
            }
        }
    }


    /**
     * Uses the same alignment, wait and chunking steps as read. Here the native code is read as 0
     * for success and 2 for timeout, and the status bytes stay zero. Any result other than Ok is
     * stored as the disk's last write result and then ends in IOException.
     */
    @Override
    public void write(long devOffset, ByteBuffer byteBuffer) throws ReadOnlyException, IOException, IllegalArgumentException {
        if (byteBuffer == null) {
            throw new IllegalArgumentException("byteBuffer");
        }

        if (((devOffset % 512) != 0) || ((byteBuffer.remaining() % 512) != 0)) {
            throw new IllegalArgumentException("devOffset or byteBuffer.remaining() are not sectors aligned!");
        }

        final int bytesPerSector = getSectorSize();
        final long lba = devOffset / bytesPerSector;
        int lbCount = byteBuffer.remaining() / bytesPerSector;

        if ((byteBuffer.remaining() % bytesPerSector) > 0) {
            lbCount++;
        }

        DiskResultWithData res = DiskResultWithData.Create(DiskResult.Error, 0);

        final int deviceId = -1;
        try {
            ATAStatus status = ATAStatus.Create((byte)0, (byte)0);

            ATAResultWithData waitRes = new ATAResultWithData(__Disk.WaitBeforeReadWrite(), 0L);
            if (waitRes.IsTimeout()) {
                res = SetZeroDataResult( DiskResult.Timeout,
                        2,
                        status);
                return;
            }

            int jniResult = 0;

            if (byteBuffer.remaining() <= 2097152) {
                jniResult = __Disk.DoWriteSectors(byteBuffer.slice(), deviceId, __Disk.LBA48Supported(), lba, lbCount);
            }
            else {
                jniResult = IterateOverByteBuffer(byteBuffer, new IConsumeBuffer() {
                    @Override
                    public int Consume(ByteBuffer buffer, long startOffset)
                    {
                        // The chunk LBA is derived as in read; no timeout argument is passed.
                        return __Disk.DoWriteSectors(buffer, deviceId, __Disk.LBA48Supported(),
                                (devOffset + startOffset) / bytesPerSector,
                                buffer.remaining() / bytesPerSector);
                    }
                });
            }

            // An Ok result carries lbCount sectors and the all-zero status set before the write.
            if (jniResult == 0) {
                res = DiskResultWithData.Create(DiskResult.Ok, lbCount);
                res.SetStatus(status.StatusByte(), status.ErrorByte());

            } else if (jniResult == 2) { // 2 means Timeout
                res = SetZeroDataResult(DiskResult.Timeout, jniResult, status);
            } else {
                res = SetZeroDataResult(DiskResult.Error, jniResult, status);
            }

        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            res = new DiskResultWithData(e);
        } finally {
            __Disk.SetLastWriteResult(res.DiskResult());
            if (res.DiskResult() != DiskResult.Ok) {
                throw new IOException("Writing " + lbCount + " sectors at LBA " + lba + ": " + res.DiskResult());
            }
        }
    }

    /**
     * This class holds no buffered data of its own, so there is nothing to flush.
     */
    @Override
    public void flush() throws IOException {
    }

    @Override
    public int getSectorSize() throws IOException {
        return  512;
    }

    @Override
    public void close() throws IOException {
        // Closes the disk through the device handle it currently reports.
        __Disk.Close(__Disk.DeviceHandle());
    }

    @Override
    public boolean isClosed() {
        // A negative device handle is taken to mean the device is closed.
        return (__Disk.DeviceHandle() < 0);
    }

    @Override
    public boolean isReadOnly() {
        // Always reports writable, so callers attempt writes; a failed write surfaces as
        // IOException from write.
        return false;
    }


    /**
     * Callback for IterateOverByteBuffer; startOffset is measured from the chunked buffer's
     * position when iteration began.
     */
    private interface IConsumeBuffer {

        /// <summary>
        /// Consume part of a buffer
        /// </summary>
        /// <param name="buffer">the part of the main buffer</param>
        /// <param name="startOffset">of that part within the main buffer</param>
        /// <returns>0 if all OK, or an ErrorCode on error</returns>
        int Consume(ByteBuffer buffer, long startOffset);
    }
}
