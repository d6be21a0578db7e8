/*
 * Represents a remote imaging destination as a ReadWriteable so it can be passed where a device is
 * expected. It carries a name and target type and answers device-control calls with no-ops or
 * fixed values. Reads, writes and Index throw UnsupportedOperationException.
 */
package MeltaNix.Imaging;

import DalmeTix.ATAChannel;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWriteable;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;

import com.google.common.base.Preconditions;

class RemoteTarget implements ReadWriteable {

    /*
     #region class fields
     */
    private static final String E01_EXTENSION = ".E01";
    private final String __Name;
    private final RemoteTargetType __Type;
    private final RemoteImager __Remote;

    /*
     #endregion
     #region class methods
     */
    RemoteTarget(String name, RemoteImager remote, RemoteTargetType type) {
        // All three arguments are required; a null one fails with NullPointerException.
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(remote);
        Preconditions.checkNotNull(type);

        __Name = name;
        __Type = type;
        __Remote = remote;
    }

    @Override
    public void Reset() {
        //Has no affect for remote targets
    }    

    @Override
    public ATAChannel Channel() {
        // A remote target has no channel, so callers that read the channel must handle null.
        return null;
    }

    @Override
    public ATADeviceLocation Location() {
        return ATADeviceLocation.dlMaster;
    }

    @Override
    public ATAResult WaitRDY(int millis) {
        // Always reports ready, whatever the timeout.
        return ATAResult.ataOk;
    }

    @Override
    public void SetPower(boolean value) {

    }

    @Override
    public DiskResultWithData Write(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) 
            throws ATADeviceException 
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount)
            throws ATADeviceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String Name() {
        return __Name;
    }

    public RemoteTargetType Type() {
        return __Type;
    }

    public boolean IsE01File() {
        // Only image-file targets qualify, and the suffix check is case-sensitive: "case.E01"
        // gives true, "case.e01" gives false.
        return (__Type == RemoteTargetType.ImageFile) && __Name.endsWith(E01_EXTENSION);
    }

    @Override
    public byte Index() {
        throw new UnsupportedOperationException("Index");
    }

    /*
     #endregion
     */
}
