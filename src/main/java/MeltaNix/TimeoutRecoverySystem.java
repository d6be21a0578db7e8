package MeltaNix;

import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.HDDChannel;
import DalmeTix.IntermediateResult;
import DalmeTix.ReadWriteable;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.Sas.SasDisk;

import Common.ATAStatus;
import Common.Block;
import Common.Enums.ATAResult;
import Common.Helper;

import com.google.common.base.Preconditions;

/**
 * Handles disk hang ups after timeout errors.
 * If disk hangs up, we make Hard Reset via power off/on.
 */
public class TimeoutRecoverySystem
{
    /**
     * Fixed value = 40 sec, waiting for answer from device on identify command
     */
    private static final int IDENTIFY_TIMEOUT = 40000;

    /**
     * Disk under recovery
     */
    private final ReadWriteable __Disk;

    /**
     * Count of consecutive power cycles made. When it reaches the max count, recovery stops.
     */
    private int __ConsecutivePowerCycles;

    /**
     * Max count of cycles. When this counter value is reached, device is powered off
     */
    private final short __MaxPowerCycles;

    /**
     * Time in which disk must be ready after reset, make for timeouts processing
     */
    private final int __ReadyTimeoutAfterReset;

    /**
     * Time in which disk must be ready after power cycle, make for timeouts processing
     */
    private final int __ReadyTimeoutAfterPowerCycle;

    private final Loggable __ClientLogger;

    private final boolean __HasPowerManagement;

    private final GPIOMediator __Gpio;

    private StopCheckable __StopChecker;

    /**
     * Counts and timeouts must be non-negative. The timeouts are passed as milliseconds to
     * WaitRDY. USB and PCI ports are treated as having no power management.
     */
    public TimeoutRecoverySystem(final ReadWriteable disk, final int consecutivePowerCycles,
                                 final short maxPowerCycles, final int readyTimeoutAfterReset,
                                 final int readyTimeoutAfterPowerCycle, final Loggable clientLogger,
                                 final GPIOMediator gpio)
    {
        Preconditions.checkNotNull(gpio);
        Preconditions.checkNotNull(disk);
        Preconditions.checkNotNull(clientLogger);
        Preconditions.checkArgument(consecutivePowerCycles >= 0);
        Preconditions.checkArgument(maxPowerCycles >= 0);
        Preconditions.checkArgument(readyTimeoutAfterReset >= 0);
        Preconditions.checkArgument(readyTimeoutAfterPowerCycle >= 0);
        __Disk = disk;
        __ConsecutivePowerCycles = consecutivePowerCycles;
        __MaxPowerCycles = maxPowerCycles;
        __ReadyTimeoutAfterReset = readyTimeoutAfterReset;
        __ReadyTimeoutAfterPowerCycle = readyTimeoutAfterPowerCycle;
        __ClientLogger = clientLogger;
        final PortCommutation port = __Disk.Channel().Port();
        //Disk connected via USB or PCI hasn't management of a power.
        __HasPowerManagement = port != PortCommutation.USB && port != PortCommutation.PCI;
        __Gpio = gpio;
    }

    /**
     * There is no response from device (Disk hang up). Power cycles the disk until it recovers.
     * If the max count of power cycles is reached, the disk is powered off.
     *
     * @return Must continue or not
     */
    private boolean RunPowerCycleWhenDiskHungUp()
    {
        boolean result = false;
        // The counter is only ever increased here and never reset in this class, so the limit
        // covers every power cycle made through this instance, not just this call.
        while(!result && __ConsecutivePowerCycles < __MaxPowerCycles)
        {
            result = MakePowerCycle(0, true);
            if(!result)
            {
                if(MustStop())
                {
                    return false;
                }
                __ConsecutivePowerCycles++;
            }
        }
        // When the max count is 0 the loop never runs and false is returned without powering off.
        // Otherwise reaching the limit leaves the disk switched off.
        if(__MaxPowerCycles > 0 && __ConsecutivePowerCycles >= __MaxPowerCycles)
        {
            __Disk.SetPower(false);
            __ClientLogger.AddLogLine(IntermediateType.MaxPowerCyclesWereMade, 0);
            return false;
        }
        return result;
    }

    /**
     * Must be called after reset. Check disk state
     *
     * @return Must continue or not
     */
    private boolean RecoverState()
    {
        if(__Disk.WaitRDY(__ReadyTimeoutAfterPowerCycle) == ATAResult.ataOk)
        {
            final ATADisk ataDisk = __Disk instanceof ATADisk ? (ATADisk)__Disk : null;
            // The sector count is read before identify, because identify may refresh it. The HPA
            // restore below compares against this value. For example, 1000 sectors before gives a
            // max address of 999.
            final long sectorsCountBefore = ataDisk == null ? 0 : ataDisk.SectorCount();
            ATAIdentifyStatusWithData idStatus = __Disk.Channel().IdentifyDevice(__Disk.Location(), IDENTIFY_TIMEOUT);
            boolean isDiskDetected = idStatus.Status() == ATAIdentifyStatus.idsDiskDetected;
            // With PUIS active the disk answers identify but stays spun down. It is spun up and
            // identified again before its detection is trusted.
            if(idStatus.IsPuisActive())
            {
                if(MustStop())
                {
                    return false;
                }
                final HDDChannel channel = (HDDChannel)__Disk.Channel();
                channel.SpinUp(__Disk.Location());
                channel.WaitRDY(__Disk.Location(), __ReadyTimeoutAfterPowerCycle);
                idStatus = __Disk.Channel().IdentifyDevice(__Disk.Location(), IDENTIFY_TIMEOUT);
                isDiskDetected = idStatus.Status() == ATAIdentifyStatus.idsDiskDetected;
            }
            if(ataDisk == null)
            {
                // Disks that are not ATA skip security unlock and HPA restore, and only detection
                // decides the result.
                return isDiskDetected;
            }
            final boolean wasLocked = ataDisk.IsLocked();
            if(isDiskDetected && ataDisk.TrySecurityUnlock())
            {
                if(wasLocked)
                {
                    __ClientLogger.AddLogLine(IntermediateType.UnlockedUntilPowerCycle, 0);
                }
                //If the sector count changed after the power cycle, restore the previous max address
                if(sectorsCountBefore != ataDisk.SectorCount() &&
                        ataDisk.TrySetMaxAddress(sectorsCountBefore - 1, true))
                {
                    __ClientLogger.AddLogLine(IntermediateType.HpaSetUntilPowerCycle, 0);
                }
                // Identify again so the disk data reflects the state after the unlock or max
                // address change.
                __Disk.Channel().IdentifyDevice(__Disk.Location(), IDENTIFY_TIMEOUT);
            }
            return isDiskDetected;
        }
        return false;
    }

    /**
     * Switches disk power off and on and waits until the disk is ready
     *
     * @param errorCount                Errors count logged with the power cycle
     * @param timeoutRecoveryInProgress Power cycle is made by timeout recovery
     * @return Must continue or not
     */
    public boolean MakePowerCycle(final int errorCount, final boolean timeoutRecoveryInProgress)
    {
        //Power cycles of timeout recovery are disabled when max count is 0
        if(timeoutRecoveryInProgress && __MaxPowerCycles == 0)
        {
            // A true result lets the caller continue as if recovery succeeded, without any power
            // cycle.
            return true;
        }
        final ATAStatus status = __Disk.Channel().ReadStatusImmediate(__Disk.Location());
        __ClientLogger.AddLogLine(
                errorCount == 0
                        ? IntermediateType.PowerCycle
                        : IntermediateType.PowerCycleAfterErrors, errorCount);
        // The stop check runs after the log line, so an aborted cycle is still logged.
        if(MustStop())
        {
            return false;
        }
        //Spin down ready disk before power off
        if(status.IsReady())
        {
            __Disk.Channel().SpinDown(__Disk.Location(), 3000);
        }
        __Disk.SetPower(false);
        //wait for real power off
        for(int sec = 0; sec < 5; sec++)
        {
            Helper.ThreadSleep(1000);
            if(IsStopped())
            {
                return false;
            }
        }
        __Disk.SetPower(true);
        Helper.ThreadSleep(1000);
        if(MustStop())
        {
            return false;
        }
        __ClientLogger.AddLogLine(IntermediateType.WaitingReady, 0);
        __Disk.Reset();
        if(MustStop())
        {
            return false;
        }
        return RecoverState();
    }


    /**
     * No stop checker set means never stopped.
     */
    private boolean IsStopped()
    {
        return __StopChecker != null && __StopChecker.IsStopped();
    }

    private boolean MustStop()
    {
        if(IsStopped())
        {
            return true;
        }
        if(!__HasPowerManagement)
        {
            return false;
        }
        // Power management is available, so GPIO reporting the device power as off means the power
        // was removed elsewhere. That is treated as a stop request.
        return !__Gpio.DevicePower(__Disk.Channel().GPIOIndex());
    }

    public int ConsecutivePowerCycles()
    {
        return __ConsecutivePowerCycles;
    }

    public boolean CheckTimeout(final Block block)
    {
        //Check disk hang up (hang up after timeouts)
        Preconditions.checkNotNull(block);
        boolean result = true;
        //Hard reset
        boolean powerCycleWasMade = false;
        __Disk.Reset();
        if(__Disk instanceof SCSIDisk)
        {
            ((SCSIDisk)__Disk).CloseDevice();
            if(__Disk instanceof SasDisk)
            {
                ((SasDisk)__Disk).UnregisterInOs();
            }
        }
        ATAResult waitReadyRes = __Disk.WaitRDY(3000);
        if(MustStop())
        {
            return false;
        }
        // A user abort ends recovery with false and skips the identify check below.
        if(waitReadyRes == ATAResult.ataUserAborted)
        {
            result = false;
        }
        else
        {
            // The first wait is only 3 s. On timeout the hang is logged with the block position
            // and a second reset gets the longer configured timeout.
            if(waitReadyRes == ATAResult.ataRDYTimeout)
            {
                __ClientLogger.AddLogLine(new IntermediateResult(IntermediateType.DeviceHangs, block.LBA(), block.CountAsInt()));
                __Disk.Reset();
                Helper.ThreadSleep(500);
                waitReadyRes = __Disk.WaitRDY(__ReadyTimeoutAfterReset);
                if(MustStop())
                {
                    return false;
                }
                if(waitReadyRes == ATAResult.ataUserAborted)
                {
                    result = false;
                }
                else
                {
                    if(waitReadyRes == ATAResult.ataRDYTimeout)
                    {
                        // Without power control a disk that stays hung cannot be recovered, so
                        // recovery stops.
                        if(!__HasPowerManagement)
                        {
                            return false;
                        }
                        result = RunPowerCycleWhenDiskHungUp();
                        powerCycleWasMade = true;
                    }
                }
            }
        }
        // Even a disk that became ready must still pass identify. Failing that leads to the same
        // power cycle path.
        if(!powerCycleWasMade)
        {
            final ATAIdentifyStatusWithData idStatus = __Disk.Channel().IdentifyDevice(__Disk.Location(), __ReadyTimeoutAfterReset);
            // Identify uses the reset timeout here, not the fixed 40 s.
            if(idStatus.Status() != ATAIdentifyStatus.idsDiskDetected && waitReadyRes != ATAResult.ataUserAborted)
            {
                if(!__HasPowerManagement)
                {
                    return false;
                }
                result = RunPowerCycleWhenDiskHungUp();
            }
        }
        return result;
    }

    public void SetStopChecker(final StopCheckable stopChecker)
    {
        __StopChecker = stopChecker;
    }
}
