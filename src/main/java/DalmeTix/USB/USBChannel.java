/*
 * Adapts the ATA-style channel interface to a USB mass-storage device on Linux, using sysfs, shell
 * commands and native calls. IdentifyDevice first calls WaitRDY, which may rescan the SCSI host,
 * finds the Linux device id and caps max_sectors. It then calls InitializeDisk, which probes the
 * device as a USBDisk through ATA Identify and falls back to a USBFlash with a SCSI inquiry. The
 * status object returned there later drives CreateDisk, which builds the matching device type. Raw
 * ATA register and sector calls throw UnsupportedOperationException, and status reads come from an
 * emulated status whose ready flag IdentifyDevice sets.
 */
package DalmeTix.USB;

import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.IComplexDisk;
import DalmeTix.SCSI.ATAStatusEmulation;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;
import DalmeTix.System.DQ77KBRecognizer;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Native;
import Common.Result;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

public class USBChannel extends SCSIChannel
{
    /**
     * Size in bytes of the sense buffer that the constructor allocates.
     */
    protected final static byte USB_SENSE_BUFFER_LENGTH = 18;

    private boolean __IsUSBHub = false;
    private byte __Lun = 0;
    /**
     * Stays -1 until SetBus is called.
     */
    private byte __Bus = -1;
    private final byte __OSChannelId;
    private final ATAStatusEmulation __CurrentATAStatus = new ATAStatusEmulation();
    /**
     * Assigned by WaitRDY from the recognizer, where -1 means no device was found; InitializeDisk
     * and CreateDisk refuse -1, and the field holds 0 until WaitRDY first runs.
     */
    private int __LinuxDeviceId;

    /**
     * Written by WaitRDY, IsDeviceAttached and SetDeviceConnected, and read through
     * DeviceConnected.
     */
    private boolean __DeviceConnected = false;
    private long __IdProduct = 0;
    private long __IdVendor = 0;

    protected final ByteBuffer __BufferForSenseData;

    protected ATAStatusEmulation CurrentATAStatus()
    {
        return __CurrentATAStatus;
    }

    protected ByteBuffer BufferForSenseData()
    {
        return __BufferForSenseData;
    }

    public void SetIsUSBHub(boolean value)
    {
        __IsUSBHub = value;
    }

    public void SetBus(byte value)
    {
        __Bus = value;
    }

    public void SetLun(byte value)
    {
        __Lun = value;
    }

    public void SetIdProduct(long idProduct)
    {
        __IdProduct = idProduct;
    }

    public void SetIdVendor(long idVendor)
    {
        __IdVendor = idVendor;
    }

    public long GetIdProduct()
    {
        return __IdProduct;
    }

    public long GetIdVendor()
    {
        return __IdVendor;
    }

    public byte GetBus()
    {
        return __Bus;
    }

    public byte GetLun()
    {
        return __Lun;
    }

    public byte OSChannelId()
    {
        return __OSChannelId;
    }

    @Override
    public USBController Controller()
    {
        return (USBController)__Controller;
    }

    // Returns the attached USB device, unwrapping complex disks to their underlying disk
    public USBDevice USBDevice()
    {
        ATADevice device = Device();
        if (device instanceof IComplexDisk)
            device = ((IComplexDisk) device).GetUnderlyingDisk();
        if (device instanceof USBDevice)
            return (USBDevice) device;
        return null;
    }

    public USBChannel(ATAController controller, byte osChannelId, byte channelIndex)
    {
        super(controller, channelIndex, PortCommutation.USB);
        __OSChannelId = osChannelId;
        // A direct (off-heap) 18-byte buffer, exposed to subclasses through BufferForSenseData.
        __BufferForSenseData = ByteBuffer.allocateDirect(USB_SENSE_BUFFER_LENGTH);
    }

    /**
     * Needs disk letters, a resolved device id and a non-hub device, and throws otherwise. It
     * probes first as a USBDisk with ATA Identify and, if that fails, as a USBFlash with SCSI
     * inquiry. The probe device is always stopped, so only the returned status carries over to
     * CreateDisk.
     */
    public ATAIdentifyStatusWithData InitializeDisk() throws SCSIDeviceException {
        if (__DiskLetters == null || __DiskLetters.isEmpty())
            throw new SCSIDeviceException("Initialization error: Device letter is empty");

        if(__LinuxDeviceId == -1)
            throw new SCSIDeviceException("Initialization error: device is not detected");

        if (__IsUSBHub)
            throw new SCSIDeviceException("Initialization error: device is USB hub");

        ATAIdentifyStatusWithData result;
        USBDevice device = new USBDisk(this, __DiskLetters, __LinuxDeviceId);
        try {
            Result identifyResult = device.Identify();
            if (!identifyResult.OK()) {
                // The disk probe is stopped before a flash object is opened on the same device id.
                device.Stop();
                device = new USBFlash(this, __DiskLetters, __LinuxDeviceId);
                identifyResult = device.ScsiInquiry();
            }
            if (identifyResult.OK()) {
                if (device instanceof USBFlash) {
                    result = new SCSIIdentifyStatusWithData(
                            ATAIdentifyStatus.idsDiskDetected,
                            ((USBFlash) device).DeviceInformation()
                    );
                } else {
                    // A removable drive, or one without SAT-16 support, is flagged so that
                    // CreateDisk builds a USBFlash instead of a USBDisk; for example, a removable
                    // drive that has SAT-16 still gets true.
                    boolean createFlashDrive = device.IsRemovableDrive() || !device.HasSat16Support();
                    result = new USBATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected,
                            device.IdentifyData(),
                            createFlashDrive,
                            device.BridgeType());
                }
            } else {
                throw new SCSIDeviceException("Initialization error: Identification error");
            }
        }
        finally {
            // Runs on success and on exception, stopping whichever probe object was created last.
            device.Stop();
        }
        return result;
    }

    /**
     * Chooses the device type from the runtime class of the status that InitializeDisk produced.
     * SCSI statuses give a USBFlash filled with the stored inquiry data, and USB ATA statuses
     * follow the CreateUSBFlashDrive flag; any other status type gives null.
     */
    public USBDevice CreateDisk(ATAIdentifyStatusWithData status)
    {
        if(__LinuxDeviceId == -1)
            return null;

        if(status instanceof SCSIIdentifyStatusWithData) {
            SCSIDeviceInfo deviceInfo = ((SCSIIdentifyStatusWithData) status).SCSIDeviceInformation();
            USBFlash flash = new USBFlash(this, __DiskLetters, __LinuxDeviceId);
            flash.UpdateDeviceInformation(deviceInfo);
            return flash;
        }
        else if(status instanceof USBATAIdentifyStatusWithData) {
            USBATAIdentifyStatusWithData usbStatus = (USBATAIdentifyStatusWithData) status;
            USBDevice device;
            if(usbStatus.CreateUSBFlashDrive()) {
                device = new USBFlash(this, __DiskLetters, __LinuxDeviceId, usbStatus.BridgeType());
                // The new flash device runs its own inquiry before the stored identify data is
                // applied to it.
                device.ScsiInquiry();
            }
            else {
                device = new USBDisk(this, __DiskLetters, __LinuxDeviceId, usbStatus.BridgeType());
            }
            device.UpdateIdentifyData(status.DeviceInfo());
            return device;
        }
        return null;
    }

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
    {
        if(location == null)
            throw new IllegalArgumentException("location");

        // A timeout of zero or less becomes 20000 ms, so for example 0 waits 20000.
        if(timeout <= 0)
            timeout = 20000;

        ATAResult waitRes = WaitRDY(location, timeout);
        ATAIdentifyStatusWithData result;
        if(waitRes == ATAResult.ataOk)
        {
            try {
                result = InitializeDisk();
            }
            catch (SCSIDeviceException ex) {
                // Each initialization failure is folded into a not-detected result with empty
                // data.
                result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
            }
        }
        else
            result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);

        // Later ReadStatusImmediate calls report ready only if this identify found a disk.
        __CurrentATAStatus.SetReady(result.Status() == ATAIdentifyStatus.idsDiskDetected);
        return result;
    }

    /**
     * Writes the limit into the device's sysfs max_sectors attribute through a shell echo, under
     * the path the recognizer resolves for this channel.
     */
    private void PatchMaxSectors(int maxSectors){

        String devicePath = DQ77KBRecognizer.ScsiUSBDevicePath(this);
        Helper.RunShellCommand(String.format("echo %d > %s", maxSectors, devicePath + "/max_sectors"));
    }

    /**
     * Returns false when the host number is -1 or any step throws. Writing "0 0 0" to the host's
     * scan file asks Linux to scan channel 0, target 0, LUN 0.
     */
    private boolean TryRescanHost(){

        try{
            int host = DQ77KBRecognizer.GetUsbDeviceHost(this);
            if(host == -1)
                return false;
            String rescan = String.format("echo 0 0 0 > /sys/class/scsi_host/host%d/scan", host);
            Helper.RunShellCommand(rescan);
            return true;
        }catch(Exception ex){
            return false;
        }
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        // Both bytes come from the emulation and not from the device; they pass through Record,
        // and the result is built from __LastStatus and __LastError.
        byte statusByte = __CurrentATAStatus.StatusByte();
        byte errorByte = __CurrentATAStatus.ErrorByte();
        Record(statusByte, errorByte);
        return ATAStatus.Create(__LastStatus, __LastError);
    }

    /**
     * Retries the base wait once after a successful host rescan. Success also needs a resolvable
     * device id, and then it caps max_sectors at 256 and refreshes any existing device. Every
     * other path marks the channel disconnected, closes the device and returns ataRDYTimeout,
     * whatever the base wait returned.
     */
    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis)
    {
        ATAResult res = super.WaitRDY(location, millis);
        if(res != ATAResult.ataOk){
            if(TryRescanHost()){
                res = super.WaitRDY(location, millis);
            }
        }
        // Fetched before the branch so that both the success path and the failure path can update
        // or close the same device.
        USBDevice device = USBDevice();
        if (res == ATAResult.ataOk)
        {
            __LinuxDeviceId = DQ77KBRecognizer.GetUsbDeviceId(this);
            if (__LinuxDeviceId != -1) {
                PatchMaxSectors(256);
                __DeviceConnected = true;
                if(device != null){
                    device.UpdateScsiData(__LinuxDeviceId, __DiskLetters);
                }
                return res;
            }
        }
        __DeviceConnected = false;
        if(device != null){
            device.CloseDevice();
        }
        return ATAResult.ataRDYTimeout;
    }

    public boolean DeviceAttachedWithHostRescan(){
        // A failed rescan returns false without a second check; a successful rescan is followed by
        // one more check.
        if(!IsDeviceAttached() && !(TryRescanHost() && IsDeviceAttached())){
            return false;
        }
        return true;
    }

    @Override
    public boolean IsDeviceAttached()
    {
        // A timeout of 0 polls once, and calling the base method skips this class's rescan and
        // max_sectors side effects.
        boolean result = super.WaitRDY(ATADeviceLocation.dlMaster, 0) == ATAResult.ataOk;
        if (__DeviceConnected != result)
            __DeviceConnected = result;
        return result;
    }

    public boolean IsDeviceAttached(boolean doLightCheck)
    {
        // The light check treats the device as attached when the recognizer returns any disk
        // letters.
        if (doLightCheck)
            return !DQ77KBRecognizer.GetDiskLetters(this, doLightCheck).isEmpty();
        else
            return IsDeviceAttached();
    }

    public boolean DeviceConnected()
    {
        return __DeviceConnected;
    }

    public void SetDeviceConnected(boolean value)
    {
        __DeviceConnected = value;
    }

    /**
     * When the device is missing even after a rescan, a native USB reset is issued and attachment
     * is checked again. Only after that does sg_reset send a device reset to /dev/sd plus the disk
     * letters, followed by a TEST UNIT READY, with pauses of 500 ms and 100 ms around it.
     */
    @Override
    public void Reset()
    {
        if(!DeviceAttachedWithHostRescan()) {
            Native.UsbReset(GetUsbPathForReset());
        }
        if(!DeviceAttachedWithHostRescan()) {
            return;
        }
        String command = "sg_reset -d /dev/sd" + __DiskLetters;
        Helper.RunShellCommand(command);
        Helper.ThreadSleep(500);
        NativeTestUnitReady(__DiskLetters);
        Helper.ThreadSleep(100);
    }

    /**
     * Reads the device's uevent file and takes the first line starting with DEVICE from "usb"
     * onward; for example, DEVICE=/proc/bus/usb/001/004 gives /dev/bus/usb/001/004. It returns an
     * empty string when no such line exists or reading fails.
     */
    private String GetUsbPathForReset(){
        String result="";
        String usbPathFile = DQ77KBRecognizer.GetUsbDevicePath(this) + "/uevent";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(usbPathFile)))) {
            String line = null;
            while ((line = br.readLine()) != null) {
                if(line.startsWith("DEVICE")){
                    result = "/dev/bus/" + line.substring(line.indexOf("usb"));
                    break;
                }
            }
            return result;
        } catch (IOException e) {
            return result;
        }
    }

    @Override
    public void Reset(ATADeviceLocation location)
    {
        // The location is ignored, because the whole USB device is reset.
        Reset();
    }

    /**
     * Register-level ATA commands are not available on this channel; device work goes through the
     * USBDevice objects.
     */
    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout, int transferSize)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int WriteSectorDirect(byte[] data)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ATAResultWithData ReadSectorDirect()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void RegisterInLinux(){
        // Sends the same host scan as TryRescanHost, using whatever host number the recognizer
        // returns.
        String rescan = String.format("echo 0 0 0 > /sys/class/scsi_host/host%d/scan", DQ77KBRecognizer.GetUsbDeviceHost(this));
        Helper.RunShellCommand(rescan);
    }
}
