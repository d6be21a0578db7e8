/*
 * Exposes a script-facing command set for testing one disk. Each public command checks its
 * arguments, acts on the ATADevice and channel taken from the IDiskWorker, writes to the ScriptLog
 * and returns a Result that is also kept in LASTRESULT. Most commands run through Execute, which
 * opens and closes a ScriptProgressor step, writes the automatic "Command: result" line and
 * applies the auto-exit-on-error setting. Long operations (Compare, Erase, Scan, Hash, Entropy)
 * start a background worker or pool task and poll its queued results into DiskProcessStats until
 * it finishes, the script is stopped or an error limit is reached. The Find family compiles
 * Hyperscan patterns, overlaps disk reads with asynchronous feeds, and turns match slots into log
 * lines through a per-command HyperscanSearchOnMatchCallback.
 */
package MeltaNix.Scripts;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATAChannel;
import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.MediaScanType;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.HDDChannel;
import DalmeTix.IDEBridge.IDEBridgeChannel;
import DalmeTix.IDEBridge.IDEBridgeDisk;
import DalmeTix.ISmartSupportedDevice;
import DalmeTix.IntermediateResult;
import DalmeTix.ReadWriteable;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.Sas.SasChannel;
import DalmeTix.Sas.SasDisk;
import DalmeTix.SmartProccesor;
import DalmeTix.Threading.IDiskWorker;
import DalmeTix.USB.USBDisk;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Helper;
import Common.HelperCharset;
import Common.IMethodInvoker;
import Common.Native;
import Common.Pair;
import Common.Pools.AtolaThreadPool;
import Common.Ref;
import Common.Regex.HyperscanCallback;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanExpressionExtensions;
import Common.Regex.HyperscanRegex;
import Common.Result;
import Common.Strings;

import MeltaNix.Workers.CalculateHashWorker;
import MeltaNix.Workers.CompareWorker;
import MeltaNix.Workers.FillEraser;
import MeltaNix.Workers.MediaScanner;

import Hashing.ChecksumCollection;
import Hashing.HashType;

import ScriptEngine.ScriptLog;
import ScriptEngine.ScriptProgressor;
import ScriptEngine.ScriptResult;
import ScriptEngine.TimeEstimation;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Per-script command state bound to a single device. LASTRESULT and the autolog, auto-exit and
 * stopped-by-operator flags are plain fields written by every command and read by later ones and
 * by Execute.
 */
public class CommandFacade {

  /**
   * Error ceiling shared by Compare and Erase: once DiskProcessStats holds this many error blocks,
   * polling ends and the worker is stopped even when auto-exit is off.
   */
  private static final int MAX_ERROR_COUNT = 1500;

  /**
   * Upper bound on the patterns FindWords may build. Each word yields one pattern per charset it
   * encodes in, so 10 words that each encode in 6 charsets already use 60. The bound keeps pattern
   * numbers within 0..65534, which, stored plus one, survive the short round-trip through
   * SerializeMatch and the 0xFFFF mask in DeserializePatternNumber.
   */
  private static final int MAX_PATTERNS_COUNT = 1024 * 64 - 1; // = 65535

  private final ATADevice __Device;
  private final ATAChannel __Channel;
  private final ScriptLog __Log;
  private final ScriptProgressor __Progressor;
  private final IDiskWorker __ScriptWorker;
  /**
   * When false, every AutoLog and AutoLogWithKey call and AddStatsReport return without writing,
   * and Execute skips the result line; messages sent straight to __Log.Add still appear.
   */
  private boolean __Autolog;
  /**
   * Read by Execute and by the polling loops. When true, the first failing block or command stops
   * the script worker, and Execute marks the log AbortedDueToError.
   */
  private boolean __AutoExitOnError;
  /**
   * Set by Execute when the worker is stopped while the log result is still Unfinished. Exit and
   * FinishScriptDueToParameterError record a result before stopping, so they do not set it.
   * Nothing clears it.
   */
  private boolean __StoppedByOperator;
  
  /**
   * Commands named here write their own output lines, so Execute skips the generic "Name: result"
   * line for them. The names must equal what ScriptProgressor.StartNewMethod returns, because
   * HasFinishingAutoLog compares them with equals.
   */
  private final String[] __CommandsWithoutFinishingAutolog = 
    {
      "Compare", "Erase", "Find", "FindHEX", "FindWords", "Print", "ReadSectors",
      "Scan", "TimeFromStart", "Exit", "AtaIn"
    };

  /**
   * FinishMethodWithActions times and prints this field, not the value a command returns, so every
   * command body has to assign it before returning or the previous command's result is reported.
   */
  public Result LASTRESULT;
  /**
   * Fixed at construction from the runtime device type: ISATA is true for an AHCIDisk, ISSAS for a
   * SasDisk.
   */
  public final Boolean ISSAS, ISATA;
  
  /**
   * The worker's device is cast to ATADevice, so any other device type throws ClassCastException
   * here. The script text goes to a new ScriptProgressor, which the progress methods at the end
   * rely on. Autolog starts on, auto-exit off and LASTRESULT at Result.OK.
   */
  public CommandFacade(IDiskWorker worker, ScriptLog log, String scriptText) {
    
    Preconditions.checkNotNull(worker);
    Preconditions.checkNotNull(log);
    Preconditions.checkNotNull(scriptText);

    __Device = (ATADevice) worker.Device();
    __Channel = __Device.Channel();
    __Log = log;
    __Progressor = new ScriptProgressor(CommandFacade.class, scriptText, null);
    __ScriptWorker = worker;
    __Autolog = true;
    __AutoExitOnError = false;
    LASTRESULT = Result.OK;
    ISATA = __Device instanceof AHCIDisk;
    ISSAS = __Device instanceof SasDisk;
  }

  /**
   * Every collaborator is left null and both type flags are true, so Execute or any device command
   * on this instance would throw NullPointerException; only field reads and StoppedByOperator
   * work.
   */
  public CommandFacade(boolean onlyForCompilation) { 
    
    __Device = null; 
    __Channel = null;
    __Log = null;
    __Progressor = null;
    __ScriptWorker = null;
    ISSAS = true;
    ISATA = true;
    
    __Autolog = true;
    __AutoExitOnError = false;
    __StoppedByOperator = false;
  }

  /**
   * True only after Execute saw a stop that no command recorded a result for; it stays true for
   * the rest of the instance's life.
   */
  public boolean StoppedByOperator(){
    return __StoppedByOperator;
  }
  

  
  /**
   * The progress step is opened before the body runs so the log knows the current command and the
   * stack-based name lookups find the public command. After the body the step is closed and the
   * result line written from LASTRESULT; stop detection and auto-exit come last, so a failing
   * command still logs its line before the worker is stopped.
   */
  private Result Execute(IMethodInvoker command) {
    

    String commandName = __Progressor.StartNewMethod();
    __Log.SetCurrentExecutedCommand(commandName);

    Result result = (Result) command.Run();

    boolean commandSupportsAutoLog = HasFinishingAutoLog(commandName);
    FinishMethodWithActions(commandSupportsAutoLog);
    if(__ScriptWorker.IsStopped() && __Log.GetResult() == ScriptResult.Unfinished)
      __StoppedByOperator = true;
    // Uses the Result returned by the body, not LASTRESULT, to decide on auto-exit; the log result
    // is overwritten with AbortedDueToError after the stop.
    if (__AutoExitOnError && result.Error()) {
      __ScriptWorker.Stop();
      __Log.SetResult(ScriptResult.AbortedDueToError);
    }
    
    return result;
  }
  
  /**
   * Waits up to 20000 ms for the drive to report ready after power is applied; SAS disks get a
   * fixed 5000 ms before polling starts. Returns true only when WaitRDY answers ataOk.
   */
  private boolean WaitReadyAfterPowerOn() {

    if (__Device instanceof SasDisk) {
      Helper.ThreadSleep(5000);
    }

    ATAResult result = Channel().WaitRDY(__Device.Location(), 20000);
    // On an IDE bridge channel that answered ready, an identify command is sent with the same
    // 20000 ms timeout; its outcome does not affect the return value.
    if (result == ATAResult.ataOk && Channel() instanceof IDEBridgeChannel) {
      Channel().IdentifyDevice(__Device.Location(), 20000);
    } else if (result != ATAResult.ataOk) {
      AutoLogWithKey("DeviceNotAttached");
    }

    return result == ATAResult.ataOk;
  }
    
  /**
   * Linear scan of the short fixed list; returns false for a listed name so Execute appends no
   * generic result line for it.
   */
  private boolean HasFinishingAutoLog(String commandName) {
    
    for (String command : __CommandsWithoutFinishingAutolog) {
      if (command.equals(commandName))
        return false;
    }
    return true;
  }
  
  /**
   * The keyed overloads look the text up through Strings.Get; the overload with arguments feeds it
   * to String.format, so the localized string must carry as many format specifiers as arguments
   * are passed, or String.format throws.
   */
  private void AutoLogWithKey (String messageKey) {
    
    if (!__Autolog)
      return;
    
    String message = Strings.Get(messageKey);
    __Log.Add(message);
  }
  
    private void AutoLogWithKey(String messageKey, Object... args) {

    if (!__Autolog) {
      return;
    }

    String message = Strings.Get(messageKey);
    __Log.Add(String.format(message, args));
  }
  
    private void AutoLog(String text) {

    if (!__Autolog) {
      return;
    }

    __Log.Add(text);
  }

    /**
     * Unlike the keyed form, the format and its arguments are handed to ScriptLog.Add separately
     * rather than formatted here.
     */
    private void AutoLog(String text, Object... args) {

    if (!__Autolog) {
      return;
    }

    __Log.Add(text, args);
  }
    
    /**
     * Unchecked downcast; it throws ClassCastException when the device is not a SCSIDisk, so
     * callers test the type first, as SmartTable and Identify do.
     */
    private SCSIDisk SCSIDisk() {
    return (SCSIDisk) __Device;
  }
      
    /**
     * Returns null instead of throwing for devices that are not ATADisk; commands turn that null
     * into a parameter error or an only-SATA message.
     */
    private ATADisk ConvertDeviceToATADisk() {
    
    if (__Device instanceof ATADisk)
      return (ATADisk)__Device;
    return null;
  }
    
  /**
   * The plain "%s" format returns the text unchanged; null is rejected with
   * IllegalArgumentException rather than being printed as "null".
   */
  private static String FormatForLog(String line) {
    
    if (line == null)
      throw new IllegalArgumentException("line");

    String format = "%s";

    return String.format(format, line);
  }

  /**
   * Builds "label: value", the label resolved through Strings and passed through FormatForLog.
   */
  private static String GetReportLine(String labelKey, String value) {
    
    String formattedLabel = FormatForLog(Strings.Get(labelKey));
    String line = String.format("%s: %s", formattedLabel, value);
    return line;
  }

  /**
   * Writes summary lines only when they say something: the scheduled/processed line when fewer
   * sectors were processed than scheduled, e.g. 1000 scheduled and 600 processed, and the error
   * line when at least one error block was recorded.
   */
  private void AddStatsReport(ScriptLog log, DiskProcessStats stats) {

    if (!__Autolog) {
      return;
    }

    if (stats.SectorsScheduled() > stats.SectorsProcessed()) {
      log.Add(Strings.Get("SectorsScheduledProcessed"), Helper.Fs(stats.SectorsScheduled()),
              Helper.Fs(stats.SectorsProcessed()));
    }

    if (stats.ErrorCount() > 0) {
      log.Add(Strings.Get("Errors") + ": " + Helper.Fs(stats.ErrorCount()));
    }
  }
  
    /**
     * Chooses the AHCI or IDE bridge read by device type and copies the ok flag and the returned
     * LBA into a new Result's NumberResult; the public caller runs it only after IsSataOrIdeDisk
     * succeeded.
     */
    private Result ReadNativeMaxAddressInternal() {
    ATAResultWithData resultWithData = null;

    if (__Device instanceof AHCIDisk) {
      resultWithData = ReadAHCINativeMaxAddress();
    } else if (__Device instanceof IDEBridgeDisk) {
      resultWithData = ReadIDENativeMaxAddress();
    }
    
    Result result = new Result(resultWithData.IsOK());
    return result.SetNumberResult(resultWithData.LBA());
  }
    
  /**
   * Sends the 48-bit form when the device reports LBA48 support and the 28-bit form otherwise; the
   * IDE bridge variant below makes the same choice.
   */
  private ATAResultWithData ReadAHCINativeMaxAddress() {

    return __Device.LBA48Supported() ? ATADisk().ReadNativeMaxAddressExt() : ATADisk().ReadNativeMaxAddress();
  }

  private ATAResultWithData ReadIDENativeMaxAddress() {

    return __Device.LBA48Supported() ? IDEBridgeDisk().ReadNativeMaxAddressExt() : IDEBridgeDisk()
            .ReadNativeMaxAddress();
  }

  /**
   * Stores the finished step's duration on LASTRESULT, then writes "Command: result" when autolog
   * is on and the command is not self-logging.
   */
  private void FinishMethodWithActions(boolean commandSupportsAutoLog) {
    
    LASTRESULT.SetElapsedTime(__Progressor.FinishMethod(), TimeUnit.MILLISECONDS);
    __Progressor.FinishMethod();
    if (__Autolog && commandSupportsAutoLog) {
      
      String prefix = String.format("%s: ", GetCommandFacadeMethodName());
      String resultText = LASTRESULT.toString();
      // Text that splits into three or more pieces on newlines starts on its own line after the
      // prefix: "a\nb" stays on the prefix line, "a\nb\nc" is moved below it with CRLF.
      boolean moreThanOneLine = resultText.split("\n").length > 2;
      String nl = moreThanOneLine ? "\r\n" : "";
      __Log.Add(prefix + nl + resultText);
    }    
  }
  
  /**
   * Runs the property reader on the device as ATADisk and stores the returned string as TextResult
   * with a true Result; any other device type yields a false Result without text.
   */
  private Result DeviceProperty(IMethodInvoker property) {

    ATADisk disk = ConvertDeviceToATADisk();
    if (disk != null) {
      LASTRESULT = new Result(true);
      LASTRESULT.SetTextResult((String) property.Run(disk));
    } else {
      LASTRESULT = new Result(false);
    }

    return LASTRESULT;
  }

  /**
   * The index picks a caller frame by depth, counting getStackTrace itself as frame 0 and the
   * accessor frame that compilers before Java 11 put between an inner class and a private method,
   * which this build has not, so the frame read is one less; it must change whenever the call chain
   * between the command and this helper changes; bodies inside Execute pass 5, and
   * ReadMaxAddressDCOInternal passes 6 because it adds one frame.
   */
  private Result CreateOnlyATADiskErrorResult(int stackTraceMethodIndex) {
    
    String commandName = Thread.currentThread().getStackTrace()[stackTraceMethodIndex - 1].getMethodName();
    return CreateOnlyATADiskErrorResult(commandName);
  }

  /**
   * Logs the localized only-SATA message with the command name inserted and returns false; unlike
   * a parameter error it does not stop the script.
   */
  private Result CreateOnlyATADiskErrorResult(String commandName) {
    
    Result result = new Result(false);
    String errorMessage = String.format(Strings.Get("OnlySATADiskCanPerformThisCommand"), commandName);
    __Log.Add(errorMessage);
    return result;
  }

  /**
   * Stops the script worker and records ParametersError before returning false; because the log
   * result is no longer Unfinished, Execute does not count this stop as an operator stop.
   */
  private Result FinishScriptDueToParameterError() {
    
    __ScriptWorker.Stop();
    __Log.SetResult(ScriptResult.ParametersError);
    return new Result(false);
  }

  /**
   * Frame 4 is the command method when the chain is getStackTrace, this method,
   * FinishMethodWithActions, Execute and the command, so this must stay called only from
   * FinishMethodWithActions, and that only from Execute.
   */
  private String GetCommandFacadeMethodName() {
    
    return Thread.currentThread().getStackTrace()[4].getMethodName();
  }
  
  /**
   * Shannon entropy of a 256-bucket byte histogram in bits per byte, scaled to a truncated
   * percentage. All bytes equal gives 0; 256 bytes holding each value once give p = 1/256
   * everywhere, entropy 8 and 100. A zero byte count returns -1 instead of dividing by zero.
   */
  private long Entropy(long[] array, long bytesCount) {
    
    Preconditions.checkArgument(array.length == 256);
    if (bytesCount == 0L) {
      return -1L;
    }
    
    double entropy = 0.0;
                 
    for (long l : array) {
      // Empty buckets are skipped: p·log p tends to 0, but Math.log(0) is negative infinity and
      // would turn the sum into NaN.
      double p = l / (double)bytesCount;
      if (p != 0.0) {
        entropy -= p * (Math.log(p) / Math.log(2));
      }
    }
    
    // Eight bits per byte is the maximum, so 4 bits maps to 50 and 7.9 bits to 98 after
    // truncation.
    double percentEntropy = entropy * 100 / 8.0;
    return (long)percentEntropy;
  }
  
  /**
   * Unchecked downcast to ATADisk, throwing ClassCastException for other device types; AHCIDisk()
   * and IDEBridgeDisk() below behave the same way for their types.
   */
  private ATADisk ATADisk() {
    
    return (ATADisk) __Device;
  }
  
  /**
   * Reads the DCO identify sector and returns its MaxLBA in NumberResult. A locked device, an
   * unsupported type or a failed read returns that failing Result before any parsing.
   */
  private Result ReadMaxAddressDCOInternal() {
    
    Result resultDCO = null;
    if (__Device.IsLocked()) {
      resultDCO = new Result(false);
    } else if (IsSataOrIdeDisk()) {
      if (__Device instanceof AHCIDisk) {
        resultDCO = ATADisk().ReadDeviceConfigurationOverlay();
      } else if (__Device instanceof IDEBridgeDisk) {
        resultDCO = IDEBridgeDisk().ReadDeviceConfigurationOverlay();
      }
    } else {
      // 6 rather than 5 because this helper adds one frame between the Execute body and
      // CreateOnlyATADiskErrorResult.
      resultDCO = CreateOnlyATADiskErrorResult(6);
    }
    if (!resultDCO.OK()) {
      return resultDCO;
    }
    
    DeviceConfigurationIdentifySector dco = new DeviceConfigurationIdentifySector(resultDCO.Bytes());   
    Result result = new Result(resultDCO.OK());
    return result.SetNumberResult(dco.MaxLBA());
  }
  
  /**
   * AHCI and IDE bridge disks are the types the HPA, DCO, max-address and raw ATA commands accept.
   */
  private boolean IsSataOrIdeDisk() {
    
    return __Device instanceof AHCIDisk || __Device instanceof IDEBridgeDisk;
  }
  
  /**
   * Adds USB disks to the SATA and IDE set; Identify sends IdentifyDevice only to these types.
   */
  private boolean DoesDiskSupportAtaCommands() {
    
    return __Device instanceof AHCIDisk
            || __Device instanceof IDEBridgeDisk
            || __Device instanceof USBDisk;
  }
  
  /**
   * Checks run in order and stop at the first failure: negative bounds, end before start, then
   * either bound past the last LBA (SectorCount - 1). With SectorCount 1000, (0, 999) passes, (0,
   * 1000) fails reporting 999 as the limit, and (500, 400) fails as reversed. The logged method
   * name comes from a fixed stack depth, so it depends on how deeply this check sits under the
   * command (getStackTrace, this check, the Execute body, Execute, the command).
   */
  private boolean AreLbaParametersValid(long startLBA, long endLBA) throws IllegalArgumentException {

    String methodName = Thread.currentThread().getStackTrace()[4].getMethodName();

    if (startLBA < 0) {
      AutoLogWithKey("LbaIsNegative", methodName, "startLba", startLBA);
      return false;
    } else if (endLBA < 0) {
      AutoLogWithKey("LbaIsNegative", methodName, "endLBA", endLBA);
      return false;
    } else if (endLBA < startLBA) {
      AutoLogWithKey("StartLbaIsLargerThanEndLba", methodName,
              Helper.Fs(startLBA), Helper.Fs(endLBA));
      return false;
    }

    long sectorCount = __Device.SectorCount();
    if (startLBA >= sectorCount) {
      AutoLogWithKey("StartLbaIsLargerThanSectorCount", methodName,
              Helper.Fs(startLBA), Helper.Fs(sectorCount-1));
      return false;
    } else if (endLBA >= sectorCount) {
      AutoLogWithKey("EndLbaIsLargerThanSectorCount", methodName,
              Helper.Fs(endLBA), Helper.Fs(sectorCount-1));
      return false;
    }

    return true;
  }

  /**
   * Returns true only for a non-null, non-empty pattern; null fails
   * silently, while an empty string also logs EmptyPattern.
   */
  private boolean IsPatternNotNullOrEmpty(String pattern) {

    if (pattern == null) {
      return false;
    } else if (pattern.isEmpty()) {
      AutoLogWithKey("EmptyPattern");
      return false;
    }

    return true;
  }

  /**
   * Removes spaces, then parses two characters at a time as hex; an odd trailing character is
   * parsed alone, so odd lengths pass here. With "0A 1G" the text becomes "0A1G", "0A" parses,
   * "1G" throws, and the whole pattern is logged as invalid.
   */
  private boolean IsHexPatternValid(String pattern) {

    if (pattern == null) {
      return false;
    }

    String p = pattern.replace(" ", "");
    int i = 0;
    while (i < p.length()) {
      String stringByte = new Character(p.charAt(i)).toString();
      if (i + 1 < p.length()) {
        stringByte += new Character(p.charAt(i + 1)).toString();
      }

      try {
        Long.parseLong(stringByte, 16);
      } catch (NumberFormatException e) {
        AutoLogWithKey("InvalidHexPattern", pattern);
        return false;
      }

      i += 2;
    }

    return true;
  }
  
  /**
   * Runs the power action only on AHCI, IDE bridge or SAS channels; other channels log
   * PowerCycleUnsupported and give false. The action's Boolean becomes LASTRESULT.
   */
  private Result SetPowerCycle(IMethodInvoker worker) {

    boolean res;
    if (__Channel instanceof AHCIChannel
            || __Channel instanceof IDEBridgeChannel
            || __Channel instanceof SasChannel) {

      res = (Boolean) worker.Run();
    } else {
      res = false;
      __Log.Add(Strings.Get("PowerCycleUnsupported"));
    }

    LASTRESULT = new Result(res);
    return LASTRESULT;
  }
  
  private AHCIDisk AHCIDisk() {
    
    return (AHCIDisk) __Device;
  }
  
  private IDEBridgeDisk IDEBridgeDisk() {
    
    return (IDEBridgeDisk) __Device;
  }
  /**
   * Rejects a range when end minus start reaches maxDifference: with 1024, (0, 1023) spans 1024
   * sectors and passes, (0, 1024) spans 1025 and fails.
   */
  private boolean AreLbaDifferencePermissible(long startLBA, long endLBA,
          long maxDifference) {

    String methodName = Thread.currentThread().getStackTrace()[4].getMethodName();

    if (endLBA - startLBA >= maxDifference) {
      AutoLogWithKey("LbaDifferenceIsTooLarge", methodName, maxDifference);
      return false;
    }

    return true;
  }
  
  /**
   * Finds algorithm names as upper-cased substrings, so separators and case do not matter: "md5,
   * sha256" yields MD5 and SHA256. When nothing matches, HashIncorrectType is logged and null
   * returned; null input returns null without logging.
   */
  private EnumSet<HashType> ConvertStringToHashTypeArray(String hashType) {
    
    ArrayList<HashType> types = new ArrayList<HashType>();
    
    if (hashType == null)
      return null;
    
    String str = hashType.toUpperCase();
    
    if (str.contains("MD5")) {
      types.add(HashType.htMD5);
    }
    if (str.contains("SHA1")) {
      types.add(HashType.htSHA1);
    }
    if (str.contains("SHA224")) {
      types.add(HashType.htSHA224);
    }
    if (str.contains("SHA256")) {
      types.add(HashType.htSHA256);
    }
    if (str.contains("SHA384")) {
      types.add(HashType.htSHA384);
    }
    if (str.contains("SHA512")) {
      types.add(HashType.htSHA512);
    }
    if (str.contains("SHA3_256")) {
      types.add(HashType.htSHA3_256);
    }
    
    if (types.isEmpty()) {
      AutoLogWithKey("HashIncorrectType", hashType);
      return null;
    }
    return EnumSet.copyOf(types);
  }
  
  /**
   * Case-insensitive exact match against backward, linear and fast; anything else logs
   * ScanIncorrectType and returns null, which Scan treats as a parameter error.
   */
  private MediaScanType GetScanType(String type) {
    
    if(type == null)
      return null;
    
    if (type.toUpperCase( ).equals("BACKWARD"))
      return MediaScanType.Backward;
    else if (type.toUpperCase( ).equals("LINEAR"))
      return MediaScanType.Linear;
    else if (type.toUpperCase( ).equals("FAST"))
      return MediaScanType.Fast;
    
    AutoLogWithKey("ScanIncorrectType", type);
    return null;
  }
  
    /**
     * Lower-cases and trims the name and accepts only linear, backward or random; the normalized
     * string is what RunSeekTest later maps by prefix.
     */
    private String GetSeekTestMethod(String method) {
    
    if(method == null)
      return null;
    
    String resultMethod = method.toLowerCase().trim();
  
    if (!resultMethod.equals("linear") && !resultMethod.equals("backward") && !resultMethod.equals("random")) {
    AutoLogWithKey("SeekIncorrectMethod", method);
    return null;
    }
    return resultMethod;
  }
  
  /**
   * Builds the one-block read step used by the timed tests: params[0] is the Block and the return
   * is Boolean true only for a DiskResult.Ok read. The buffer always goes back to
   * CopyBufferManager, and a device exception is logged and counts as failure.
   */
  private IMethodInvoker CreateReadDiskOperation(final ReadWriteable device) {

    return new IMethodInvoker() {

      @Override
      public Object Run(Object... params) {

        DiskResultWithData res = null;
        CopyBuffer buffer = null;
        Block blockToRead = (Block) params[0];

        try {
          buffer = device.Read(blockToRead, IOMode.DMA, 20000, false,
                  false);
          res = buffer.Result();
        } catch (ATADeviceException ex) {
          AtolaLogger.Write(ex);
        } finally {
          // A read that returned a non-Ok result is logged as a read error; when the read threw,
          // res is null and only the exception is logged.
          if (res != null && res.DiskResult() != DiskResult.Ok) {
            AddReadErrorToLog(blockToRead);
          }
          if (buffer != null) {
            CopyBufferManager.Instance().Free(buffer);
          }
        }

        return res != null && res.DiskResult() == DiskResult.Ok;
      }
    };
  }
  
  /**
   * Builds a write step that writes the same caller-supplied buffer to every Block passed as
   * params[0]; the buffer is not freed here, so the caller keeps ownership. Any throwable counts
   * as failure, and a non-Ok write logs a write error.
   */
  private IMethodInvoker CreateWriteDiskOperation(final ReadWriteable device, final CopyBuffer buffer) {

    Preconditions.checkState(buffer != null);

    return new IMethodInvoker() {

      @Override
      public Object Run(Object... params) {

        DiskResultWithData res = null;
        Block blockToWrite = (Block) params[0];

        try {
          res = device.Write(buffer, blockToWrite.LBA(), blockToWrite.CountAsInt(),
                  20000);
        } catch (Throwable ex) {
          AtolaLogger.Write(ex);
        }

        if (res != null && res.DiskResult() != DiskResult.Ok) {
          AddWriteErrorToLog(blockToWrite);
        }

        return res != null && res.DiskResult() == DiskResult.Ok;
      }
    };
  }

  /**
   * Repeats one-sector operations until the worker is stopped, the time runs out, or as many
   * operations as the range has sectors were done; in random mode a sector can be hit more than
   * once. The average covers successful operations only and is measured in milliseconds.
   */
  private Result RunSeekTest(long startLBA, long endLBA, long timeInSeconds, String method,
          IMethodInvoker operation, DiskProcessStats stats) {

    method = method.toLowerCase().trim();
    int type = -1;
    // Mapping by prefix: "rand" gives 1, "line" gives 2, "back" gives 3; GetSeekTestMethod has
    // already rejected other names.
    if (method.startsWith("rand")) {
      type = 1;
    } else if (method.startsWith("line")) {
      type = 2;
    } else if (method.startsWith("back")) {
      type = 3;
    } else {
      throw new IllegalArgumentException();
    }

    Random rand = new Random();

    int sectorsToRead = 1;
    // The cursor starts one step outside the range so the first move lands on a bound: linear with
    // startLBA 100 starts at 99 and first reads 100; backward with endLBA 500 starts at 501 and
    // first reads 500.
    long lba = type == 3 ? endLBA + sectorsToRead : startLBA - sectorsToRead;
    long sectorsProcessed = 0;
    long goodSectorsCount = 0;
    boolean catchAnError = false;
    long totalSeekTime = 0;
    // Seconds converted to nanoseconds for comparison with System.nanoTime: 60 s gives
    // 60,000,000,000.
    long timeForTest = timeInSeconds * 1000 * 1000000;

    long startTime = System.nanoTime();

    while (!__ScriptWorker.IsStopped() && System.nanoTime() - startTime < timeForTest
            && sectorsProcessed < endLBA - startLBA + 1) {
      switch (type) {
        case 1: {
          lba = Math.abs(rand.nextLong()) % (endLBA - startLBA + 1) + startLBA;
          break;
        }

        case 2: {
          lba += sectorsToRead;
          break;
        }

        case 3: {
          lba -= sectorsToRead;
          break;
        }
      }

      Block block = new Block(lba, sectorsToRead);

      long startProcess = System.currentTimeMillis();
      boolean operationRes = (Boolean) operation.Run(block);
      sectorsProcessed += sectorsToRead;

      if (operationRes) {
        totalSeekTime += System.currentTimeMillis() - startProcess;
        goodSectorsCount += sectorsToRead;
      } else {
        stats.AddError(block);
        catchAnError = true;
        if (__AutoExitOnError)
          break;
      }
      
      // Progress follows elapsed time, not sectors: 30 s into a 60 s test reports 50.
      double percentsDone = 100.0 * (System.nanoTime() - startTime) / timeForTest;
      __Progressor.Update((int) Math.round(percentsDone));
    }

    double averageTimeInMs = 0;
    if (goodSectorsCount > 0) {
      averageTimeInMs = (double) totalSeekTime / goodSectorsCount;
    }

    Result result;
    // Success needs no failed operation, no stop of the worker, and at least one good sector.
    if (!catchAnError && !__ScriptWorker.IsStopped() && goodSectorsCount > 0) {
      result = new Result(true);
    } else {
      result = new Result(false);
    }

    // Marked complete unless the worker stopped or an error ended the loop under auto-exit; the
    // processed count is then raised by the full schedule so the summary compares equal totals.
    stats.SetProcessCompleted(!__ScriptWorker.IsStopped() && !(catchAnError && __AutoExitOnError));
    stats.IncreaseProcessedSectors(stats.SectorsScheduled());
    AddStatsReport(__Log, stats);
    // NumberResult holds the rounded average, e.g. 12.6 ms gives 13, while TextResult shows the
    // unrounded value through the MillisecondsCount format.
    return result.SetNumberResult(Math.round(averageTimeInMs)).SetTextResult(
            String.format(Strings.Get("MillisecondsCount"), averageTimeInMs));
  }
  
  /**
   * Measures throughput in three zones starting at 0, one third and two thirds of the disk, each
   * given a third of the requested time and ended early at the last LBA. Each zone's speed is its
   * successfully handled sectors over the time spent inside operations; the three speeds are
   * averaged.
   */
  private Result RunRateTest(long timeInSeconds, IMethodInvoker operation, DiskProcessStats stats,
          boolean checkWriteProtection) {

    // A third of the time per zone in milliseconds: 60 s gives 20000 ms.
    long timeForTest = Math.round(timeInSeconds * 1000.0 / 3.0);
    long diskLength = __Device.SectorCount() - 1;
    String mbs = " " + Strings.Get("MB/s");
    StringBuilder resStrBuilder = new StringBuilder();
    double speed = 0;
    boolean catchAnError = false;
    boolean isStopped = false;

    for (int i = 0; i < 3; ++i) {
      isStopped |= __ScriptWorker.IsStopped();
      if (isStopped) {
        break;
      }
      long processedSectors = 0;
      long totalTime = 0;
      int sectorsToRead = 4096;
      // With SectorCount 3001, diskLength is 3000 and the zones start at LBA 0, 1000 and 2000.
      long lba = i * diskLength / 3;
      long startTime = System.currentTimeMillis();

      while (!__ScriptWorker.IsStopped() && System.currentTimeMillis() - startTime < timeForTest
              && lba < diskLength) {
        // Near the end the request shrinks to the sectors left: lba 2998 with diskLength 3000
        // reads 3.
        sectorsToRead = (int) Math.min(sectorsToRead, diskLength - lba + 1);
        Block block = new Block(lba, sectorsToRead);

        long startOperationTime = System.currentTimeMillis();
        boolean operationRes = (Boolean) operation.Run(block);
        totalTime += (System.currentTimeMillis() - startOperationTime);
        lba += sectorsToRead;

        if (operationRes) {
          processedSectors += sectorsToRead;
        } else {
          // For the write test a failure is first checked against write protection; when
          // protection is on, the whole test stops without counting the failure as an error.
          if (checkWriteProtection && this.WriteProtectionEnabled()) {
            isStopped = true;
            break;
          }
          catchAnError = true;
          stats.AddError(block);
          if(__AutoExitOnError){
            isStopped = true;
            break;
          }
        }
        
        double percentsDone = 100.0 * (System.currentTimeMillis() - startTime) / timeForTest;
        // Each zone adds up to about 33 percent: halfway through zone 1 reports round(50 / 3) + 33
        // = 50.
        __Progressor.Update((int) Math.round(percentsDone / 3) + i * 33);
      }

      // 2048 sectors of 512 bytes make one MiB and totalTime is in ms: 204800 sectors in 1000 ms
      // give 204800·1000 / (2048·1000) = 100.
      double thisSpeed = (double) (processedSectors * 1000) / (2048 * totalTime);
      speed += thisSpeed;

      String speedStr = "";
      switch (i) {
        case 0: {
          speedStr = Strings.Get("StartOfDisk");
          break;
        }

        case 1: {
          speedStr = Strings.Get("MiddleOfDisk");
          break;
        }

        case 2: {
          speedStr = Strings.Get("EndOfDisk");
          break;
        }
      }

      // The zone label is a format string that receives the integer part of the zone speed,
      // followed by the MB/s suffix.
      resStrBuilder.append(String.format(speedStr, (int) thisSpeed));
      resStrBuilder.append(mbs);
      resStrBuilder.append("\r\n");
    }

    // Truncated mean of the three zone speeds: 100, 90 and 81 give 90.
    long averageSpeed = (long) (speed / 3);
    String averageSpeedLine = Strings.Get("AverageSpeed");
    resStrBuilder.append(String.format(averageSpeedLine, averageSpeed));
    resStrBuilder.append(mbs);

    // Complete only when no error was recorded, no early stop came from write protection or
    // auto-exit, and the worker was not stopped.
    boolean isCompleted = !catchAnError && !isStopped && !__ScriptWorker.IsStopped();
    Result result = new Result(isCompleted);
    stats.SetProcessCompleted(isCompleted);
    stats.IncreaseProcessedSectors(stats.SectorsScheduled());
    AddStatsReport(__Log, stats);

    return result.SetNumberResult(averageSpeed).SetTextResult(resStrBuilder.toString());
  }
  
  /**
   * Returns null instead of throwing when the device is not ReadWriteable.
   */
  private ReadWriteable ConvertDeviceToReadWriteable() {
    
    if (__Device instanceof ReadWriteable)
      return (ReadWriteable)__Device;
    return null;
  }
  
  /**
   * Adds the reported sector count to the stats, then reads the result's integer code as an
   * ordinal of DiskResult; any non-Ok code logs a read error and records a block from
   * lastProcessedSector covering LbCount sectors.
   */
  private void ParseIntermediateResult(IntermediateResult result, long lastProcessedSector, DiskProcessStats stats) {

    Preconditions.checkArgument(result != null || stats != null);

    stats.IncreaseProcessedSectors(result.LbCount());

    if (DiskResult.Ok != (DiskResult.values()[result.DiskResultAsInt()])) {
      AutoLogWithKey("ReadSectorError", Helper.Fs(lastProcessedSector));
      stats.AddError(new Block(lastProcessedSector, result.LbCount()));
    }
  }
  
  /**
   * Success means the calculator was not stopped. The logged range runs from StartLBA to the last
   * processed sector, or is reported empty when LastProcessedSector is below 0. StringsResult
   * holds one "<type> <checksum>" entry per algorithm, paired by index between GetTypes and
   * Checksums.
   */
  private Result GenerateHashResult(CalculateHashWorker calculator, DiskProcessStats stats) {

    Preconditions.checkArgument(calculator != null);
    
    boolean completed = !calculator.IsStopped();
    if (completed) {
      AutoLogWithKey("CalculateHashFinished");
    } else {
      AutoLogWithKey("CalculateHashStopped");
    }

    if (stats.LastProcessedSector() < 0) {
      AutoLogWithKey("CalculatedHashEmptyRange");
    } else {
      AutoLogWithKey("CalculatedHashRange", Helper.Fs(stats.StartLBA()),
              Helper.Fs(stats.LastProcessedSector()));
    }

    ChecksumCollection checksums = calculator.ChecksumCollection();
    int typesCount = checksums.GetTypes().size();
    String[] hashStrings = new String[typesCount];
    for (int i = 0; i < typesCount; ++i) {
      hashStrings[i] = checksums.GetTypes().get(i).UserString() + " " + checksums.Checksums().get(i);
    }

    Result result = new Result(completed);
    return result.SetStringsResult(hashStrings);
  }
  
  /**
   * A block of more than one sector is logged as a first-to-last range, otherwise as a single LBA;
   * AddWriteErrorToLog below does the same with write messages.
   */
  private void AddReadErrorToLog(Block error) {
    
    Preconditions.checkArgument(error != null);

    if (error.Count() > 1) {
      AutoLogWithKey("ErrorReadingSectors",
              Helper.Fs(error.LBA()),
              Helper.Fs(error.LastLBA()));
    } else {
      AutoLogWithKey("ErrorReadingSector", Helper.Fs(error.LBA()));
    }
  }
  
  private void AddWriteErrorToLog(Block error) {
    
    Preconditions.checkArgument(error != null);

    if (error.Count() > 1) {
      AutoLogWithKey("ErrorWritingSectors",
              Helper.Fs(error.LBA()),
              Helper.Fs(error.LastLBA()));
    } else {
      AutoLogWithKey("ErrorWritingSector", Helper.Fs(error.LBA()));
    }
  }

  /**
   * A block of zero or one sector uses the singular message, a longer one the first-to-last range.
   */
  private void WriteDifferenceBlockToLog(Block block) {

    Preconditions.checkArgument(block != null);

    if (block.Count() <= 1) {
      AutoLogWithKey("DifferentSector", Helper.Fs(block.LBA()));
    } else {
      AutoLogWithKey("DifferentSectors", Helper.Fs(block.LBA()),
              Helper.Fs(block.LastLBA()));
    }
  }

  /**
   * Brackets the localized text so a placeholder can be told apart from a real model, firmware or
   * serial value.
   */
  private String GetDeviceInfoDefaultString(String messageKey) {

    return '<' + Strings.Get(messageKey) + '>';
  }
    
    /**
     * Runs a CompareWorker over the range and collects differing sectors, merging adjacent
     * difference blocks and logging each merged block once. Success needs every sector processed
     * and fewer error blocks than sectors; NumberResult then holds the number of differing sectors
     * and BlocksResult the merged blocks.
     */
    private Result Compare(final String pattern, final boolean isHex, 
          final long startLba, final long endLba) {
    
    return Execute(new IMethodInvoker () {
      
      @Override
      public Object Run(Object... params) {
        
        final ATADisk disk = ConvertDeviceToATADisk();
        // Here a non-ATA device ends the script as a parameter error rather than logging the
        // only-SATA message.
        if (disk == null || !IsPatternNotNullOrEmpty(pattern) || 
                !AreLbaParametersValid(startLba, endLba) || 
                (isHex && !IsHexPatternValid(pattern))) {
          
          LASTRESULT = FinishScriptDueToParameterError();
          AutoLog("Compare: Error");
          return LASTRESULT;
        }
        
        if(__Device.IsLocked()) {
          AutoLog("Compare: Error");
          LASTRESULT = new Result(false);
          return LASTRESULT;
        }
        
        // A hex pattern only loses its spaces; any other pattern is passed through
        // Helper.ConvertStringToHexString before reaching the worker. Erase treats its
        // pattern the same way.
        String internalPattern = pattern; 
        if (isHex) {
          internalPattern = internalPattern.replace(" ", "");
        } else {
          internalPattern = Helper.ConvertStringToHexString(pattern);
        }
        
        final CompareWorker comparer = new CompareWorker(disk, null, startLba, endLba, internalPattern,
                false, (short)8);
        final DiskProcessStats stats = new DiskProcessStats("Compare", startLba, endLba, disk);
        AutoLogWithKey("ComparingStarted");
        stats.InitializeStartTime();

        comparer.start();
        Helper.ThreadSleep(500);
        final ArrayList<Block> differentBlocks = new ArrayList<Block>();
        boolean needWritelastBlock = true;
        long differences = 0;
        
        try {
          
          // inProgress is sampled before draining, so after the worker or the script stops there
          // is one more pass that drains results queued before the stop; the 100 ms sleep comes
          // before that last drain.
          for(boolean inProgress = true; inProgress; ) {
            inProgress = !__ScriptWorker.IsStopped() && !comparer.IsStopped();
            
            if (!inProgress) {
              Helper.ThreadSleep(100);
            }
            
            // Layout as read here: the last element is the number of sectors processed since the
            // previous drain, and the elements before it come in groups of four where i+1 is a
            // block's first LBA, i+2 its last LBA and i+3 is 1 for a read error; element i is not
            // read.
            Long[] comparerResult = comparer.TakeOutAllResults().GetFirst();

            if (comparerResult.length <= 0) {
              continue;
            }

            Block lastBlock = differentBlocks.isEmpty() ? null : differentBlocks.get(differentBlocks.size() - 1);
            // The newest difference block is logged once processing has passed its last LBA;
            // needWritelastBlock keeps it from being written a second time.
            if (lastBlock != null && stats.LastProcessedSector() > lastBlock.LastLBA() && needWritelastBlock) {
              WriteDifferenceBlockToLog(lastBlock);
              needWritelastBlock = false;
            }

            stats.IncreaseProcessedSectors(comparerResult[comparerResult.length - 1]);

            for (int i = 0; i < comparerResult.length - 1; i += 4) {
              long blockStartLba = comparerResult[i + 1];
              long lbaCount = comparerResult[i + 2] - blockStartLba + 1;
              boolean isError = comparerResult[i + 3] == 1;
              Block block = new Block(blockStartLba, lbaCount);
              if (isError) {
                stats.AddError(block);
                AddReadErrorToLog(block);
                // Read-error blocks are logged and recorded but never merged with differences;
                // reaching MAX_ERROR_COUNT stops the comparer even without auto-exit.
                if (__AutoExitOnError || stats.ErrorCount() >= MAX_ERROR_COUNT) {
                  comparer.Stop();
                  inProgress = false;
                  break;
                }
              } else {
                if (!differentBlocks.isEmpty()) {
                  lastBlock = differentBlocks.get(differentBlocks.size() - 1);
                  // A null from Block.Merge means the blocks were not joined, so the previous
                  // block is final and gets logged. After a join the old count is taken out before
                  // the merged count is added: blocks 10–12 and 13–15 move differences from 3 to 0
                  // and then to 6.
                  Block mergedBlock = Block.Merge(lastBlock, block);
                  if (mergedBlock == null && needWritelastBlock) {
                    WriteDifferenceBlockToLog(lastBlock);
                  } else if (mergedBlock != null) {
                    block = mergedBlock;
                    differentBlocks.remove(lastBlock);
                    differences -= lastBlock.Count();
                  }
                }
                needWritelastBlock = true;
                differentBlocks.add(block);
                differences += block.Count();
              }
            }
            
            __Progressor.Update(stats.CalculatePercentsDone());
          }
        } finally {
          // Runs even if polling threw: the comparer is stopped, the last unlogged difference
          // block is written, and join waits for the worker thread to end.
          if (!comparer.IsStopped()) {
            comparer.Stop();
          }
          
          if (!differentBlocks.isEmpty() && needWritelastBlock) {
            WriteDifferenceBlockToLog(differentBlocks.get(differentBlocks.size() - 1));
          }
          
          try {
            comparer.join();
          } catch (InterruptedException ex) {
            AtolaLogger.WriteError(ex);
          }
        }

        if (differences > 0) {
          String stringKey;
          if (differences <= 1) {
            stringKey = "CompareDifferencesSingular";
          } else {
            stringKey = "CompareDifferences";
          }

          AutoLogWithKey(stringKey, Helper.Fs(differences));
        }

        long sectorsCount = endLba - startLba + 1;
        boolean isCompleted = stats.SectorsProcessed() == sectorsCount;
        stats.SetProcessCompleted(isCompleted);
        AddStatsReport(__Log, stats);

        if (isCompleted) {
          AutoLogWithKey("ComparingCompleted");
        } else {
          AutoLogWithKey("ComparingStopped");
        }

        // ErrorCount counts error blocks and is compared with the sector count, so a completed
        // range of 100 sectors with 100 error blocks still fails.
        LASTRESULT = new Result(isCompleted && stats.ErrorCount() < sectorsCount);
        if (LASTRESULT.OK()) {
          LASTRESULT.SetNumberResult(differences);
          LASTRESULT.SetBlocksResultDeepCopy(Helper.ConvertToArray(differentBlocks, Block.class));
        }

        return LASTRESULT;
      }
    });
  }
    
    /**
     * A blank line, then each header line; HandleMatches calls this once, before the first match
     * is logged.
     */
    private void PrintMatchesHeaders(HyperscanSearchOnMatchCallback onMatchCallback) {
    
    AutoLog("");
    String[] headers = onMatchCallback.GetColumnsHeader();
    for (String header : headers) {
      AutoLog(header);
    }
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  
  
  /////////////////////////////////////////////// SCRIPT COMMANDS ///////////////////////////////////////////////////////////////////////////////////////////////////////

//<editor-fold defaultstate="collapsed" desc="Other methods">  

  /**
   * Gets ATA Device
   */
  public ATADevice Device( ) {
    
    return __Device;
  }
  
   /**
   * Gets ATA Channel
   */
  public ATAChannel Channel( ) {
    
    return __Channel;
  }
  
  /**
   * Checks if the string contains a substring
   * @param text
   * string
   * @param subText
   * substring
   * @throws NullPointerException
   * text or subText is null
   * @return
   * if text contains subText, result is TRUE and the first occurrence index of subText in text is in NumberResult, otherwise FALSE
   */
  @TimeEstimation( Value = 100 )
  public final Result Contains(final String text, final String subText) {
    
    // Checked before Execute, so a null argument throws without opening a progress step.
    Preconditions.checkNotNull(text);
    Preconditions.checkNotNull(subText);
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        // NumberResult is the zero-based index of the first occurrence: "abcabc" with "ca" gives
        // 2; an empty subText gives 0 and true.
        int index = text.indexOf(subText);    
        if (index >= 0) {
          LASTRESULT = new Result(true);
          LASTRESULT.SetNumberResult(index);
        } else {
          LASTRESULT = new Result(false);
        }

        return LASTRESULT;
      }
    });
  }
  
  /**
   * Coverts the percent of the last LBA of a disk to LBA. For percent value = 50 return the middle LBA
   * @param percent
   * value in range 0..100
   * @return
   * if percent is in valid range, result is TRUE and resulted LBA is in NumberResult; otherwise FALSE
   */
  @TimeEstimation( Value = 1 )
  public final Result PercentLBA(final long percent) {
    
    return Execute(new IMethodInvoker () {
      
      @Override
      public Object Run(Object... o) {
        
        // A percent outside 0..100 ends the script as a parameter error.
        if (percent <0 || percent > 100) {
          AutoLogWithKey("PercentLba_IllegalArgument", "PercentLBA", "percent", 0, 100, percent);
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
        
        // Scales the last LBA and rounds: with SectorCount 1001, 50 gives 500 and 33 gives 330.
        double resultLBA = (__Device.SectorCount( ) - 1) * (percent / 100.0);
        
        LASTRESULT = new Result(true);
        LASTRESULT.SetNumberResult(Math.round(resultLBA));
        return LASTRESULT;
      }
    });
  }
  
  /**
   * Converts byteArray to Long in LittleEndian order
   * @param bytes
   * array in LittleEndian order
   * @throws NullPointerException
   * bytes is null
   * @return
   * if bytes is not empty result is TRUE and the converted value is in NumberResult, otherwise FALSE
   */
  @TimeEstimation( Value = 1 )
  public final Result ToLong(byte[] bytes) {
    return ToLong(bytes, 0L, false);
  }
  
  /**
   * Converts byteArray to Long in LittleEndian order
   * @param bytes
   * array in LittleEndian order
   * @param startIndex
   * position to start extraction
   * @throws NullPointerException
   * bytes is null
   * @return
   * if startIndex is valid for bytes result is TRUE and the converted value is in NumberResult, otherwise FALSE
   */
  @TimeEstimation( Value = 1 )
  public final Result ToLong(byte[] bytes, long startIndex) {
    return ToLong(bytes, startIndex, false);
  }

  
  
  /**
   * Converts byteArray to Long in LittleEndian or BigEndian order
   * @param bytes
   * array in LittleEndian or BigEndian order
   * @param startIndex
   * position to start extraction
   * @param isBigEndian
   * pass true if bytes are in BigEndian
   * @throws NullPointerException
   * bytes is null
   * @return
   * if startIndex is valid for bytes result is TRUE and the converted value is in NumberResult, otherwise FALSE
   */
  @TimeEstimation( Value = 1 )
  public final Result ToLong(byte[] bytes, long startIndex, boolean isBigEndian) {
    
    // The ToLong, ToInteger and ToShort overloads, Length, ToNumber and ToString run directly
    // rather than through Execute, so they open no progress step and write no automatic result
    // line, though they still set LASTRESULT.
    Preconditions.checkNotNull(bytes);
    
    // An invalid startIndex logs the bound error and ends the script as a parameter error instead
    // of throwing.
    if (!Helper.IsValidStartIndexForArray(startIndex, bytes.length)) {
      AutoLogWithKey("StartIndexBoundException");
      AutoLog("ToLong: Error");
      LASTRESULT = FinishScriptDueToParameterError();
      return LASTRESULT;
    }
    
    // The converter sees only the bytes from startIndex to the end; how many of them it uses is
    // decided by the Helper method.
    byte[] bytesArrFromStartIndex = Arrays.copyOfRange(bytes, (int)startIndex, bytes.length);
    
    long result = 0;
    if (isBigEndian) {
        result = Helper.ConvertToLongBigEndian(bytesArrFromStartIndex);
    } else {
        result = Helper.ConvertToLong(bytesArrFromStartIndex);
    }
    
    LASTRESULT = new Result(true);
    return LASTRESULT.SetNumberResult(result);
  }
  
  /**
   * Converts byteArray to Integer in LittleEndian order
   * @param bytes
   * array in LittleEndian order
   * @throws NullPointerException
   * bytes is null
   * @return
   * if bytes is not empty result is TRUE and the converted value is in NumberResult, otherwise FALSE
   */
  @TimeEstimation( Value = 1 )
  public final Result ToInteger(byte[] bytes) {
    return ToInteger(bytes, 0L, false);
  }
  
  /**
   * Converts byteArray to Integer in LittleEndian order
   * @param bytes
   * array in LittleEndian order
   * @param startIndex
   * position to start extraction
   * @throws NullPointerException
   * bytes is null
   * @return
   * if startIndex is valid for bytes result is TRUE and the converted value is in NumberResult, otherwise FALSE
   */
  @TimeEstimation( Value = 1 )
  public final Result ToInteger(byte[] bytes, long startIndex) {
    return ToInteger(bytes, startIndex, false);
  }

  
  /**
   * Converts byteArray to Integer in LittleEndian or BigEndian order
   * @param bytes
   * array in LittleEndian or BigEndian order
   * @param startIndex
   * position to start extraction
   * @param isBigEndian
   * pass true if bytes are in BigEndian
   * @throws NullPointerException
   * bytes is null
   * @return
   * if startIndex is valid for bytes result is TRUE and the converted value is in NumberResult, otherwise FALSE
   */
  @TimeEstimation( Value = 1 )
  public final Result ToInteger(byte[] bytes, long startIndex, boolean isBigEndian) {
    
    Preconditions.checkNotNull(bytes);
    
    if (!Helper.IsValidStartIndexForArray(startIndex, bytes.length)) {
      AutoLogWithKey("StartIndexBoundException");
      AutoLog("ToInteger: Error");
      LASTRESULT = FinishScriptDueToParameterError();
      return LASTRESULT;
    }
    
    byte[] bytesArrFromStartIndex = Arrays.copyOfRange(bytes, (int)startIndex, bytes.length);
    int result = 0;
    if (isBigEndian) {
        result = Helper.ConvertToIntBigEndian(bytesArrFromStartIndex);
    } else {
        result = Helper.ConvertToInt(bytesArrFromStartIndex);
    }
    
    LASTRESULT = new Result(true);
    // Passed through Helper.ToUInt so the value is reported unsigned, as the doc comment states;
    // ToShort below does the same.
    return LASTRESULT.SetNumberResult(Helper.ToUInt(result));
  }
  
  /**
   * Converts byteArray to Short in LittleEndian order
   * @param bytes
   * array in LittleEndian order
   * @throws NullPointerException
   * bytes is null
   * @return
   * if bytes is not empty result is TRUE and the converted value is in NumberResult, otherwise FALSE
   */
  @TimeEstimation( Value = 1 )
  public final Result ToShort(byte[] bytes) {
    return ToShort(bytes, 0L, false);
  }
  
  /**
   * Converts byteArray to Short in LittleEndian order
   * @param bytes
   * array in LittleEndian order
   * @param startIndex
   * position to start extraction
   * @throws NullPointerException
   * bytes is null
   * @return
   * if startIndex is valid for bytes result is TRUE and the converted value is in NumberResult, otherwise FALSE
   */
  @TimeEstimation( Value = 1 )
  public final Result ToShort(byte[] bytes, long startIndex) {
    return ToShort(bytes, startIndex, false);
  }
  
  /**
   * Converts byteArray to Short in LittleEndian or BigEndian order
   * @param bytes
   * array in LittleEndian or BigEndian order
   * @param startIndex
   * position to start extraction
   * @param isBigEndian
   * pass true if bytes are in BigEndian
   * @throws NullPointerException
   * bytes is null
   * @return
   * if startIndex is valid for bytes result is TRUE and the converted value is in NumberResult, otherwise FALSE
   */
  @TimeEstimation( Value = 1 )
  public final Result ToShort(byte[] bytes, long startIndex, boolean isBigEndian ){
   
    Preconditions.checkNotNull(bytes);

    if(!Helper.IsValidStartIndexForArray(startIndex, bytes.length)) {
      AutoLogWithKey("StartIndexBoundException");
      AutoLog("ToShort: Error");
      LASTRESULT = FinishScriptDueToParameterError();
      return LASTRESULT;
    }
    
    short result = 0;
    byte[] bytesArrFromStartIndex = Arrays.copyOfRange(bytes, (int)startIndex, bytes.length);
    if (isBigEndian) {
        result = Helper.ConvertToShortBigEndian(bytesArrFromStartIndex);
    } else {
        result = Helper.ConvertToShort(bytesArrFromStartIndex);
    }
    
    LASTRESULT = new Result(true);
    return LASTRESULT.SetNumberResult(Helper.ToUInt(result));
  }
  
  /**
   * Gets device's model
   */
  @TimeEstimation( Value = 10 )
  public final Result DeviceModel( ) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        return DeviceProperty(new IMethodInvoker() {
          
          @Override
          public Object Run(Object... o) {
            
            String model = ((ATADisk) o[0]).Model();
            // A null or empty value is replaced by the bracketed placeholder, so the TextResult is
            // never empty; the firmware and serial commands below follow the same rule.
            if (model == null || model.isEmpty()) {
              model = GetDeviceInfoDefaultString("EmptyModel");
            }
            return model;
          }
        });
      }
    });
  }
  
  /**
   * Gets device's firmware revision
   */
  @TimeEstimation( Value = 10 )
  public final Result DeviceFirmware( ) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        return DeviceProperty(new IMethodInvoker() {
          
          @Override
          public Object Run(Object... o) {
            
            String firmware = ((ATADisk) o[0]).FirmwareRevision();
            if (firmware == null || firmware.isEmpty()) {
              firmware = GetDeviceInfoDefaultString("EmptyFirmware");
            }
            
            return firmware;
          }
        });
      }
    });
  }
  
  /**
   * Gets device's serial number
   */
  @TimeEstimation( Value = 10 )
  public final Result DeviceSerial( ) {
    
    return Execute(new IMethodInvoker () {
      
      @Override
      public Object Run(Object... o) {
        
        return DeviceProperty(new IMethodInvoker() {
          
          @Override
          public Object Run(Object... o) {
            
            String serial = ((ATADisk) o[0]).SerialNumber();
            if (serial == null || serial.isEmpty()) {
              serial = GetDeviceInfoDefaultString("EmptySerial");
            }
            
            return serial;
          }
        });
      }
    });
  }

  /**
   * Gets the last LBA of a disk
   * @return
   * Last LBA is in NumberResult
   */
  @TimeEstimation( Value = 10 )
  public final Result LastLBA( ) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        LASTRESULT = new Result(true);
        // The last LBA is SectorCount - 1: a disk of 1000 sectors gives 999.
        return LASTRESULT.SetNumberResult(__Device.SectorCount( ) - 1);
      }
    });
  }
  
  /**
   * Calculates length of value
   * @return
   * length is in NumberResult; 1 for values that are not arrays or strings
   */
  @TimeEstimation( Value = 10 )
  public final Result Length(Object value) {
    
    long res;
 
    // Arrays and strings report their element or character count; any other value, null included,
    // reports 1.
    if (value instanceof byte[]){
        res = ((byte[]) value).length;  
    } else if (value instanceof Block[]){
        res = ((Block[]) value).length;              
    } else if (value instanceof String[]){
        res = ((String[]) value).length;              
    } else if (value instanceof String){
        res = ((String) value).length();              
    } else {
        res = 1;
    }
    
    LASTRESULT = new Result(true);
    return LASTRESULT.SetNumberResult(res);
  }
  
  /**
   * Converts a decimal string to number
   * @param value
   * <br />value to convert
   * @throws NullPointerException
   * value is null
   * @return
   * if value is a valid number result is TRUE and the parsed number is in NumberResult, otherwise FALSE
   */
  @TimeEstimation( Value = 100 )
  public final Result ToNumber(String value)  {
    return ToNumber(value, false);
  }

  /**
   * Converts a string to number
   * @param value
   * <br />value to convert
   * @param isHex
   * <br />true if value is in hexadecimal
   * @throws NullPointerException
   * value is null
   * @return
   * if value is a valid number result is TRUE and the parsed number is in NumberResult, otherwise FALSE
   */
  @TimeEstimation( Value= 100 )
  public final Result ToNumber(String value, boolean isHex) {
    
    Preconditions.checkNotNull(value);

    int base = isHex ? 16 : 10;
    long result = 0;
    try {
      // Long.parseLong accepts an optional sign but no "0x" prefix or spaces, so "FF" with isHex
      // gives 255 while "0xFF" ends the script as a parameter error.
      result = Long.parseLong(value, base);
    } catch (NumberFormatException e) {
      AutoLogWithKey("InvalidNumber", value);
      AutoLog("ToNumber: Error");
      LASTRESULT = FinishScriptDueToParameterError();
      return LASTRESULT;
    }

    LASTRESULT = new Result(true);
    return LASTRESULT.SetNumberResult(result);
  }

  /**
   * Converts a value to string
   * @param value
   * value to convert
   * @throws NullPointerException
   * value is null
   * @return
   * value is generally converted to string by the object's toString method; byte[] data is converted to a hex string; byte and integer values are unsigned
   */
  @TimeEstimation( Value = 100 )
  public final Result ToString(Object value) {
    
    // Byte arrays become hex text, Byte and Integer are widened as unsigned, block and string
    // arrays get their own formatting, and everything else uses toString, which throws
    // NullPointerException for null.
    String text;
    if (value instanceof byte[]) {
        text = Helper.BytesToHexString((byte[]) value);
    } else if (value instanceof Byte) {
        int intValue = Helper.ToUByte((Byte)value);
        text = Helper.Fs(intValue);
    } else if (value instanceof Integer) {
        long intValue = Helper.ToUInt((Integer)value);
        text = Helper.Fs(intValue);
    } else if (value instanceof Long) {
        long intValue = (Long)value;
        text = Helper.Fs(intValue);
    } else if (value instanceof Block[]) {
        text = Helper.BlocksToText((Block[]) value);
    } else if (value instanceof String[]) {
        text = Joiner.on("\r\n").join((String[]) value);
    } else {
        text = value.toString();
    }
    
    LASTRESULT = new Result(true);
    return LASTRESULT.SetTextResult(text);
  }

  /**
   * Prints object to log
   * @param result
   * object to write
   */
  @TimeEstimation( Value = 100 )
  public final Result Print(Object result) {
    
    return Print("", result);
  }

  /**
   * Prints object to log
   * @param prefix
   * string representation of the value which is printed before the result value
   * @param value
   * object to write
   * @return
   * result is FALSE if both prefix and value are null
   */
  @TimeEstimation( Value = 100 )
  public final Result Print (final String prefix, final Object value) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        // Fails only when both are null; a null prefix with a value prints "null" before the text,
        // since string concatenation renders null that way.
        if (prefix == null && value == null) {
          LASTRESULT = new Result(false);
          AutoLog("Print: Error");
        } else {
          String text;
          if (value == null) {
            text = "";
          } else if (value instanceof byte[]) {
            // Unlike ToString, a byte array is printed through the hex-view helper, an empty one
            // prints nothing, and a Byte is printed with Integer.toString rather than Helper.Fs.
            text = ((byte[]) value).length > 0 ? Helper.BytesToHexView((byte[]) value) : "";
          } else if (value instanceof Byte) {
              int intValue = Helper.ToUByte((Byte)value);
              text = Integer.toString(intValue);
          } else if (value instanceof Integer) {
            long intValue = Helper.ToUInt((Integer)value);
            text = Helper.Fs(intValue);
          } else if (value instanceof Long) {
            long intValue = (Long)value;
            text = Helper.Fs(intValue);
          } else if (value instanceof Block[]) {
            text = Helper.BlocksToText((Block[]) value);
          } else if (value instanceof String[]) {
              text = Joiner.on("\r\n").join((String[]) value);
          } else {
              text = value.toString();
          }
          
          __Log.Add(prefix + text);
          LASTRESULT = new Result(true);
        }
        
        return LASTRESULT;
      }
    });
  }

  /**
   * Generates a random number from 0 to maxValue
   * @param maxValue
   * range's max value
   * @return
   * result is TRUE and the random number is in NumberResult; FALSE if maxValue < 1
   */
  @TimeEstimation( Value = 100 )
  public final Result RandomNumber(final long maxValue) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        // A maxValue below 1 ends the script as a parameter error.
        if (maxValue < 1) {
          AutoLog("maxValue < 1");
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
        
        LASTRESULT = new Result(true);
        
        Random rand = new Random();
        // Draws above maxValue are folded modulo maxValue + 1, so the result lies in 0..maxValue:
        // with maxValue 10 a draw of 25 gives 3, while a draw of exactly 10 stays 10.
        long val = maxValue == 0 ? 0 : Math.abs(rand.nextLong());
        if (val > maxValue) {
          val %= maxValue + 1;
        }
        
        return LASTRESULT.SetNumberResult(val);
      }
    });
  }
   
  /**
   * Gets elapsed time from script start and writes it to log as hh:mm:ss
   * @return
   * seconds part of the elapsed time is in NumberResult; it is 1 during the first second
   */
  @TimeEstimation( Value = 1 )
  public final Result TimeFromStart( ) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        LASTRESULT = new Result(true);
        long millisecondsFromStart = (new Date( )).getTime( ) - __Log.StartTime().getTime();
        
        // At or below 1000 ms the seconds field is forced to 1. At 125000 ms the log shows
        // 00:02:05 and NumberResult is 5; hours wrap at 24.
        long second = millisecondsFromStart > 1000 ? millisecondsFromStart / 1000 % 60 : 1;
        long minute = millisecondsFromStart / (1000 * 60) % 60;
        long hour = millisecondsFromStart / (1000  * 60 * 60) % 24;

        String time = String.format("%02d:%02d:%02d", hour, minute, second);
        AutoLog(time);
       
        return LASTRESULT.SetNumberResult(second);
      }
    });
  }
  
  /**
   * Holds the script thread for the desired period of time
   * @param milliseconds
   * time to wait
   * @return
   * result is TRUE if milliseconds >= 0 , else FALSE
   */
  @TimeEstimation( Value = 3000 )
  public final Result Sleep(final long milliseconds) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        if (milliseconds < 0) {
          
          AutoLog("milliseconds < 0");
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
        
        // Sleeps in 100 ms slices, checking for a stop after each, and drops any remainder: 250
        // gives two slices (200 ms), 50 gives none.
        for (int i = 0; i < milliseconds / 100; ++i) {
          
          Helper.ThreadSleep(100);
          if (__ScriptWorker.IsStopped()) {
              break;
          }
        }
        
        LASTRESULT = new Result(true);
        return LASTRESULT;
      }
    });
  }

  /**
   * Gets max LBA address which can be set by SetMaxAddress method
   * @return
   * max LBA if result is TRUE
   */
  @TimeEstimation( Value = 70 )
  public final Result ReadNativeMaxAddress( ) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        if (IsSataOrIdeDisk()) {
          LASTRESULT = ReadNativeMaxAddressInternal();
          // HPANotSupported is logged only when the read failed and the device reports no HPA
          // support.
          if (LASTRESULT.Error() && !__Device.HPASupported()) {
            AutoLogWithKey("HPANotSupported");
          }
        } else {
          LASTRESULT = CreateOnlyATADiskErrorResult(5);
        }
        
        return LASTRESULT;
      }
    });
  }
  
  /**
   * Sets max LBA
   * @param lba
   * max LBA number
   * @return
   * if max LBA is set result is TRUE
   */
  @TimeEstimation(Value = 70)
  public final Result SetMaxAddress(final long lba) {

    return Execute(new IMethodInvoker() {

      @Override
      public Object Run(Object... o) {
              
        // A negative lba ends the script as a parameter error, while write protection or a locked
        // device only fails the command.
        if (lba < 0) {
          AutoLogWithKey("LbaIsNegative", "SetMaxAddress", "lba", lba);
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }

        if (WriteProtectionEnabled() || __Device.IsLocked()) {
          LASTRESULT = new Result(false);
          return LASTRESULT;
        }

        if (IsSataOrIdeDisk()) {
          AutoLogWithKey("SetMaxAddress", Helper.Fs(lba));
          ATAResultWithData resultWithData = null;
          if (__Device instanceof AHCIDisk) {
            resultWithData = AHCIDisk().SetMaxAddress(lba);
          } else if (__Device instanceof IDEBridgeDisk) {
            resultWithData = IDEBridgeDisk().SetMaxAddress(lba);
          }
          
          if (resultWithData.IsError()) {
            AutoLogWithKey("SetMaxAddressError");
          }
          
          // The ATA result is converted to a DiskResultWithData, which decides the Result's
          // status.
          LASTRESULT = new Result(Helper.ConvertToDiskResultWithData(resultWithData));
        } else {
          LASTRESULT = CreateOnlyATADiskErrorResult(5);
        }
        
        return LASTRESULT;
      }
    });
  }

  /**
   * Gets the disk size
   * @return
   * byte size is in NumberResult
   */
  @TimeEstimation( Value = 10 )
  public final Result DeviceSize( ) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        LASTRESULT = new Result(true);
        // Assumes 512-byte sectors: 1,953,525,168 sectors give 1,000,204,886,016 bytes.
        long byteSize = __Device.SectorCount( ) * 512;
        return LASTRESULT.SetNumberResult(byteSize);
      }
    });
  }
  
  /** 
   * Calculates the entropy of an array of bytes
   * @param byteArray 
   * source array of bytes, from 1 to 20000000 bytes
   * @return 
   * entropy in percents is in NumberResult
   */
  @TimeEstimation( Value = 5000 )
  public final Result EntropyBytes(final byte[] byteArray) {

    Preconditions.checkNotNull(byteArray);

    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        // Empty arrays and arrays over 20,000,000 bytes end the script as parameter errors.
        if (byteArray.length == 0){
          AutoLog("bytes.length = 0");
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
        
        if (byteArray.length > 20000000) {
          AutoLogWithKey("EntropyToLargeArrayOfBytesError");
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
        
        AutoLogWithKey("EntropyStarted");
           
        long[] foundBytes = new long[256];
        for (byte b : byteArray) {         
          // Adding 128 maps the signed bytes -128..127 onto buckets 0..255; bucket order does not
          // affect the entropy sum.
          foundBytes[128 + b]++;
        }
        
        long entropy =  Entropy(foundBytes, byteArray.length);           
        
        LASTRESULT = new Result(true);
        AutoLogWithKey("EntropyFinished");
        return LASTRESULT.SetNumberResult(entropy);
      }
    });
  }

  /** 
   * Calculates the disk's entropy
   * @param startLba 
   * starting LBA for the entropy calculation
   * @param endLba 
   * end LBA for the entropy calculation
   * @return 
   * entropy in percents is in NumberResult
   */
  @TimeEstimation( Value = 600000 )
  public final Result Entropy(final long startLba, final long endLba) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        ATADisk disk = ConvertDeviceToATADisk();
        if (!AreLbaParametersValid(startLba, endLba) || disk == null) {
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
        
        AutoLogWithKey("EntropyStarted");
        boolean isStopped = false;
        
        // Reads in chunks of up to 4096 sectors: a range of 10000 sectors is read as 4096, 4096
        // and 1808.
        int step = 4096;
        final Semaphore semaphore = new Semaphore(1);
        // The channel's unique index names the native histogram, so CreateEntropyArray must come
        // before any counting and FinalizeEntropyArray after the last counting task.
        final int targetIndex = __Device.Channel().UniqueIndex();
        final DiskProcessStats stats = new DiskProcessStats("Entropy", startLba, endLba, disk);

        Native.CreateEntropyArray(targetIndex);
        
        try {
          for (long i = startLba; i <= endLba; i += step) {

            if (__ScriptWorker.IsStopped()) {
              isStopped = true;
              break;
            }

            step = (int) Math.min(endLba - i + 1, step);
            if (step == 0) {
              break;
            }

            final CopyBuffer copyBuffer = disk.ReadSectors(i, step, IOMode.DMA, 20000);
            __Progressor.Update(stats.CalculatePercentsDone());
            DiskResultWithData sectorsResult = copyBuffer.Result();

            // A good chunk is counted on a pool thread while the next chunk is read; that task
            // frees the buffer and releases the permit when done.
            if (sectorsResult.DiskResult() == DiskResult.Ok) {
              // byte counting for the same targetIndex runs one buffer at a time
              semaphore.acquire();
              AtolaThreadPool.Instance().Run(new Runnable() {

                @Override
                public void run() {
                  Native.CalculateBytesCount(copyBuffer.Buffer(), copyBuffer.Size(), targetIndex);
                  stats.IncreaseProcessedSectors(copyBuffer.Size() / 512);
                  __Progressor.Update(stats.CalculatePercentsDone());
                  CopyBufferManager.Instance().Free(copyBuffer);
                  semaphore.release();
                }
              });

            } else {
              // A failed chunk's buffer is freed at once, and its sectors are counted as processed
              // and recorded as one error block.
              CopyBufferManager.Instance().Free(copyBuffer);
              
              if (__ScriptWorker.IsStopped()) {
                isStopped = true;
                break;
              }
              
              Block error = new Block(i, step);
              AddReadErrorToLog(error);
              stats.AddError(error);
              stats.IncreaseProcessedSectors(step);
              __Progressor.Update(stats.CalculatePercentsDone());
              
              if (__AutoExitOnError) {
                isStopped = true;
                break;
              }              
            }
          }

          // Taking the permit once more waits for the last counting task, so the histogram is
          // complete before it is finalized.
          semaphore.acquire();
          
        } catch (Throwable ex) {
          isStopped = true;
          AtolaLogger.Write(ex);
        }
        
        long[] entropyCounts = Native.FinalizeEntropyArray(targetIndex);
        // The divisor is the bytes actually counted, so chunks that failed to read are left out.
        long entropy = Entropy(entropyCounts, Arrays.stream(entropyCounts).sum());

        if (isStopped) {
          AutoLogWithKey("EntropyStopped");
        } else {
          AutoLogWithKey("EntropyFinished");
        }

        // Any stop, auto-exit or exception marks the run incomplete and the result false, though
        // the entropy value is still returned.
        stats.SetProcessCompleted(!isStopped);
        AddStatsReport(__Log, stats);

        LASTRESULT = new Result(!isStopped);
        return LASTRESULT.SetNumberResult(entropy);
      }
    });
  }
  
  /**
   * Calculates the whole disk's entropy
   * @return 
   * entropy in percents is in NumberResult
   */
  @TimeEstimation( Value = 5400000 )
  public final Result Entropy() {      
    return Entropy(0, __Device.SectorCount( ) - 1);
  }
  
  /**
   * Stops script execution
   * @return 
   * result is always TRUE
   */
  @TimeEstimation( Value = 100 )
  public final Result Exit( ) {  
    return Exit("");
  }
  
    /**
   * Stops script execution
   * @param reason 
   * string to write to log before stopping
   * @return 
   * result is always TRUE
   */
  @TimeEstimation( Value = 100 )
  public final Result Exit(final String reason) {      
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        // An empty reason writes nothing. The log result is set to OK after the stop, so Execute
        // does not count this as an operator stop.
        if (!reason.isEmpty()) {
          __Log.Add(reason);
        }
        
        __ScriptWorker.Stop();
        __Log.SetResult(ScriptResult.OK);
        LASTRESULT = new Result(true);
        return LASTRESULT;
      }
    });
  }
    
  /**
    * Erases the whole disk
    * @conditions
    * ATA disk only
    */
  @TimeEstimation( Value = 5400000 )
  public final Result Erase( ) {
      
    // Whole-disk erase with the hex pattern "00".
    return Erase("00", true, 0, __Device.SectorCount( ) - 1);
  }
    
  /**
   * Erases the whole disk
   * @param pattern
   * hex pattern for filling erased sectors
   * @conditions
   * ATA disk only
   * @return
   * Result contains information about incorrect sectors if any
   */
  @TimeEstimation( Value = 5400000 )
  public final Result Erase(String pattern) {
    
    return Erase(pattern, true, 0, __Device.SectorCount( ) - 1);
  }

  /**
   * Erases the selected LBA range
   * @param pattern 
   * hex pattern for filling erased sectors
   * @param startLba 
   * first LBA for the erase
   * @param endLba 
   * last LBA for the erase
   * @conditions 
   * ATA disk only
   * @return 
   * Result contains information about incorrect sectors if any
   */
  @TimeEstimation( Value = 600000 )
  public final Result Erase(String pattern, long startLba, long endLba) {
    return Erase(pattern, true, startLba, endLba);
  }
  
  /**
   * Erases the selected LBA range
   * @param pattern 
   * for filling erased sectors, must be a hex string when isHexPatten == true
   * @param isHexPattern
   * indicates if a pattern should be converted from hex
   * @param startLBA 
   * first LBA for the erase
   * @param endLBA 
   * last LBA for the erase
   * @conditions 
   * ATA disk only
   * @return 
   * Result contains information about incorrect sectors if any
   */
  @TimeEstimation( Value = 600000 )
  public final Result Erase(final String pattern, final boolean isHexPattern, final long startLBA,
          final long endLBA) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        ATADisk disk = ConvertDeviceToATADisk();
        // No device-type check here; the FillEraser construction casts the device to ATADisk.
        if (!AreLbaParametersValid(startLBA, endLBA) || !IsPatternNotNullOrEmpty(pattern) || (isHexPattern && !IsHexPatternValid(pattern))) {
          AutoLog("Erase: Error");
          return FinishScriptDueToParameterError();
        }
        
        if (__Device.IsLocked() || WriteProtectionEnabled()) {
          AutoLog("Erase: Error");
          LASTRESULT = new Result(false);
          return LASTRESULT;
        }
        
        AutoLogWithKey("ErasingStarted");
        String patternInternal = pattern;
        if (isHexPattern) {
          patternInternal = patternInternal.replace(" ", "");
        } else {
          patternInternal = Helper.ConvertStringToHexString(pattern);
        }
        
        FillEraser eraser = null;
        Block[] errors = null;
        long sectorsCount = endLBA - startLBA + 1;
        boolean isCompleted = false;
        
        try {
            eraser = new FillEraser((ATADisk) __Device, startLBA, endLBA, FillType.Pattern,
                    patternInternal);
            DiskProcessStats stats = new DiskProcessStats("Erase", startLBA, endLBA, __Device);

            AtolaThreadPool.Instance().Run(eraser);
            stats.InitializeStartTime();
            long currentProcessedLBA = startLBA;
            
            for(boolean isEraserActive = true; isEraserActive;) {
              // Read before draining, so results queued just before the eraser stops are taken.
              boolean isEraserStopped = eraser.IsStopped();
              // Losing channel power stops the eraser; the loop then ends through
              // eraser.IsStopped.
              if (!disk.GetPowerOnChannel()) {
                eraser.Stop();
              }
              
              for(DiskResultWithData scsiResult : eraser.TakeOutAllResults()) {
                
                // Each queued result carries how many sectors it covered, so blocks are laid end
                // to end from startLBA: two results of 4096 from LBA 0 give blocks 0–4095 and
                // 4096–8191.
                Block currentBlock = new Block(currentProcessedLBA, scsiResult.IntegerSubresult());              
                stats.IncreaseProcessedSectors(currentBlock);
                __Progressor.Update(stats.CalculatePercentsDone());              
                currentProcessedLBA += currentBlock.Count();                
                  
                if (scsiResult.DiskResult() != DiskResult.Ok) {
                  stats.AddError(currentBlock);
                  if (__AutoExitOnError) {
                    eraser.Stop();
                    break;
                  }
                }                
              }
              // The loop also ends after MAX_ERROR_COUNT error blocks; the eraser itself is then
              // stopped in the finally below.
              isEraserActive = !__ScriptWorker.IsStopped() && !isEraserStopped && stats.ErrorCount() < MAX_ERROR_COUNT;
            }
            
            errors = stats.Errors();
            if (__ScriptWorker.IsStopped()) {
                // When the script was stopped, the processed count is raised by 4096 before the
                // completion check.
                stats.SetProcessedSectors(stats.SectorsProcessed() + 4096);
            }
            
            // Complete only when the processed count equals the range length exactly.
            isCompleted = stats.SectorsProcessed() == sectorsCount;
            stats.SetProcessCompleted(isCompleted);
            AddStatsReport(__Log, stats);         
          }catch (CopyBufferAllocationException ex){
            AtolaLogger.WriteError(ex);
          } 
          finally {
            if (eraser != null && !eraser.IsStopped()) {
              eraser.Stop();
            }           
          } 

        if ((eraser == null || eraser.IsStopped()) && !isCompleted) {
          AutoLogWithKey("ErasingStopped");
        } else {
          AutoLogWithKey("ErasingCompleted");
        }
      
        // Success needs completion and fewer error blocks than sectors; any error blocks are
        // attached as BlocksResult even when the result is false.
        LASTRESULT = new Result(isCompleted && errors.length < sectorsCount);
        if (errors != null && errors.length > 0) {
          LASTRESULT.SetBlocksResultDeepCopy(errors);
        }

        return LASTRESULT;
      }
    });
  }
  
  /**
   * Switches a disk HardwareChannel power off and on
   * @conditions
   * AHCI, IDE bridge or SAS channel only
   * @return
   * Result is TRUE if a disk is ready after this command
   */
  @TimeEstimation( Value = 7000 )
  public final Result PowerCycle( ) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        return SetPowerCycle(new IMethodInvoker() {
          
          @Override
          public Object Run(Object... o) {
            
            // Off, a 1000 ms pause, on again; WaitReadyAfterPowerOn then decides the result.
            GPIOMediator.Instance().SetPower(__Channel.GPIOIndex(), false);
            Helper.ThreadSleep(1000);
            GPIOMediator.Instance().SetPower(__Channel.GPIOIndex(), true);
              
            boolean result = WaitReadyAfterPowerOn();
            return result;
          }
        });
      }
    });
  }
  
  /**
   * Switches a disk HardwareChannel power on
   * @conditions
   * AHCI, IDE bridge or SAS channel only
   * @return
   * Result is TRUE if a disk is ready after this command
   */
  @TimeEstimation( Value = 5000 )
  public final Result PowerOn( ) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        return SetPowerCycle(new IMethodInvoker() {
          
          @Override
          public Object Run(Object... o) {
            
            // Power on without a preceding off; the result depends on the drive reporting ready
            // within the wait.
            GPIOMediator.Instance().SetPower(__Channel.GPIOIndex( ), true);
            
            boolean result = WaitReadyAfterPowerOn();
            return result;
          }
        });
      }
    });
  }

  /**
   * Switches a disk HardwareChannel power off
   * @conditions
   * AHCI, IDE bridge or SAS channel only
   * @return
   * Result is TRUE if the channel supports power switching
   */
  @TimeEstimation( Value = 2000 )
  public final Result PowerOff( ) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        return SetPowerCycle(new IMethodInvoker() {
          
          @Override
          public Object Run(Object... o) {
            
            GPIOMediator.Instance().SetPower(__Channel.GPIOIndex(), false);
            Helper.ThreadSleep(1000);
            
            // The pause totals 3000 ms on a SCSI channel and 1000 ms otherwise; true is returned
            // without checking the drive.
            if (__Channel instanceof SCSIChannel) {
              Helper.ThreadSleep(2000);
            }
            
            return true;
          }
        });
      }
    });
  }
  
  /**
   * Scans the disk for defective parts in the full address space
   * @param scanType 
   * Backward, Fast, Linear
   * @conditions 
   * ATA disk only
   * @return 
   * defective blocks are in BlocksResult if any
   */
  @TimeEstimation( Value = 5400000 )
  public final Result Scan(String scanType)  {
    return Scan(scanType, 0, __Device.SectorCount( ) - 1);
  }
  
  /**
   * Scans the selected LBA range for defective parts
   * @param scanType 
   * Backward, Fast, Linear
   * @param startLba 
   * first LBA for the scan
   * @param endLba 
   * last LBA for the scan
   * @conditions 
   * ATA disk only
   * @return 
   * defective blocks are in BlocksResult if any
   */
  @TimeEstimation( Value = 600000 )
  public final Result Scan(final String scanType, final long startLba,    final  long endLba)  {
    
          
     return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
       
        ATADisk disk = ConvertDeviceToATADisk();
        // scanType is trimmed first, so a null scanType throws NullPointerException here instead
        // of becoming a parameter error.
        MediaScanType type = GetScanType(scanType.trim());
        
        if (!AreLbaParametersValid(startLba, endLba) || disk == null || type == null) {
          AutoLog("Scan: Error");
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
        
        if(__Device.IsLocked()) {
          AutoLog("Scan: Error");
          LASTRESULT = new Result(false);
          return LASTRESULT;
        }
        
        final DiskProcessStats stats = new DiskProcessStats("Scan", startLba, endLba, disk);
        final MediaScanner scanner = new MediaScanner(disk, startLba, endLba, type, 20000);
        AutoLogWithKey("ScanningStarted");
        stats.InitializeStartTime();

        AtolaThreadPool.Instance().Run(scanner);
        try {         
          // Polling starts only if the channel has power; otherwise the loop never runs and
          // nothing is counted as processed.
          for (boolean inProgress = disk.GetPowerOnChannel(); inProgress;) {
            if (!disk.GetPowerOnChannel()) {
              scanner.Stop();
            }
            
            // Sampled before draining, so results queued before completion or a stop are still
            // counted on the last pass.
            inProgress = !__ScriptWorker.IsStopped() && !scanner.IsCompleted() && !scanner.IsStopped();
            ATAResultWithData[] results = scanner.TakeOutAllResults();
            for (ATAResultWithData currentResult : results) {
              
              Block block = new Block(currentResult.LBA(), currentResult.SectorCount());
              
              // A fast scan reports positions, so the processed count is set to the span from
              // startLba to the block's last LBA instead of being summed.
              if (type == MediaScanType.Fast && block.Count() > 0) {
                stats.SetProcessedSectors(block.LastLBA( ) - startLba + 1);
              } else {
                stats.IncreaseProcessedSectors(block);
              }
              
              __Progressor.Update(stats.CalculatePercentsDone());
              if (!currentResult.IsOK()) {
                stats.AddError(block);
                AddReadErrorToLog(block);
                if(__AutoExitOnError){
                  scanner.Stop();
                  inProgress = false;
                  break;
                }
              }
            }
          }
        } finally {
          if (!scanner.IsCompleted()) {
            scanner.Stop();
          }
          
          // A fast scan that was not stopped is marked as having processed the whole schedule.
          if (type == MediaScanType.Fast && !scanner.IsStopped()) {
            stats.SetProcessedSectors(stats.SectorsScheduled());
          }
        }

        stats.SetProcessCompleted(!scanner.IsStopped());
        AddStatsReport(__Log, stats);

        if (scanner.IsStopped()) {
          AutoLogWithKey("ScanningStopped");
        } else {
          AutoLogWithKey("ScanningCompleted");
        }

        // Any error block makes the result false and puts the blocks in BlocksResult; a stopped
        // scan with no errors still returns true.
        if (stats.ErrorCount() > 0) {
          LASTRESULT = new Result(false);
          LASTRESULT.SetBlocksResultDeepCopy(stats.Errors());
        } else {
          LASTRESULT = new Result(true);
        }
        
        return LASTRESULT;
      }
    }); 
  }
   
  /**
   * Gets the last LBA of a disk from DCO
   * @return
   * if DCO is supported the last LBA is in NumberResult
   */ 
  @TimeEstimation(Value = 70)
  public final Result ReadMaxAddressDCO() {

    return Execute(new IMethodInvoker() {

      @Override
      public Object Run(Object... o) {
        
        // DCONotSupported is logged only for a SATA or IDE disk whose read failed and which
        // reports no DCO support; the result is then replaced by a plain false.
        LASTRESULT = ReadMaxAddressDCOInternal();
        if (LASTRESULT.Error() && !__Device.DCOSupported() && IsSataOrIdeDisk()) {
          AutoLogWithKey("DCONotSupported");
          LASTRESULT = new Result(false);
        }
        return LASTRESULT;
      }
    });
  }
    
  /**
   * Gets DCO from a disk if it is supported
   * @return
   * IdentifySector is in Bytes if DCO is supported
   */
  @TimeEstimation( Value = 70 )
  public final Result ReadDCO() {
      
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        if (__Device.IsLocked()) {
          LASTRESULT = new Result(false);
        } else {
          // The disk's own DCO Result becomes LASTRESULT, carrying the identify sector bytes when
          // the read succeeded.
          if (IsSataOrIdeDisk()) {
            if (__Device instanceof AHCIDisk) {
              LASTRESULT = ATADisk().ReadDeviceConfigurationOverlay();
            } else if (__Device instanceof IDEBridgeDisk) {
              LASTRESULT = IDEBridgeDisk().ReadDeviceConfigurationOverlay();
            }
          } else {
            LASTRESULT = CreateOnlyATADiskErrorResult(5);
          }
        }
        
        if (LASTRESULT.Error() && !__Device.DCOSupported() && IsSataOrIdeDisk()) {
          AutoLogWithKey("DCONotSupported");
          LASTRESULT = new Result(false);
        } 
        
        return LASTRESULT;
      }
    });
  }
   
  /**
   * Restores DCO
   * @conditions
   * disable a HardwareChannel's write protection
   * @return
   * result is TRUE if DCO is restored
   */
  @TimeEstimation( Value = 70 )
  public final Result RestoreDCO( ) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        if (WriteProtectionEnabled() || __Device.IsLocked()) {
          LASTRESULT = new Result(false);
          return LASTRESULT;
        }
        
        // Both AHCI and IDE bridge devices go through the ATADisk cast for the restore.
        LASTRESULT = IsSataOrIdeDisk() ? ATADisk().RestoreDeviceConfigurationOverlay() :
                CreateOnlyATADiskErrorResult(5);
        
        if (LASTRESULT.Error() && !__Device.DCOSupported() && IsSataOrIdeDisk()) {
          AutoLogWithKey("DCONotSupported");
          LASTRESULT = new Result(false);
        }        
        
        return LASTRESULT;
      }
    });
  }
  
  /**
   * Sets a new DCO
   * @param dco 
   * new DCO to set, 512 bytes
   * @conditions 
   * disable a HardwareChannel's write protection
   * @return 
   * result is TRUE if DCO is set
   */
  @TimeEstimation( Value = 70 )
  public final Result WriteDCO(final byte[] dco) {
    
    Preconditions.checkNotNull(dco);
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        // The DCO must be exactly 512 bytes; any other length ends the script as a parameter
        // error.
        if (dco.length != 512) {
          AutoLogWithKey("ArrayLengthError", dco.length, 512);
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        } else if (WriteProtectionEnabled() || __Device.IsLocked()) {
          LASTRESULT = new Result(false);
          return LASTRESULT;
        }
        
        DeviceConfigurationIdentifySector dcoSector = new DeviceConfigurationIdentifySector(dco);
        LASTRESULT = IsSataOrIdeDisk() ? ATADisk().SetDeviceConfigurationOverlay(dcoSector) :
                CreateOnlyATADiskErrorResult(5);
        return LASTRESULT;
      }
    });
  }
  
  /**
   * Reads sectors from the selected LBA range
   * @param startLBA 
   * first LBA for the read
   * @param endLBA 
   * last LBA for the read
   * @conditions 
   * ATA disk only
   * range size should not exceed 1024 sectors
   * @return
   * read bytes are in BytesResult
   */
  @TimeEstimation( Value = 400 )
  public final Result ReadSectors(final long startLBA, final long endLBA) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        // Besides the usual bounds, the range may span at most 1024 sectors.
        if (!AreLbaParametersValid(startLBA, endLBA) || !AreLbaDifferencePermissible(startLBA, endLBA, 1024)) {
          AutoLog("ReadSectors: Error");
          return FinishScriptDueToParameterError();
        }
        
        if(__Device.IsLocked()) {
          AutoLog("ReadSectors: Error");
          LASTRESULT = new Result(false);
          return LASTRESULT;
        }
                  
        LASTRESULT = new Result(false);
        // LBAs 100..107 give 8 sectors and 4096 bytes.
        int blockSize = (int) (endLBA - startLBA + 1);
        int bytesCount = blockSize * 512;
        CopyBuffer buffer = null;
                
        try{
          buffer = ((ATADisk) __Device).ReadSectors(startLBA, blockSize, IOMode.DMA, 20000);
          if (buffer.IsErrorDiskResult()) {
            LASTRESULT = new Result(false);
          } else {
            // The Result is built from the buffer before the finally hands the buffer back to
            // CopyBufferManager.
            LASTRESULT = new Result(DiskResult.Ok, new byte[32], buffer.Buffer(), bytesCount);
            LASTRESULT.SetBytesResult();
          }
        } catch (ATADeviceException ex) {
          AtolaLogger.WriteError(ex);
        } finally {
          if (buffer != null) {
            CopyBufferManager.Instance().Free(buffer);
          }
        }
        
        // ReadSectors is in the self-logging list, so this line is its only automatic output.
        AutoLog("ReadSectors: " + LASTRESULT.DiskResult().name( ));
        
        return LASTRESULT;
      }
    });
  }

  /**
   * Writes sectors to the selected address
   * @param startLBA 
   * first LBA for the write
   * @param byteData 
   * data to write
   * @conditions 
   * ATA disk only
   */
  @TimeEstimation( Value = 400 )
  public final Result WriteSectors(final long startLBA, final byte[] byteData) {
    
    Preconditions.checkNotNull(byteData);
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        if (byteData == null || byteData.length == 0) {
        
          AutoLog("byteData.length == 0");
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
          
        } else if (startLBA < 0) {
          
          AutoLogWithKey("LbaIsNegative", "WriteSectors", "startLBA", startLBA);
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
        
        if(WriteProtectionEnabled() || __Device.IsLocked() ) {
          LASTRESULT = new Result(false);
          return LASTRESULT;
        }     
        
        DiskResultWithData resultWithData = null;
        // The sector count is the whole-sector part of the data, at least 1: 1536 bytes write 3
        // sectors, 1000 bytes and 100 bytes write 1.
        int blockSize = byteData.length / 512;
        if (blockSize == 0) {
          blockSize = 1;
        }

        try {
          resultWithData = ((ATADisk) __Device).WriteSectors(byteData, startLBA, blockSize);
        } catch (ATADeviceException ex) {
          AtolaLogger.WriteError(ex);
        }

        LASTRESULT = new Result(resultWithData);
        return LASTRESULT;
      }
    });
  }
  
  /**
   * Calculates the hash sum of the whole disk
   * @param hashTypes 
   * hashing algorithms: MD5, SHA1, SHA224, SHA256, SHA384, SHA512, SHA3_256
   * @conditions 
   * ATA disk only
   * @return
   * algorithm name + the hash sum is in StringsResult
   */
  @TimeEstimation( Value = 5400000 )
  public final Result Hash(String hashTypes) {
    return Hash(hashTypes, 0, __Device.SectorCount( ) - 1);
  }
  
  /**
   * Calculates the hash sum of LBA range
   * @param hashTypes 
   * hashing algorithms: MD5, SHA1, SHA224, SHA256, SHA384, SHA512, SHA3_256
   * @param startLba 
   * first LBA for the hashing
   * @param endLba 
   * last LBA for the hashing
   * @conditions 
   * ATA disk only
   * @return
   * algorithm name + the hash sum is in StringsResult
   */
  @TimeEstimation( Value = 5400000 )
  public final Result Hash(final String hashTypes, final long startLba, final long endLba) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        ATADisk disk = ConvertDeviceToATADisk();
        EnumSet<HashType> types = ConvertStringToHashTypeArray(hashTypes);
        
        if (!AreLbaParametersValid(startLba, endLba) || types == null || disk == null) {
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
        
        AutoLogWithKey("CalculateHashStarted");
        final DiskProcessStats stats = new DiskProcessStats("Hash", startLba, endLba, disk);
        // The worker receives hash indexes derived from the channel's unique index, one per
        // algorithm, and the auto-exit flag as it stands now.
        final CalculateHashWorker calculator = new CalculateHashWorker(disk, startLba, endLba, types,
                                                 Helper.DeriveIndexes(__Channel.UniqueIndex(), types.size()), "00",
                                                 (short)10, 1500, 1000, __AutoExitOnError);

        stats.InitializeStartTime();
        AtolaThreadPool.Instance().Run(calculator);

        try {
          long lastProcessedSector = startLba;
          // Polls until the calculator finishes or stops; a script stop becomes calculator.Stop,
          // which ends the loop on a later check.
          while (!calculator.IsFinished() && !calculator.IsStopped()) {
            if (__ScriptWorker.IsStopped()) {
              calculator.Stop();
            }

            Object[] calculatorResults = calculator.TakeOutCalculatedSectorsNumber();
            for (Object resultObject : calculatorResults) {
              if (resultObject instanceof IntermediateResult) {
                IntermediateResult result = (IntermediateResult) resultObject;
                if (result.LbCount() > 0) {
                  ParseIntermediateResult(result, lastProcessedSector, stats);
                }
                // lastProcessedSector advances by each result's count, so an error block starts
                // where the previous results ended: after a 4096-sector result, an error in the
                // next is recorded from startLba + 4096.
                lastProcessedSector += result.LbCount();
                __Progressor.Update(stats.CalculatePercentsDone());
              }
            }
          }

        } finally {
          // join waits for the worker thread, so the checksums read by GenerateHashResult are
          // final.
          if (!calculator.IsFinished()) {
            calculator.Stop();
          }

          try {
            calculator.join();
          } catch (InterruptedException ex) {
            AtolaLogger.WriteError(ex);
          }
        }

        stats.SetProcessCompleted(!calculator.IsStopped());
        AddStatsReport(__Log, stats);

        LASTRESULT = GenerateHashResult(calculator, stats);
        return LASTRESULT;
      }
    });
  }
  
  /**
   * Resets data channel
   */
  @TimeEstimation( Value = 1000 )
  public final Result Reset( ){
    return Execute(new IMethodInvoker () {
      
      @Override
      public Object Run(Object... o) {
        
        // Resets the channel at the device's location and always reports true.
        __Channel.Reset(__Device.Location( ));
        LASTRESULT = new Result(true);
        return LASTRESULT;
      }
    });
  }

  /**
   * Compares a disk with pattern
   * @param pattern 
   * hex string
   * @conditions 
   * ATA disk only
   */
  @TimeEstimation( Value = 5400000 )
  public final Result Compare(String pattern) {    
    // Both public Compare overloads treat the pattern as hex.
    return Compare( pattern, true, 0, __Device.SectorCount( ) - 1 );
  }
  
  /**
   * Compares a selected LBA range with pattern
   * @param pattern 
   * hex string
   * @param startLba 
   * first LBA for the compare
   * @param endLba 
   * last LBA for the compare
   * @conditions 
   * ATA disk only
   */
  @TimeEstimation( Value = 600000 )
  public final Result Compare(String pattern, long startLba, long endLba) {
    return Compare(pattern, true, startLba, endLba);
  }

  /**
   * Gets Value attribute's value
   * @param attributeId 
   * attribute ID to get the value
   * @return 
   * attribute value is in NumberResult
   */
  @TimeEstimation( Value = 100 )
  public final Result SmartAttributeValue (final long attributeId) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        // IDs outside 1..255 end the script as parameter errors before the device is touched.
        if (!IsValidSmartAttributeId(attributeId)) {
            LASTRESULT = FinishScriptDueToParameterError();
            return LASTRESULT;
        }
        
        LASTRESULT = new Result(false);
        // SMART-capable devices are read through SmartProccesor; other types get the only-SATA
        // message. The Worst, Raw and Threshold commands below follow the same path.
        if (__Device instanceof ISmartSupportedDevice) {
            LASTRESULT = SmartProccesor.SmartAttributeValue((ISmartSupportedDevice) __Device,
                                                             attributeId);
        } else {
            LASTRESULT = CreateOnlyATADiskErrorResult(5);
        }
        
        return LASTRESULT;
      }
    });
  }

  /**
   * Gets Worst attribute's value
   * @param attributeId 
   * attribute ID to get the value
   * @return 
   * attribute value is in NumberResult
   */
  @TimeEstimation( Value = 100 )
  public final Result SmartAttributeWorst(final long attributeId) {
  
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        if (!IsValidSmartAttributeId(attributeId)) {
            LASTRESULT = FinishScriptDueToParameterError();
            return LASTRESULT;
        }
        
        LASTRESULT = new Result(false);
        if (__Device instanceof ISmartSupportedDevice) {
          LASTRESULT = SmartProccesor.SmartAttributeWorst((ISmartSupportedDevice) __Device,
                                                             attributeId);
        } else {
          LASTRESULT = CreateOnlyATADiskErrorResult(5);
        }
        
        return LASTRESULT;
      }
    });
  }
    
  /**
   * Gets Raw attribute's value
   * @param attributeId 
   * attribute ID to get the value
   * @return 
   * attribute raw value is in NumberResult
   */
  @TimeEstimation( Value = 100 )
  public final Result SmartAttributeRaw(final long attributeId) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        if (!IsValidSmartAttributeId(attributeId)) {
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
      
        LASTRESULT = new Result(false);
        if (__Device instanceof ISmartSupportedDevice) {
          LASTRESULT = SmartProccesor.SmartAttributeRaw((ISmartSupportedDevice) __Device,
                                                         attributeId);
        } else {
          LASTRESULT = CreateOnlyATADiskErrorResult(5);
        }
        
        return LASTRESULT;
      }
    });
  }

  /**
   * Gets Threshold attribute's value
   * @param attributeId 
   * attribute ID to get the value
   * @return 
   * attribute threshold value is in NumberResult
   */
  @TimeEstimation( Value = 100 )
  public final Result SmartAttributeThreshold(final long attributeId) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
       
        if (!IsValidSmartAttributeId(attributeId)) {
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
      
        LASTRESULT = new Result(false);
        if ( __Device instanceof ISmartSupportedDevice ){
          LASTRESULT = SmartProccesor.SmartAttributeThreshold((ISmartSupportedDevice) __Device,
                                                               attributeId);
        } else {
          LASTRESULT = CreateOnlyATADiskErrorResult(5);
        }
        
        return LASTRESULT;
      }
    });
  }
    
  /**
   * Logs distinct messages for IDs below 1 and above 255.
   */
  private boolean IsValidSmartAttributeId(long attributeId) {
    
    boolean result = false;
    if (attributeId < 1) {
      AutoLogWithKey("Smart_ParameterErrorLess", attributeId);
    } else if (attributeId > 255) {
      AutoLogWithKey("Smart_ParameterErrorGrater", attributeId);
    } else {
      result = true;
    }
    
    return result;
  }
  
  /**
   * Gets SMART table of a disk
   * @return 
   * SMART table is in BytesResult
   */
  @TimeEstimation( Value = 100 )
  public final Result SmartTable( ) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        // SMART-capable devices go through SmartProccesor; SAS disks fall back to the SCSI
        // ReadSmart command.
        if ( __Device instanceof ISmartSupportedDevice ) {
          LASTRESULT = SmartProccesor.SmartTable((ISmartSupportedDevice) __Device);
        }else if( __Device instanceof SasDisk ) {
          LASTRESULT = SCSIDisk().ReadSmart();
        } else {
          LASTRESULT = CreateOnlyATADiskErrorResult(5);
        }
        
        return LASTRESULT;
      }
    });
  }
  
  /**
   * Performs a seek test
   * @param method 
   * random, linear or backward
   * @return 
   * average response time in milliseconds is in NumberResult, also text result is available
   */
  @TimeEstimation( Value = 240000 )
  public final Result SeekTest(String method) {
    // Defaults to 240 seconds over the whole disk.
    return SeekTest(method, 240);
  }
  
  /**
   * Performs a seek test
   * @param method 
   * random, linear or backward
   * @param timeInSeconds 
   * test duration in seconds
   * @return 
   * average response time in milliseconds is in NumberResult, also text result is available
   */
  @TimeEstimation( Value = 60000 )
  public final Result SeekTest(String method, long timeInSeconds) {
    return SeekTest(method, timeInSeconds, 0, __Device.SectorCount( ) - 1);
  }
  
  /**
   * Performs a seek test
   * @param method 
   * random, linear or backward
   * @param timeInSeconds 
   * test duration in seconds
   * @param startLBA 
   * first LBA for the test
   * @param endLBA 
   * last LBA for the test
   * @return 
   * average response time in milliseconds is in NumberResult, also text result is available
   */
  @TimeEstimation( Value = 60000 )
  public final Result SeekTest(final String method, final long timeInSeconds, 
          final long startLBA, final long endLBA) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        ReadWriteable device = ConvertDeviceToReadWriteable();
        String testMethod = GetSeekTestMethod(method);
        
        // A non-positive duration ends the script before the range, device and method are checked.
        if (timeInSeconds <= 0) {
          AutoLog("time <= 0");
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
        
        if (!AreLbaParametersValid(startLBA, endLBA) || device == null || testMethod == null ) {
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
        
        if (__Device.IsLocked()) {
          LASTRESULT = new Result(false);
          return LASTRESULT;
        }

        // Reads go through ReadWriteable, so this test also runs on devices that are not ATADisk.
        IMethodInvoker operation = CreateReadDiskOperation(device);
        DiskProcessStats stats = new DiskProcessStats("SeekTest", startLBA, endLBA, __Device);
        AutoLogWithKey("SeekTestStarted");
        LASTRESULT = RunSeekTest(startLBA, endLBA, timeInSeconds, testMethod, operation, stats);
    
        if (stats.ProcessCompleted()) {
          AutoLogWithKey("SeekTestFinished");
        } else {
          AutoLogWithKey("SeekTestStopped");
        }
        
        return LASTRESULT;
      }
    });
  }
  
  /**
   * Tests the disk's read speed
   * @param timeInSeconds 
   * test duration in seconds
   * @return
   * average speed is in MB per second; in NumberResult and in description of TextResult for information about speed in different disk's parts
   */
  @TimeEstimation( Value = 60000 )
  public final Result TransferReadRateTest(final long timeInSeconds) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        ReadWriteable device = ConvertDeviceToReadWriteable();
        
        if (timeInSeconds <= 0) {
          AutoLog("time <= 0");
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
        
        if (__Device.IsLocked()) {
          LASTRESULT = new Result(false);
          return LASTRESULT;
        }
        
        IMethodInvoker operation = CreateReadDiskOperation(device);
        // Stats are scheduled over the whole disk although only timed samples are read;
        // RunRateTest raises the processed count by the full schedule at the end.
        DiskProcessStats stats = new DiskProcessStats("TransferReadRateTest", 0, 
                __Device.SectorCount( ) - 1, __Device);
        
        AutoLogWithKey("TransferRateStarted");
        LASTRESULT = RunRateTest(timeInSeconds, operation, stats, false);
        
        if (stats.ProcessCompleted()) {
          AutoLogWithKey("TransferRateFinished");
        } else {
          AutoLogWithKey("TransferRateStopped");
        }
         
        return LASTRESULT;
      }
    });
  }
  
  /**
   * Tests the disk's write speed
   * @param timeInSeconds 
   * test duration in seconds
   * @conditions 
   * ATA disk only
   * @return
   * average speed is in MB per second; in NumberResult and in description of TextResult for information about speed in different disk's parts
   */
  @TimeEstimation( Value = 60000 )
  public final Result TransferWriteRateTest(final long timeInSeconds) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        ATADisk disk = ConvertDeviceToATADisk();
        if (timeInSeconds <= 0) {
          AutoLog("time <= 0");
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
        
        if (WriteProtectionEnabled( ) || __Device.IsLocked()) {
          LASTRESULT = new Result(false);
          return LASTRESULT;
        }
        
        CopyBuffer buffer = null;
        try {
          
          // One buffer from CopyBufferManager is written to every block and returned in the
          // finally; a throwable from the test is logged and fails the command.
          buffer = CopyBufferManager.Instance().Allocate(disk);
          IMethodInvoker operation = CreateWriteDiskOperation(disk, buffer);
          DiskProcessStats stats = new DiskProcessStats("TransferWriteRateTest", 0, 
                  __Device.SectorCount( ) - 1, disk);

          AutoLogWithKey("WriteTransferRateStarted");
          LASTRESULT = RunRateTest(timeInSeconds, operation, stats, true);

          if (stats.ProcessCompleted()) {
            AutoLogWithKey("WriteTransferRateFinished");
          } else {
            AutoLogWithKey("WriteTransferRateStopped");
          }          
        } catch (Throwable e) {
          AtolaLogger.Write(e);
          LASTRESULT = new Result(false);
        } finally {
          CopyBufferManager.Instance().Free(buffer);
        }
        
        return LASTRESULT;
      }
    });
  }

  /**
   * Switches on/off automatic logging of commands
   * @param enabled 
   * TRUE or FALSE
   */ 
  @TimeEstimation( Value = 1 )
  public final Result SwitchAutolog(final boolean enabled) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        // Applies from this command's own result line onward, because FinishMethodWithActions runs
        // after the body.
        __Autolog = enabled;
        LASTRESULT = new Result(true);
        return LASTRESULT;
      }
    });
  }
  
  /**
   * Enables or disables the autoexit of the script when any error encountered during any command
   * This option is disabled by default and works until it is changed by this command
   * @param enabled 
   * TRUE or FALSE
   */ 
  @TimeEstimation( Value = 1 )
  public final Result SwitchAutoExitOnError(final boolean enabled) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        // Applies at once, including to Execute's auto-exit check for this same command.
        __AutoExitOnError = enabled;
        LASTRESULT = new Result(true);
        return LASTRESULT;
      }
    });
  }

  //</editor-fold>
  

  
  //<editor-fold defaultstate="collapsed" desc="Methods called outside the code">
  /**
   * Stops progress calculation after script execution
   */ 
  public void StopProgressor() {
    
    // Called from outside after the script ends to close progress calculation.
    __Progressor.FinishCalculation();
  }

  /**
   * Gets current progress of script execution
   * @return 
   * current progress
   */
  public long CalculateScriptProgress() {
    
    // Total progress of the script as computed by the ScriptProgressor from its steps.
    return __Progressor.CalculateTotalProgress();
  }
//</editor-fold>
  

  //<editor-fold defaultstate="collapsed" desc="Classes">
  private class PatternInfo {
    /**
     * Charset index and encoded byte length of one FindWords pattern; its position in the list
     * equals the Hyperscan pattern number.
     */
    private final byte __Encoding;
    private final int __ByteLength;
    
    PatternInfo(byte encoding, int byteLength)
    {
      __Encoding = encoding;
      __ByteLength = byteLength;
    }
    
    public int Encoding()
    {
      return __Encoding;
    }
    
    public int ByteLength()
    {
      return __ByteLength;
    }
    
  }
    //</editor-fold>
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  

  
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  
  /**
   * Performs a write test
   * NOTE: Test data are written to the media without saving the original data
   * @param method 
   * random, linear or backward direction
   * @return 
   * average response time in milliseconds is in NumberResult, also text result is available
   */
  @TimeEstimation( Value = 60000 )
  public final Result WriteTest(String method) {
    // Defaults to 240 seconds, and the overload below to the whole disk.
    return WriteTest(method, 240);
  }
  
  /**
   * Performs a write test
   * NOTE: Test data are written to the media without saving the original data
   * @param method 
   * random, linear or backward
   * @param timeInSeconds 
   * test duration in seconds
   * @return 
   * average response time in milliseconds is in NumberResult, also text result is available
   */
  @TimeEstimation( Value = 60000 )
  public final Result WriteTest(String method, long timeInSeconds) {
    return WriteTest(method, timeInSeconds, 0, __Device.SectorCount( ) - 1);
  }
  
  /**
   * Performs a write test
   * NOTE: Test data are written to the media without saving the original data
   * @param method 
   * random, linear or backward
   * @param timeInSeconds 
   * test duration in seconds
   * @param startLBA 
   * first LBA for the write
   * @param endLBA 
   * last LBA for the write
   * @return 
   * average response time in milliseconds is in NumberResult, also text result is available
   */
  @TimeEstimation( Value = 60000 )
  public final Result WriteTest(final String method, final long timeInSeconds, 
          final long startLBA, final long endLBA) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        ReadWriteable device = ConvertDeviceToReadWriteable();
        String testMethod = GetSeekTestMethod(method);
        
        if (timeInSeconds <= 0) {
          AutoLog("time <= 0");
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
        
        if (!AreLbaParametersValid(startLBA, endLBA) || device == null || testMethod == null) {
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
        
        if (WriteProtectionEnabled( ) || __Device.IsLocked()) {
          LASTRESULT = new Result(false);
          return LASTRESULT;
        }
             
        // A zeroed 512-byte buffer is written to every tested sector, replacing its contents.
        byte[] byteData = new byte[512];
        CopyBuffer buffer = new CopyBuffer(byteData.length);
        buffer.FillBuffer(byteData);
        IMethodInvoker operation = CreateWriteDiskOperation(device, buffer);
        DiskProcessStats stats = new DiskProcessStats("WriteTest", startLBA, endLBA, __Device);
        AutoLogWithKey("WriteTestStarted");
        // Reuses RunSeekTest, so timing, stopping and completion follow the same rules as
        // SeekTest.
        LASTRESULT = RunSeekTest(startLBA, endLBA, timeInSeconds, testMethod, operation, stats);
        
        if (stats.ProcessCompleted()) {
          AutoLogWithKey("WriteTestFinished");
        } else {
          AutoLogWithKey("WriteTestStopped");
        }
        
        return LASTRESULT;   
      }      
    });
  }
  
  /**
   * Performs an ATA identify device command, or a SCSI inquiry for SCSI disks
   * @return
   * identify information is in BytesResult
   */
  @TimeEstimation( Value = 100 )
  public final Result Identify() {

    return Execute(new IMethodInvoker() {

      @Override
      public Object Run(Object... o) {
        
        Result identifyResult;
        // Devices that accept ATA commands get IdentifyDevice; success needs idsDiskDetected, and
        // the identify data becomes BytesResult.
        if (DoesDiskSupportAtaCommands()) {
          
          ATAIdentifyStatusWithData ids = __Channel.IdentifyDevice(__Device.Location(), 20000);
          if (ids.Status() == ATAIdentifyStatus.idsDiskDetected) {
            LASTRESULT = new Result(new DiskResultWithData(DiskResult.Ok, ids.DeviceInfo(), ids.DeviceInfo().length));
            LASTRESULT.SetBytesResult();
          } else {
            LASTRESULT = Result.Error;
          }
        } else {
          // SCSI disks use an inquiry, whose data becomes BytesResult.
          if(__Device instanceof SCSIDisk) {
            identifyResult = SCSIDisk().ScsiInquiry();
            if (identifyResult.OK()) {
              LASTRESULT = new Result(true);
              LASTRESULT.SetBytesResult(SCSIDisk().InquiryData());
            } else {
              LASTRESULT = Result.Error;
            }
          }
        }
        
        return LASTRESULT;
      }
    });
  }
  
  /**
   * Sends the ATA command to the ATA device
   * @param command
   * value of COMMAND register
   * @param feature
   * value of FEATURE register
   * @param lba
   * value of LBA register
   * @param sectorCount
   * value of SectorCount register
   */
  @TimeEstimation( Value = 100 )
  public final Result Ata(long command, long feature, long lba, long sectorCount) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        // Non-data command: no buffer and a transfer size of 0.
        return Ata("Ata", command, feature, lba, sectorCount, DataDirection.ddNone, null, 0);
      }
    });
  }
  
  /**
   * Sends the ATA command to the ATA device
   * @param command
   * value of COMMAND register
   * @param feature
   * value of FEATURE register
   * @param lba
   * value of LBA register
   * @param sectorCount
   * value of SectorCount register
   * @param transferSize
   * size of the data block read from the device, at least 1 byte
   */
  @TimeEstimation( Value = 100 )
  public final Result AtaIn(long command, long feature, long lba, long sectorCount, long transferSize) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        return Ata("AtaIn", command, feature, lba, sectorCount, DataDirection.ddIn, null, transferSize);
      }
    });
  }

  /**
   * Sends the ATA command to the ATA device
   * @param command
   * value of COMMAND register
   * @param feature
   * value of FEATURE register
   * @param lba
   * value of LBA register
   * @param sectorCount
   * value of SectorCount register
   * @param data
   * data to send: from 1 to 2097152 bytes
   */
  @TimeEstimation( Value = 100 )
  public final Result AtaOut(
      long command, 
      long feature, 
      long lba, 
      long sectorCount, 
      final byte[] data
      ) {
    
    return Execute(new IMethodInvoker() {
      
      @Override
      public Object Run(Object... o) {
        
        // data.length is read inside the Execute body, so a null array throws there.
        return Ata("AtaOut", command, feature, lba, sectorCount, DataDirection.ddOut, data, data.length);
      }
    });
  }
  
    /**
   * Sends the ATA command to the ATA device
   * @param command
   * value of COMMAND register
   * @param feature
   * value of FEATURE register
   * @param lba
   * value of LBA register
   * @param sectorCount
   * value of SECTORCOUNT register
   * @param direction
   * data transfer direction; data must be null for ddIn and ddNone
   * @param data
   * data to send for ddOut: from 1 to 2097152 bytes
   * @param transferSize
   * size of the data block read for ddIn, at least 1 byte
   */
  @TimeEstimation( Value = 100 )
  private Result Ata(String commandName, long command, long feature, long lba, long sectorCount, DataDirection direction, byte[] data, long transferSize) {
    
    ATADisk disk = ConvertDeviceToATADisk();
    // Raw commands are limited to AHCI and IDE bridge disks that are also ATADisk.
    if (!IsSataOrIdeDisk() || disk == null) {
      
      LASTRESULT = CreateOnlyATADiskErrorResult(commandName);
      return LASTRESULT;
    }
    
    // Rules checked in order: a direction is required, ddIn and ddNone must not carry data, ddIn
    // needs a transferSize of at least 1, and ddOut needs 1 to 2,097,152 bytes.
    if ((direction == null) || ((direction == DataDirection.ddIn || direction == DataDirection.ddNone) && data != null)) {
      if (commandName.equals("AtaIn"))
        AutoLog("AtaIn: Error");
      LASTRESULT = FinishScriptDueToParameterError();
      return LASTRESULT;
    } else if (direction == DataDirection.ddIn && transferSize < 1) {
      
      AutoLogWithKey("ATA_ParameterErrorLess", commandName, "transferSize", 1, transferSize);
      AutoLog("AtaIn: Error");
      LASTRESULT = FinishScriptDueToParameterError();
      return LASTRESULT;
    } else if (direction == DataDirection.ddOut && ((data.length < 1) || (data.length > (1024 * 1024 * 2)))) {
      
      AutoLogWithKey("ATA_ParameterErrorDataLength", commandName, "data", 1, 1024 * 1024 * 2, data.length);
      LASTRESULT = FinishScriptDueToParameterError();
      return LASTRESULT;
    }
        
    // The high register set is built when sectorCount exceeds 255 or lba exceeds 0xFFFFFF;
    // otherwise the 28-bit layout is used and regsHi stays null.
    boolean lba48 = (sectorCount > 255) || (lba > 0xFFFFFF);
    ATARegisters regsLo = new ATARegisters( );
    ATARegisters regsHi = lba48 ? new ATARegisters( ) : null;

    // Low registers get the low byte of feature and sector count; sectorCount 0x1234 puts 0x34
    // here and, in the 48-bit case, 0x12 into regsHi.
    regsLo.Set(IDERegister.ir1, (byte) feature);
    regsLo.Set(IDERegister.ir2, (byte) sectorCount);
    if(lba48) {
      regsHi.Set(IDERegister.ir1, (byte) (feature >> 8));
      regsHi.Set(IDERegister.ir2, (byte) (sectorCount >> 8));

      HDDChannel.PutLBA48ToRegistersHi(regsHi, lba);
    }
    // Both layouts put LBA bits 24-27 into the device register too, for a 28-bit opcode.
    HDDChannel.PutLBA28ToRegisters(regsLo, lba);
    
    // Always selects the master position and sets bit 6 (0x40), the LBA addressing bit of the ATA
    // device register.
    regsLo.Set(IDERegister.ir6, (byte) (ATAChannel.
      GetDeviceSelectionCode(ATADeviceLocation.dlMaster) | 0x40));
    regsLo.Set(IDERegister.ir7, (byte) command);
    ATAChannel channel = disk.Channel();
    ATAResultWithData res = null;

    // Every direction goes through ProcessATACommand48 with a 20000 ms timeout; only the data and
    // transfer length differ.
    if (direction == DataDirection.ddOut) {
      
      res = channel.ProcessATACommand48(regsLo, regsHi, data, direction, 20000, data.length);
      LASTRESULT = new Result(res.Result() == ATAResult.ataOk);
    } else if (direction == DataDirection.ddIn) {
      
      res = channel.ProcessATACommand48(regsLo, regsHi, data, direction, 20000, (int) transferSize);
      // A successful ddIn carries the returned bytes as BytesResult.
      LASTRESULT = res.Result() == ATAResult.ataOk ?
          Result.OK : Result.Error;
      if (res.Result() == ATAResult.ataOk) {
        LASTRESULT = new Result(true).SetBytesResult(res.Data());
      }

    } else {
      res = channel.ProcessATACommand48(regsLo, regsHi, data, direction, 20000, 0);
      LASTRESULT = new Result(res.Result() == ATAResult.ataOk);
    }
    
    // AtaIn is self-logging, so it alone writes its status line here.
    if (commandName.equals("AtaIn")) {
      AutoLog(String.format("%s: %s" ,commandName, LASTRESULT.DiskResult( ).toString( )));
    }
    
      
    return LASTRESULT;
  }
  
  /**
   * Finds a pattern on the whole disk
   * @param pattern 
   * pattern to find
   * @conditions
   * ATA disk only
   * @return 
   * amount of found encounters is in NumberResult; LBA with offset of the found encounters is in BlocksResult available together with DescriptionResults
   */
  @TimeEstimation( Value = 5400000 )
  public final Result Find(String pattern) {
        
    return Find(pattern, 0, __Device.SectorCount( ) - 1);
  }
  
  /**
   * Finds a pattern on the selected LBA range
   * @param pattern 
   * pattern to find
   * @param startLba 
   * first LBA for the find
   * @param endLba 
   * last LBA for the find
   * @conditions 
   * ATA disk only
   * @return 
   * amount of found encounters is in NumberResult; LBA with offset of the found encounters is in BlocksResult available together with DescriptionResults
   */
  @TimeEstimation( Value = 5400000 )
  public final Result Find ( final  String pattern, long startLba, long endLba ) {
    
    // A null pattern ends the script before Execute, so no progress step is opened.
    if(pattern == null) {
      LASTRESULT = FinishScriptDueToParameterError();
      return LASTRESULT;
    }

    final Ref<Long> resultsCount = new Ref<Long>(0L);
    final ArrayList<String> matchStrings = new ArrayList<String>();    
    final ArrayList<Block> matchOffsets = new ArrayList<Block>();
    // A pattern containing "(*UTF8)" has its matches decoded as UTF-8, otherwise as extended
    // ASCII.
    final boolean isUTF8 = pattern.contains("(*UTF8)");
      
    return Find("Find", new String[] { pattern },
            HyperscanExpressionExtensions.Empty(1), new int[1],
            new HyperscanSearchOnMatchCallback() {

              public String[] GetColumnsHeader() {
                return HyperscanHelpers.CombineHeader(
                        HyperscanHelpers.GetColumnsHeaderForLbaOffset(),
                        HyperscanHelpers.GetColumnsHeaderForMatchBytes());
              }

              public boolean NeedMatchData() {
                return true;
              }

              public String GetLogString(HyperscanRegex re, int patternNumber,
                      long matchLba, int lbaOffset, boolean isEndOffset, 
                      ByteBuffer matchData) throws CharacterCodingException {

                // Every callback is counted, end-offset reports included, but only start-offset
                // matches add a block and a string.
                resultsCount.Set(resultsCount.Get() + 1);
                if (!isEndOffset) {
                  // The Block's count argument carries the byte offset of the match within its
                  // sector.
                  matchOffsets.add(new Block(matchLba, lbaOffset));
                  if (matchData != null) {
                    String matchStr = isUTF8
                            ? Helper.ConvertByteBufferToString(matchData, HelperCharset.UTF8)
                            : Helper.ConvertByteBufferToStringExtendedASCII(matchData);
                    matchStrings.add(matchStr);
                    return HyperscanHelpers.GetFormattedStringForLbaOffset(matchLba, lbaOffset)
                            + HyperscanHelpers
                                    .GetFormattedStringForMatchBytes(matchStr,
                                            Helper.ConvertByteBufferToHexStringWithSpaces(matchData));
                  } else {
                    return HyperscanHelpers.GetFormattedStringForLbaOffset(matchLba, lbaOffset)
                            + Strings.Get("Find_ErrorReadingMatch");
                  }
                } else {
                  return HyperscanHelpers.GetFormattedStringForLbaOffset(matchLba, lbaOffset)
                          + Strings.Get("Find_EndOffset");
                }
              }

              // NumberResult holds the callback count, BlocksResult the LBA/offset pairs and
              // StringsResult the decoded matches.
              public Result GetSuccessResult() {
                Result res = new Result(true);
                return res
                        .SetNumberResult(resultsCount.Get())
                        .SetBlocksResultDeepCopy(matchOffsets)
                        .SetStringsResultDeepCopy(matchStrings);                            
              }

              // A length above 32767 is stored as a negative short; DeserializeEndOffset masks it
              // back, so 40000 is stored as -25536 and read as 40000.
              public short SerializeMatch(short currentSerializedValue,
                      int patternNumber, int relativeFrom, int length) {
                // keeps the longest match length
                if (length > currentSerializedValue) {
                  return (short) length;
                }

                return currentSerializedValue;
              }

              public int DeserializePatternNumber(short serialized,
                      int relativeFrom, long currentBlockStartByte) {
                // only one pattern is searched
                return 0;
              }

              // Start is the block's first byte plus the signed relative offset from the matches
              // array.
              public long DeserializeStartOffset(short serialized,
                      int patternNumber, int relativeFrom,
                      long currentBlockStartByte) {
                return currentBlockStartByte + relativeFrom;
              }

              public long DeserializeEndOffset(short serialized,
                      int patternNumber, long startOffset, int relativeFrom,
                      long currentBlockStartByte) {
                // Masking reads the stored length as unsigned: a start at byte 1000 with length 12
                // ends at 1012.
                return startOffset + (serialized & 0xFFFF);
              }

            }, startLba, endLba);
  }

  /**
   * Finds a hex string on the disk
   * @param hex 
   * string to find
   */
  @TimeEstimation( Value = 5400000 )
  public final Result FindHEX(String hex) {
    
    return FindHEX(hex, 0, __Device.SectorCount( ) - 1);
  }
  
  /**
   * Finds a hex string on the disk
   * @param hex 
   * pattern to find
   * @conditions 
   * ATA disk only
   * searchable pattern must be hex string
   */
  @TimeEstimation( Value = 5400000 )
  public final Result FindHEX(final String hex, final long startLba, final long endLba){
    
    // Checked before Execute; a null or empty pattern or non-hex digits end the script.
    if (!IsPatternNotNullOrEmpty(hex) || !IsHexPatternValid(hex)) {
      AutoLog("FindHEX: Error");
      LASTRESULT = FinishScriptDueToParameterError();
      return LASTRESULT;
    }
    
    // All whitespace, not only spaces, is removed before the parity check and the regex
    // conversion.
    Pattern whitespace = Pattern.compile("\\s+");
    Matcher matcher = whitespace.matcher(hex);
    String hexWithoutWhitespaces = matcher.replaceAll("");
    
    if ((hexWithoutWhitespaces.length() % 2) != 0) {
      AutoLogWithKey("InvalidHexPattern", hex);
      AutoLog("FindHEX: Error");
      LASTRESULT = FinishScriptDueToParameterError();
      return LASTRESULT;
    }
    
    final Ref<Long> resultsCount = new Ref<Long> (0L);
    final ArrayList<Block> matchOffsets = new ArrayList<Block> ();
      
    // The hex digits are turned into regex literals, so the bytes are searched as a fixed
    // sequence.
    return Find("FindHEX", new String[]{ HyperscanHelpers.HexStringToRegexLiteralsString(hexWithoutWhitespaces) },
            HyperscanExpressionExtensions.Empty(1), new int[1],
            new HyperscanSearchOnMatchCallback() {

              public String[] GetColumnsHeader() {
                return HyperscanHelpers.GetColumnsHeaderForLbaOffset();
              }

              public boolean NeedMatchData() {
                return false;
              }

              public String GetLogString(HyperscanRegex re,
                      int patternNumber, long matchLba, int lbaOffset, boolean isEndOffset,
                      ByteBuffer matchData) throws CharacterCodingException {
                
                resultsCount.Set(resultsCount.Get() + 1);               
                String res = HyperscanHelpers.GetFormattedStringForLbaOffset(matchLba, lbaOffset);
                if (isEndOffset) {
                  // An end offset is not expected for this pattern; it is written to the error log
                  // and reported without adding a block.
                  AtolaLogger.WriteError("FindHEX GetLogString: recieved end-offset");
                  res += Strings.Get("Find_EndOffset");
                } else {
                  matchOffsets.add(new Block(matchLba, lbaOffset));
                }
                return res;
              }

              public Result GetSuccessResult() {
                return new Result(true).SetNumberResult(resultsCount.Get())
                  .SetBlocksResultDeepCopy(matchOffsets);
              }

              // Stores the last reported length, overwriting any earlier value in the slot.
              public short SerializeMatch(short currentSerializedValue,
                      int patternNumber, int relativeFrom, int length) {
                return (short) length;
              }

              public int DeserializePatternNumber(short serialized,
                      int relativeFrom, long currentBlockStartByte) {
                // only one pattern is searched
                return 0;
              }

              public long DeserializeStartOffset(short serialized,
                      int patternNumber, int relativeFrom,
                      long currentBlockStartByte) {
                return currentBlockStartByte + relativeFrom;
              }

              public long DeserializeEndOffset(short serialized,
                      int patternNumber, long startOffset, int relativeFrom,
                      long currentBlockStartByte) {
                return startOffset + (serialized & 0xFFFF);
              }
            }, startLba, endLba);
  }
  
  /**
   * Finds words and strings surrounded by ' on the disk in all supported encodings
   * @param words 
   * patterns to find
   * @return 
   * amount of found encounters is in NumberResult; LBA with offset of the found encounters is in BlocksResult available together with DescriptionResults
   */
  @TimeEstimation( Value = 5400000 )
  public final Result FindWords(String words) {
    
    return FindWords(words, 0, __Device.SectorCount( ) - 1);
  }
  
  /**
   * Finds words and strings surrounded by ' on the disk in all supported encodings
   * @param words 
   * patterns to find
   * @param startLba
   * first LBA for the find
   * @param endLba
   * last LBA for the find
   * @conditions
   * ATA disk only
   * @return
   * amount of found encounters is in NumberResult; LBA with offset of the found encounters is in BlocksResult available together with DescriptionResults
   */
  
  @TimeEstimation( Value = 5400000 )
  public final Result FindWords ( String words, final long startLba, final long endLba ) {
    
    // Checked before Execute; a null or empty words string ends the script.
    if (!IsPatternNotNullOrEmpty(words)) {
      AutoLog("FindWords: Error");
      LASTRESULT = FinishScriptDueToParameterError();
      return LASTRESULT;
    }
    
    final ArrayList<PatternInfo> patternInfos = new ArrayList<PatternInfo>();
    ArrayList<String> patterns = new ArrayList<String>();
    
    // Splits into quoted phrases or whitespace-separated tokens: "foo 'bar baz'" yields foo and
    // bar baz.
    Pattern separate = Pattern.compile("'.*?'|\\S+");
    Matcher m = separate.matcher(words);
    while (m.find()) {
      String matchedWord = m.group();
      if (matchedWord.startsWith("'") && matchedWord.endsWith("'")) {
        matchedWord = matchedWord.substring(1, matchedWord.length() - 1);
      }   
      
      // A pair of quotes with nothing between them yields an empty word, which ends the script as
      // a parameter error.
      if (matchedWord.isEmpty()) {
        AutoLogWithKey("Find_EmptyWord");
        AutoLog("FindWords: Error");
        LASTRESULT = FinishScriptDueToParameterError();
        return LASTRESULT;
      }
      
      // Each word becomes one pattern per charset that can encode it; a charset that throws
      // CharacterCodingException is skipped for that word.
      for (int i = 0; i < Helper.CharsetCount; ++i) {
        ByteBuffer patternBb = null;
        try {
          patternBb = Helper.ConvertStringToByteBuffer(matchedWord, HelperCharset.FromIndex(i));
        } catch (CharacterCodingException ex) {
          continue;
        }
        
        // words that encode to nothing in this charset are skipped
        if (patternBb.remaining() != 0) {
          patternInfos.add(new PatternInfo((byte)i, patternBb.remaining()));
          // The encoded bytes go through the hex-to-regex-literal helper, and patterns and
          // patternInfos are appended together so their indexes stay aligned.
          patterns.add(HyperscanHelpers.HexStringToRegexLiteralsString(Helper.ConvertByteBufferToHexStringWithSpaces(patternBb)));            
        } 
      }    
    }
    
      // Checked after all words are expanded, so the limit counts word-charset pairs rather than
      // words.
      if (patterns.size() > MAX_PATTERNS_COUNT) {
        __Log.Add(Strings.Get("FindWords_TooManyWords"));
        AutoLog("FindWords: Error");
        LASTRESULT = FinishScriptDueToParameterError();
        return LASTRESULT;
      }          
      
    final Ref<Long> resultsCount = new Ref<Long> (0L);
    final ArrayList<Block> matchOffsets = new ArrayList<Block> ();
    final ArrayList<String> matchStrings = new ArrayList<String> ();
    // Column width starts at 10 and only grows.
    final Ref<Integer> matchCurrentWidth = new Ref<Integer> (10);

    final String[] p = new String[patterns.size()];
    return Find("FindWords", patterns.toArray(p),
            HyperscanExpressionExtensions.Empty(patterns.size()),
            new int[patterns.size()],
            new HyperscanSearchOnMatchCallback() {

              public String[] GetColumnsHeader() {
                return HyperscanHelpers.CombineHeader(
                        HyperscanHelpers.GetColumnsHeaderForLbaOffset(), HyperscanHelpers.GetColumnsHeaderForWordEncoding());
              }

              public boolean NeedMatchData() {
                return true;
              }

              public String GetLogString(HyperscanRegex re,
                      int patternNumber, long matchLba, int lbaOffset, boolean isEndOffset,
                      ByteBuffer matchData) throws Exception {
                
                resultsCount.Set(resultsCount.Get() + 1);
                if (isEndOffset) {
                  AtolaLogger.WriteError("FindWords GetLogString: recieved end-offset");
                  return "";
                } else if (matchData == null) {
                  return HyperscanHelpers.GetFormattedStringForLbaOffset(matchLba, lbaOffset) +
                          Strings.Get("Find_ErrorReadingMatch");
                } else {
                  // patternNumber indexes patternInfos directly, which relies on the aligned
                  // appends above.
                  int encodingNumber = patternInfos.get(patternNumber).Encoding();
                  String decodedWord = Helper.ConvertByteBufferToString(matchData, HelperCharset.FromIndex(encodingNumber));
                  if (decodedWord != null) {
                    String foundString = Helper.ConvertByteBufferToString(matchData,
                            HelperCharset.FromIndex(encodingNumber));
                    matchStrings.add(foundString);

                    // A UTF-8 match whose bytes decode the same as US-ASCII returns null, which
                    // HandleMatch does not log, and no offset is recorded; the counter has already
                    // been incremented.
                    if (encodingNumber == HelperCharset.UTF8.Index()) {
                      try {
                        if (Helper.ConvertByteBufferToString(matchData,
                                HelperCharset.US_ASCII).equals(foundString)) {
                          return null;
                        }
                      } catch (Throwable e) {
                        
                      }
                    }
                    matchOffsets.add(new Block(matchLba, lbaOffset));
                    // The width follows the longest decoded word, capped at 0x40 (64).
                    if (decodedWord.length() > 0x40) {
                      matchCurrentWidth.Set(0x40);
                    } else if (matchCurrentWidth.Get() < decodedWord.length()) {
                      matchCurrentWidth.Set(decodedWord.length());
                    }

                    return HyperscanHelpers.GetFormattedStringForLbaOffset(matchLba, lbaOffset) +
                            HyperscanHelpers.GetFormattedStringForWordEncoding(matchCurrentWidth.Get(),
                            decodedWord, Helper.GetCharsetName(HelperCharset.FromIndex(encodingNumber)).
                            toLowerCase());
                  } else {
                    return HyperscanHelpers.GetFormattedStringForLbaOffset(matchLba, lbaOffset) +
                            HyperscanHelpers.GetFormattedStringForEncoding(matchCurrentWidth.Get(),
                            Helper.GetCharsetName(HelperCharset.FromIndex(encodingNumber)).toLowerCase());
                  }
                }
              }

              // NumberResult holds the callback count, BlocksResult the offsets and StringsResult
              // the decoded words.
              public Result GetSuccessResult() {
                Block[] arrBlock = new Block[matchOffsets.size()];
                return new Result(true)
                        .SetNumberResult(resultsCount.Get())
                        .SetBlocksResultDeepCopy(matchOffsets.toArray(arrBlock))
                        .SetStringsResultDeepCopy(matchStrings);              
              }

              // The slot stores the pattern number plus one, as 0 marks an empty slot; stored
              // values above 32767 wrap negative as shorts.
              public short SerializeMatch(short currentSerializedValue,
                      int patternNumber, int relativeFrom, int length) {
                return (short)(patternNumber + 1);
              }

              public int DeserializePatternNumber(short serialized,
                      int relativeFrom, long currentBlockStartByte) {
                // The 0xFFFF mask recovers stored values up to 65535: pattern 39999, stored as
                // 40000 = -25536, comes back as 39999.
                return (serialized & 0xFFFF) - 1;
              }

              public long DeserializeStartOffset(short serialized,
                      int patternNumber, int relativeFrom,
                      long currentBlockStartByte) {
                return currentBlockStartByte + relativeFrom;
              }

              public long DeserializeEndOffset(short serialized,
                      int patternNumber, long startOffset, int relativeFrom,
                      long currentBlockStartByte) {
                // The end is the start plus the pattern's encoded byte length: a 10-byte pattern
                // starting at byte 2048 ends at 2058.
                return startOffset + patternInfos.get(patternNumber).ByteLength();
              }
            }, startLba, endLba);
  }
  
  
  /**
   * Handles a match
   * @return true if no errors occurred
   */
  @TimeEstimation( Value = 5400000 )
  private boolean HandleMatch(ReadWriteable disk, HyperscanRegex re, int callbackNum,  long startOffset, long endOffset,
          HyperscanSearchOnMatchCallback callback) {
    // Byte offsets become LBAs at 512 bytes per sector, and the end offset is exclusive: offsets
    // 1000 and 1010 both fall in LBA 1, so one sector is read.
    long firstMatchLba = startOffset / 512;
    long lastMatchLba = (endOffset - 1) / 512;
    long matchLbCount = lastMatchLba - firstMatchLba + 1;

    CopyBuffer matchBuffer = null;
    String logString = null;
    // Spans of more than 4096 LBAs are never read; they are reported at the end offset without
    // data.
    boolean isEndOffsetOrMaxBlockSize = matchLbCount > 4096;
    // Reads only when the regex tracks the start of match for this pattern and the callback wants
    // the bytes.
    boolean shouldRead = re.UsesSOM(callbackNum) && callback.NeedMatchData() && !isEndOffsetOrMaxBlockSize;

    if(isEndOffsetOrMaxBlockSize) {
      AutoLogWithKey("Find_LengthExceedsMaximum");
    }

    try {
      if (shouldRead) {
        matchBuffer = disk.Read(new Block(firstMatchLba, matchLbCount), IOMode.DMA, 20000, false,
                false);
      }
      // An aborted read ends handling; other read failures end it only under auto-exit, otherwise
      // the match is logged without data.
      if(shouldRead && (matchBuffer == null || matchBuffer.DiskResult( ) != DiskResult.Ok)) {
        if( matchBuffer != null && matchBuffer.DiskResult( ) == DiskResult.Aborted) {
          return false;
        }
        AtolaLogger.Write(String.format("Error reading match. CallbackNum: %d, StartOffset: %d, EndOffset: %d",
          callbackNum, startOffset, endOffset));
        if(__AutoExitOnError) {
          return false;
        }
      }

      if(matchBuffer != null && matchBuffer.DiskResult( ) == DiskResult.Ok) {
        // With offsets 1000 and 1010, the match begins 488 bytes into the buffer and is 10 bytes
        // long.
        int matchBufferOffset = (int) (startOffset % 512);
        int matchBufferLength = (int) (endOffset - startOffset);
        matchBuffer.Buffer().position(matchBufferOffset).limit(matchBufferOffset + matchBufferLength);
        ByteBuffer bb = matchBuffer.Buffer().slice();
        logString = callback.GetLogString(re, callbackNum, firstMatchLba, matchBufferOffset, isEndOffsetOrMaxBlockSize, bb);
        matchBuffer.Buffer().clear();
      } else if(isEndOffsetOrMaxBlockSize) {
        // Position within the last LBA of the end offset: 5000 gives LBA 9, offset 392.
        int lbaOffset = (int) (endOffset % 512);
        logString = callback.GetLogString(re, callbackNum, lastMatchLba, lbaOffset, isEndOffsetOrMaxBlockSize, null);
      } else {
        int lbaOffset = (int) (startOffset % 512);
        logString = callback.GetLogString(re, callbackNum, firstMatchLba, lbaOffset, isEndOffsetOrMaxBlockSize, null);
      }
    } catch (Throwable ex) {
      // Any throwable, including one from GetLogString, is logged and reported as a failed match.
      AtolaLogger.Write(ex);
      return false;
    } finally {
      if (matchBuffer != null) {
        CopyBufferManager.Instance().Free(matchBuffer);
      }
      
      if (logString != null) { // null when there is nothing to log
        AutoLog(logString);
      }
    }
    
    return true;
  }

  private Pair<Boolean, Boolean> HandleMatches(FindMatchesArray matches, ReadWriteable disk, Block matchesBlock, HyperscanRegex re,
          boolean headersAlreadyPrinted, HyperscanSearchOnMatchCallback onMatchCallback) {
    // Returns a pair: whether the search may continue, and whether headers have been printed.
    if (matchesBlock == null) {
      return new Pair<Boolean, Boolean> (false, headersAlreadyPrinted);
    } else if (matchesBlock.Count() == 0) {
      // nothing has been fed yet
      return new Pair<Boolean, Boolean>(true, headersAlreadyPrinted);
    }

    // Each non-zero short is one match slot; index i maps to byte offset i − 65536 from the
    // block's first byte, so indexes below 65536 point before the block. For a block at LBA 8
    // (byte 4096), slot 65636 gives offset 100 and absolute byte 4196.
    if (matches.AtLeastOneMatch()) {
      short[] array = matches.Array();
      for (int i = 0; i < array.length; i++) {
        if(__ScriptWorker.IsStopped( )) {
          return new Pair<Boolean, Boolean> (false, headersAlreadyPrinted);
        }

        if(array[i] != 0) {
          // Memory is checked before every match; low memory ends the search.
          if (HyperscanHelpers.NotEnoughMemory(__Log)) {
            return new Pair<Boolean, Boolean> (false, headersAlreadyPrinted);
          }
        
          // Headers are printed lazily, so a search without matches prints none.
          if (!headersAlreadyPrinted) {
            PrintMatchesHeaders(onMatchCallback);
            headersAlreadyPrinted = true;
          }

          long matchesBlockStartByte = matchesBlock.LBA() * 512;
          int patternNum = onMatchCallback.DeserializePatternNumber(array[i], i - HyperscanRegex.MAX_MATCH_LENGTH, matchesBlockStartByte);
          long startOffset = onMatchCallback.DeserializeStartOffset(array[i], patternNum, i - HyperscanRegex.MAX_MATCH_LENGTH, matchesBlockStartByte);
          // array[i] is passed as the relativeFrom argument; the three callbacks here do not use
          // that argument.
          long endOffset = onMatchCallback.DeserializeEndOffset(array[i], patternNum, startOffset, array[i], matchesBlockStartByte);
          boolean handleResult = HandleMatch(disk, re, patternNum, startOffset, endOffset, onMatchCallback);
          if (!handleResult && __AutoExitOnError) {
            return new Pair<Boolean, Boolean> (false, headersAlreadyPrinted);
          }
        }
      }
      // Cleared after handling so the slots can collect matches from the next feed.
      matches.Reset();
    }

    return new Pair<Boolean, Boolean>(true, headersAlreadyPrinted);
  }

  /**
   * Pipeline: each pass reads the current block while the previous block's feed runs on a future,
   * waits for that feed, handles its matches, then starts feeding the current block. One extra
   * pass without a read handles the last block's matches.
   */
  private Result Find(final String commandName, final String[] patterns, final HyperscanExpressionExtensions[] extensions,
          final int[] flags, final HyperscanSearchOnMatchCallback onMatchCallback, long startLba, long endLba) {

    return Execute(new IMethodInvoker() {

      @Override
      public Object Run(Object... params) {
        ReadWriteable disk = ConvertDeviceToReadWriteable();
        // Besides the bounds, the device must be an ATADevice for DiskProcessStats, and patterns,
        // extensions and flags must have equal lengths with no null entries.
        if (!AreLbaParametersValid(startLba, endLba) || commandName == null || disk == null || !(disk instanceof ATADevice)
                || patterns == null || extensions == null || flags == null || onMatchCallback == null ||
                patterns.length <= 0 || patterns.length != extensions.length
                || patterns.length != flags.length || Helper.AnyNull(patterns) || Helper.AnyNull(extensions)) {
          AutoLog(commandName + ": Error");
          LASTRESULT = FinishScriptDueToParameterError();
          return LASTRESULT;
        }
        
        if (__Device.IsLocked()) {
          AutoLog(commandName + ": Error");
          LASTRESULT = new Result(false);
          return LASTRESULT;
        }

        final DiskProcessStats stats = new DiskProcessStats(commandName, startLba, endLba,
                (ATADevice) disk);
        stats.InitializeStartTime();
        AutoLogWithKey("Find_Started", commandName);
        
        // The caller's flags array is modified in place before compiling.
        for (int i = 0; i < flags.length; ++i) {
          flags[i] |= 0x100; // HS_FLAG_SOM_LEFTMOST
        }

        boolean headersPrinted = false;
        FindMatchesArray matches = new FindMatchesArray();
        // One callback per pattern, all writing into the shared matches array relative to
        // startLba.
        HyperscanCallback[] hsCallbacks = HyperscanHelpers.CreateHyperscanCallbacks(
                patterns.length, startLba, matches, onMatchCallback);

        try {
          try (HyperscanRegex re = HyperscanRegex.Create(patterns, hsCallbacks, extensions, flags)) {
            // Memory is checked after the regex is created and before compiling.
            if (HyperscanHelpers.NotEnoughMemory(__Log)) {
              LASTRESULT = new Result(DiskResult.Error);
              return LASTRESULT;
            }
            try {
              re.Compile();
            } catch (HyperscanException ex) {
              AtolaLogger.Write(ex);
              __Log.Add(HyperscanHelpers.FormatCompilerErrorMessage(re, ex));
              LASTRESULT = new Result(DiskResult.Error);
              return LASTRESULT;
            }

            // For 10000 sectors the blocks are 4096, 4096 and 1808, then a final pass with a
            // zero-count block that reads nothing and only handles the 1808-sector block's
            // matches.
            long toRead = endLba - startLba + 1;
            boolean lastIteration = false;
            // A completed future lets the first pass skip waiting, and the zero-count previous
            // block makes the first HandleMatches return without work.
            Future<Result> feedFuture = Futures.immediateFuture(Result.OK);
            Block previousBlock = new Block(0, 0);
            Block currentBlock = new Block(startLba, Math.min(toRead, 4096));

            while (true) {
              __Progressor.Update(stats.CalculatePercentsDone());
              // The processed count advances when a block is taken up, before its read succeeds or
              // fails.
              stats.IncreaseProcessedSectors(currentBlock);
              boolean proceedToFeed = false;
              CopyBuffer readBuffer = null;

              try {
                boolean readError = false;
                try {
                  if (!lastIteration) {
                    readBuffer = disk.Read(currentBlock, IOMode.DMA, 20000, false, false);
                    // An aborted read returns at once; other failures are logged and the block is
                    // not fed, unless auto-exit ends the search.
                    if (readBuffer.DiskResult() != DiskResult.Ok) {
                      readError = true;
                      if (readBuffer.DiskResult() == DiskResult.Aborted) {
                        LASTRESULT = new Result(DiskResult.Aborted);
                        return LASTRESULT;
                      }
                      stats.AddError(currentBlock);
                      AddReadErrorToLog(currentBlock);
                      if (__AutoExitOnError) {
                        LASTRESULT = new Result(DiskResult.Error);
                        return LASTRESULT;
                      }
                    }
                  }
                } finally {
                  // the previous block must be fed completely before its matches are handled
                  Result futureRes = null;
                  try {
                    // Waiting here guarantees the previous block's matches are all in the array
                    // before HandleMatches reads it.
                    futureRes = feedFuture.get();
                    if (!futureRes.OK()) {
                      throw new Exception();
                    }
                  } catch (Exception ex) {
                    AtolaLogger.Write(ex);
                    // A feed that threw has no result of its own.
                    LASTRESULT = futureRes == null ? new Result(DiskResult.Error) : futureRes;
                    return LASTRESULT;
                  }
                }

                Pair<Boolean, Boolean> p = HandleMatches(
                  matches,
                  disk,
                  previousBlock,
                  re,
                  headersPrinted,
                  onMatchCallback);

                boolean matchesHandledWithoutError = p.GetFirst();
                headersPrinted = p.GetSecond();
                // A handling failure ends with Result.Error; a script stop ends the loop with
                // Aborted after the matches found so far were logged.
                if (!matchesHandledWithoutError) {
                  LASTRESULT = Result.Error;
                  return LASTRESULT;
                } else if (__ScriptWorker.IsStopped()) {
                  LASTRESULT = new Result(DiskResult.Aborted);
                  break;
                }

                // Only a successfully read block is fed; otherwise the finally frees the buffer
                // here.
                proceedToFeed = !readError && !lastIteration;
              } catch (Throwable ex) {
                AtolaLogger.Write(ex);
                LASTRESULT = new Result(DiskResult.Aborted);
                return LASTRESULT;
              } finally {
                // a buffer passed to the feed is released by the feed
                if (!proceedToFeed && readBuffer != null) {
                  CopyBufferManager.Instance().Free(readBuffer);
                }
              }

              if (proceedToFeed) {
                // The last-block flag is true when this block uses up the rest of the range.
                feedFuture = HyperscanHelpers.CreateAndStartFeedFuture(
                        readBuffer,
                        currentBlock,
                        toRead - currentBlock.Count() <= 0,
                        __Log,
                        re
                );
              }

              // After the final block toRead is 0, so the next block has a count of 0 and only
              // triggers the handling pass.
              toRead -= currentBlock.CountAsInt();
              previousBlock = currentBlock;
              currentBlock = new Block(currentBlock.NextAfterLastLBA(), Math.min(toRead, 4096));
              if (!lastIteration) {
                // The first time toRead reaches 0 the loop runs once more for the handling pass;
                // on that pass lastIteration is already set, so the loop breaks.
                if (toRead <= 0) {
                  lastIteration = true;
                }
                if (toRead > 0 || lastIteration) {
                  continue;
                }
              }
              break;
            }
          }
        } finally {
          // Runs on every exit, early returns included: the headers are closed, the stats and
          // match total are logged, and the LASTRESULT field takes the callback's result, while an
          // early return still returns the value it computed.
          if (headersPrinted) {
            AutoLog("");
          }
          
          AddStatsReport(__Log, stats);
          
          LASTRESULT = onMatchCallback.GetSuccessResult();
          AutoLogWithKey("Find_TotalMatches", LASTRESULT.Number());
        }

        // On the normal path the callback's result is both stored and returned.
        LASTRESULT = onMatchCallback.GetSuccessResult();
        return LASTRESULT;
      }
    }); 
  }
  
  
  /**
   * Reports errors if write protection is on
   * @return
   * true if write protection is on
   */
  private boolean WriteProtectionEnabled() {

    // Protection is reported when the channel is not marked as target and the GPIO reports a
    // write-protected source; the message goes straight to the log on every such call, even with
    // autolog off.
    if(!__Device.Channel().IsTarget( ) && GPIOMediator.Instance().IsWriteProtectedSource()) {
      __Log.Add(Strings.Get("WriteProtectionIsPoweredOn"));
      return true;
    }
    return false;
  }
  
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  
  
}
