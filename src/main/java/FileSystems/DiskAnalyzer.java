package FileSystems;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Helper;

import FileSystems.ExFat.ExFatParser;

import Threading.IActionPerformedListener;

import com.google.common.base.Charsets;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Finds the file systems on a disk by walking the MBR, any extended boot record chain and, when
 * present, a GPT. Progress and the list of boot records read are kept in static fields, so only
 * one Analyze call at a time gives meaningful results.
 */
public final class DiskAnalyzer
{
    protected static final String NTFS_PARTITION_ID = "NTFS";
    protected static final String EXFAT_PARTITION_ID = "EXFAT";

    protected static final byte  NTFS_SYSTEM_ID = 0x07;
    public  static final byte GPT_SYSTEM_ID = (byte)0xEE;

    /// <summary>
    /// System_Id for the partition, which contains another partition inside it (standard extended partition, according to DOS and Windows descriptor)..
    /// </summary>
    public static final byte DOS_EXTENDED_PARTITION_SYSTEM_ID = 0x05;

    /// <summary>
    /// System_Id for the partition, which contains another partition inside it (extended partition, according to Windows descriptor).
    /// </summary>
    public static final byte WINDOWS_EXTENDED_PARTITION_SYSTEM_ID = 0x0F;

    private static ArrayList<BootRecord> __BootRecords;
    /**
     * Start sectors of the boot records already read. It guards against reading the same sector
     * twice and against loops in the extended partition chain.
     */
    private static Set<Long> __BootRecordSectors;
    private static int __AnalysisProgress;

    //region Service
    /// <summary>
    /// Create “file system” parser basing on partition boot sector content
    /// </summary>
    /// <param name="disk">The disk.</param>
    /// <param name="partition">Partition info</param>
    /// <returns>Parser object or <value>null</value></returns>
    /// <exception cref="ATADeviceException" />
    static IFileSystemParser DetermineFileSystemParser(ATADisk disk, Partition partition) throws ATADeviceException
    {
        // Returns null for an empty partition and a placeholder parser for an invalid one, so no
        // sector is read in either case.
        if (partition.SectorCount() == 0) {
            return null;
        } else if (partition.IsValid() == false){
            // create a "NULL" parser for any invalid partition
            return new InvalidPartitionParser();
        }

        Block block = new Block(partition.RelativeStartingSector(), 1);
        CopyBuffer buffer = null;

            try
            {
                // The buffer comes from CopyBufferManager and must be returned with Free on every
                // path, including early returns.
                buffer = disk.ReadSectors(block.LBA(), (int)block.Count(), IOMode.DMA, 40000);
                DiskResultWithData bootSectorResult = buffer.Result();

                if (!bootSectorResult.DiskResult().equals(DiskResult.Ok))
                {
                    AtolaLogger.WriteWarning("DiskAnalyzer.DetermineFileSystemParser: Boot sector cannot be read.");
                    return new UnknownFileSystemParser();
                }

                // file system name at offset 3 of the boot sector
                byte[] partitionTypeBytes = new byte[8];
                buffer.Get(partitionTypeBytes, 3);
                String partitionType = new String(partitionTypeBytes, 0, partitionTypeBytes.length);
                partitionType = partitionType.trim();
                IFileSystemParser result = null;
                // NTFS and exFAT share system id 0x07, so the 8-byte name at offset 3 of the boot
                // sector tells them apart. The bytes are decoded with the platform charset and
                // padding is trimmed.
                if (partition.SystemId() == NTFS_SYSTEM_ID && partitionType.equals(NTFS_PARTITION_ID))
                {
                    // no parser for NTFS, result stays null
                }    // we need to consider the possibility of ExFAT
                 else if (partition.SystemId() == NTFS_SYSTEM_ID && partitionType.equals(EXFAT_PARTITION_ID))
                {
                 result = new ExFatParser();
                }

                else
                {
                    result = new UnknownFileSystemParser();
                }

                return result;
            }
            finally {
                if (buffer != null) {
                    CopyBufferManager.Instance().Free(buffer);
                }
            }
    }

    /**
     * Adds 10 per partition visited and stops at 100, because adding happens only while the value
     * is below 90.
     */
    private static void UpdateAnalysisProgress(IActionPerformedListener listener)
    {
        if (__AnalysisProgress < 90)
        {
            __AnalysisProgress += 10;
        }

        if (listener != null)
        {
            listener.ActionPerformed(__AnalysisProgress);
        }
    }

    /**
     *  Analyze if the GPT entry at the given offset points to an EXFAT partition
     * @param buf GPT partition entries sector
     * @param disk disk to read the partition start sector from
     * @param adr offset of the entry within buf
     * @return the exFAT partition, or null
     * @throws ATADeviceException
     */
    private static Partition CheckExFat(ByteBuffer buf, ATADisk disk, int adr) throws ATADeviceException {

        CopyBuffer partitionStartSector = null;

        try {
            // A GPT entry holds its first LBA at +32 and its inclusive last LBA at +40. These are
            // read in the buffer's byte order.
            long first_lba = buf.getLong(32 + adr);
            long last_lba = buf.getLong(40 + adr);
            partitionStartSector = disk.ReadSectors(1, first_lba, 1, IOMode.DMA, 40000, false);
            if (partitionStartSector.Result().DiskResult() != DiskResult.Ok)
                return null;

            partitionStartSector.Buffer().rewind();

            byte[] temp = new byte[5];
            // The ASCII bytes "EXFAT".
            byte[] should = new byte[]{0x45, 0x58, 0x46, 0x41, 0x54};
            partitionStartSector.Buffer().position(3);
            partitionStartSector.Buffer().get(temp, 0, 5);
            if (Arrays.equals(temp, should)) {
                // The sector count is inclusive. For example, LBA 2048 through 4095 gives 2048
                // sectors.
                return new Partition(null,  NTFS_SYSTEM_ID, first_lba, last_lba - first_lba + 1);
            }

            return null;
        } finally {
            if (partitionStartSector != null) {
                CopyBufferManager.Instance().Free(partitionStartSector);
            }
        }


    }
    /// <summary>
    /// Analyze provided boot record for information about the partitions
    /// </summary>
    /// <param name="bootRecord">The boot record.</param>
    /// <param name="disk">Disk object.</param>
    /// <param name="parsePartitions">Set to <value>true</value> if new file system parsers must be created and partition analyze performed.</param>
    /// <param name="listener">The listener of the actions performed inside.</param>
    /// <returns>The new file system list.</returns>
    /// <exception cref="ATADeviceException" />
    private static ArrayList<FileSystem> AnalyzePartitions(BootRecord bootRecord, ATADisk disk, boolean parsePartitions,
                                                                  IActionPerformedListener listener) throws ATADeviceException
    {
        ArrayList<FileSystem> fileSystems = new ArrayList<FileSystem>();
        byte part_length = 4;
        // When the first MBR entry is the protective GPT type, only the GPT is examined and the
        // MBR entries are skipped.
        if (bootRecord.Partitions().length > 0) {
            Partition firstPartition = bootRecord.Partitions()[0];
            //check that the partition is GPT - system_id must be 0xee
            if (firstPartition.SystemId() == GPT_SYSTEM_ID) {
                CopyBuffer copyBuffer = null;

                try {
                    copyBuffer = disk.ReadSectors(1, 1, 1, IOMode.DMA, 40000, false);
                    if (!ValidateGPT(copyBuffer.Buffer())){
                        return fileSystems;
                    }
                } finally {
                    // This runs even when ReadSectors threw, so copyBuffer may still be null at
                    // this point.
                    CopyBufferManager.Instance().Free(copyBuffer);
                }

                // freed above: a throwing entries read must not free it a second time
                copyBuffer = null;
                try {
                    copyBuffer = disk.ReadSectors(1, 2, 1, IOMode.DMA, 40000, false);
                    Partition partition = null;

                    // Only the first four entries of sector 2 are checked, at 128 bytes each. The
                    // first exFAT partition found ends the analysis.
                    for (int k = 0; k < part_length; k++) {
                        if ((partition = CheckExFat(copyBuffer.Buffer(), disk, k * 128)) == null) {
                            continue;
                        }

                        IFileSystemParser exFatParser = new ExFatParser();
                        FileSystem fileSystem = exFatParser.Parse(disk, partition);
                        if (fileSystem != null)
                            fileSystems.add(fileSystem);

                        return fileSystems;
                    }

                } finally {
                    CopyBufferManager.Instance().Free(copyBuffer);
                }
                // no exFAT partition among the checked GPT entries

                return fileSystems;
            }
        }
        for (Partition partition : bootRecord.Partitions())
        {
            UpdateAnalysisProgress(listener);

            // support windows / dos extended partitions!
            if (partition.SystemId() == WINDOWS_EXTENDED_PARTITION_SYSTEM_ID ||
                partition.SystemId() == DOS_EXTENDED_PARTITION_SYSTEM_ID) {

                // each boot record sector of the chain is read only once
                if (!__BootRecordSectors.add(partition.StartingSector())) {
                    continue;
                }

                BootRecord extendedBootRecord = ReadBootRecord(disk, partition);

                __BootRecords.add(extendedBootRecord);

                // a way of adding the paritition start sector to the partitions inside the extended partition
                long offset = GetAbsolutePartitionLBA(partition);
                // Offsets inside an extended boot record are relative, so the base returned by
                // GetAbsolutePartitionLBA is added to them before the recursion.
                extendedBootRecord.SetOffsetToAllPartitions(offset);
                ArrayList<FileSystem> fileSystemsInEBR = AnalyzePartitions(extendedBootRecord, disk, true, listener);

                if (!fileSystemsInEBR.isEmpty())
                {
                    fileSystems.addAll(fileSystemsInEBR);
                }
            } else {
                // Recursive calls always pass true, so the UnknownFileSystemParser branch is
                // reached only when a caller passes false.
                IFileSystemParser fileSystemParser = parsePartitions ? DetermineFileSystemParser(disk, partition) : new UnknownFileSystemParser();

                if (fileSystemParser != null)
                {
                    FileSystem fileSystem = fileSystemParser.Parse(disk, partition);

                    if (fileSystem != null)
                    {
                        fileSystems.add(fileSystem);
                    }
                }
            }
        }

        return fileSystems;
    }

    /**
     * A Windows extended partition uses its own starting sector as the base. A DOS extended
     * partition uses the absolute sector of its parent.
     */
    private static long GetAbsolutePartitionLBA(Partition partition) {
        return partition.SystemId() == WINDOWS_EXTENDED_PARTITION_SYSTEM_ID ? partition.StartingSector() : partition.AbsoluteSectorOfDosExtendedParentPartition();
    }



    /**
     * Accepts only a primary GPT header whose entries start at LBA 2 and are 128 bytes each, as
     * CheckExFat expects. The read advances the buffer position by 8.
     */
    private static boolean ValidateGPT(ByteBuffer buffer)
    {
        //GPT header signature
        byte[] sign = new byte[8];
        buffer.get(sign, 0, 8);
        if (!new String(sign, Charsets.US_ASCII).equals("EFI PART"))
        {
            return false;
        }

        //Current LBA (location of this header copy) = 1
        if (buffer.getLong(24) != 1) {
            return false;
        }

        //Starting LBA of Partition Entries = 2
        if (buffer.getLong(72) != 2) {
            return false;
        }

        // size of a partition entry must be 128
        if (buffer.getInt(84) != 128) {
            return false;
        }

        return true;
    }
    /// <summary>
    /// Analyze disk information
    /// </summary>
    /// <param name="disk">Disk object (open one. as a param)</param>
    /// <param name="parsePartitions">Not used; partitions are always parsed.</param>
    /// <param name="listener">The listener of the actions performed inside.</param>
    /// <returns>The file systems found together with the boot records read.</returns>
    public static FileSystemsWithBootRecords Analyze(ATADisk disk, boolean parsePartitions, IActionPerformedListener listener) throws ATADeviceException {
        if (disk == null) {
            throw new IllegalArgumentException("disk");
        }

        // The static state is reset on every call. The parsePartitions argument is ignored and
        // true is always passed.
        __AnalysisProgress = 0;
        __BootRecords = new ArrayList<BootRecord>();
        __BootRecordSectors = new HashSet<Long>();
        __BootRecordSectors.add(0L);

        // Read MBR (boot record)
        BootRecord masterBootRecord = ReadBootRecord(disk, null);

        __BootRecords.add(masterBootRecord);
        // Analyze partitions
        ArrayList<FileSystem> fileSystems = AnalyzePartitions(masterBootRecord, disk, true, listener);
        FileSystem[] res = Helper.ConvertToArray(fileSystems, FileSystem.class);
        BootRecord[] bootRecords = Helper.ConvertToArray(__BootRecords, BootRecord.class);
        return new FileSystemsWithBootRecords(res, bootRecords);
    }

    /// <summary>
    /// Analyze disk information
    /// </summary>
    /// <param name="disk">Disk object (must be open already)</param>
    /// <param name="parsePartitions">Not used; partitions are always parsed.</param>
    /// <returns>The file systems found together with the boot records read.</returns>
    public static FileSystemsWithBootRecords Analyze(ATADisk disk, boolean parsePartitions) throws ATADeviceException {
        return Analyze(disk, parsePartitions, null);
    }


    public static Block[] GetBlocks(FileSystemsWithBootRecords fsParsingResult)
    {
        // not implemented
        return null;
    }

    public static BootRecord ReadBootRecord(ATADisk disk, Partition partition) throws ATADeviceException {
        if (disk == null)
        {
            throw new IllegalArgumentException("disk");
        }

        BootRecord result = null;
        // A null partition means the MBR at LBA 0. Otherwise the partition's starting sector is
        // read.
        long LBA = (partition == null ? 0 : partition.StartingSector());
        Block mbrBlock = new Block(LBA, 1);
        CopyBuffer buffer = null;

        try {
            buffer = disk.ReadSectors(1, mbrBlock.LBA(), (int)mbrBlock.Count(), IOMode.DMA, 40000, false);
            DiskResultWithData firstSectorResult = buffer.Result();

            if (!firstSectorResult.DiskResult().equals(DiskResult.Ok))
            {
                // Unlike the boot sector read in DetermineFileSystemParser, a failed boot record
                // read is thrown as an exception.
                throw new ATADeviceException("DiskAnalyzer.ReadMBR: MBR cannot be read. " + firstSectorResult.DiskResult().name());
            }

            result = new BootRecord(buffer.Buffer(), LBA, partition, disk);
        }
        finally {
        if (buffer != null) {
            CopyBufferManager.Instance().Free(buffer);
        }
        }

        return result;
    }

    //endregion
}
