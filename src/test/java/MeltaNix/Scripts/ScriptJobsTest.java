/*
 * Runs scripts end to end through UnitCore.Start against a 20000-sector image, checking both the
 * returned ScriptResult and the printed text. Drive recreates the image and a one-channel AHCI
 * ports file before each test. Put writes bytes at a byte offset into the image. An optional
 * "d.img.drive" file beside the image supplies the drive's identity strings or its unreadable
 * sectors. Run writes the script and captures the output, and Has asserts that each regular
 * expression matches somewhere in it.
 */
package MeltaNix.Scripts;

import static org.junit.jupiter.api.Assertions.*;

import MeltaNix.UnitCore;

import ScriptEngine.ScriptResult;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The script jobs, each run through the start (UnitCore.Start: ports setting, script file,
 * channel) on a stand-in AHCI drive of 20000 sectors.
 */
class ScriptJobsTest
{
	@TempDir
	Path __Dir;

	@BeforeEach
	void Drive() throws Exception
	{
		try (RandomAccessFile image = new RandomAccessFile(__Dir.resolve("d.img").toFile(), "rw"))
		{
			image.setLength(20000 * 512L);
		}
		Files.writeString(__Dir.resolve("ports"), "controller.0 = ahci\ncontroller.0.channel.0 = d.img\n");
	}

	void Put(long offset, byte[] bytes) throws Exception
	{
		try (RandomAccessFile image = new RandomAccessFile(__Dir.resolve("d.img").toFile(), "rw"))
		{
			image.seek(offset);
			image.write(bytes);
		}
	}

	/** Runs the script, checks its result and returns what it printed. */
	String Run(String script, ScriptResult expected) throws Exception
	{
		Files.writeString(__Dir.resolve("script"), script);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ScriptResult result = UnitCore.Start(new String[] { __Dir.resolve("ports").toString(), __Dir.resolve("script").toString(), "0" },
				new PrintStream(out, true, StandardCharsets.UTF_8));
		// Dropping carriage returns lets the patterns use "\n" whatever line ending the platform
		// prints.
		String text = out.toString(StandardCharsets.UTF_8).replace("\r", "");
		assertEquals(expected, result, text);
		// The output must end with the result line, so nothing may be printed after the script
		// stops.
		assertTrue(text.endsWith("Script result: " + expected + "\n"), text);
		return text;
	}

	static void Has(String text, String... regexes)
	{
		for (String regex : regexes)
			assertTrue(Pattern.compile(regex, Pattern.MULTILINE).matcher(text).find(), regex + " in\n" + text);
	}

	@Test
	void Basics() throws Exception
	{
		// Worked values: ToLong reads 1, 2 as 1 + 2 * 256 = 513, and ToShort from offset 1 reads
		// FF FF as 65,535. ToNumber("ff", true) is 255, and PercentLBA(50) is 10000 of the 20000
		// sectors. LastLBA runs with autolog off and so prints nothing, and nothing after Exit
		// runs.
		String out = Run("Print(\"contains \", Contains(\"abcabc\", \"ca\").Number());\n"
				+ "Print(\"length \", Length(\"abcd\").Number());\n"
				+ "Print(\"text \", ToString(new byte[] { 0x0A, (byte) 0xFF }));\n"
				+ "Print(\"number \", ToNumber(\"ff\", true).Number());\n"
				+ "Print(\"long \", ToLong(new byte[] { 1, 2, 0, 0, 0, 0, 0, 0 }).Number());\n"
				+ "Print(\"int \", ToInteger(new byte[] { 0, 0, 0, 1 }, 0, true).Number());\n"
				+ "Print(\"short \", ToShort(new byte[] { 9, (byte) 0xFF, (byte) 0xFF }, 1).Number());\n"
				+ "Print(\"percent \", PercentLBA(50).Number());\n"
				+ "Print(\"random \", RandomNumber(5).Number() <= 5);\n"
				+ "SwitchAutolog(false);\nlong ones = 0;\nfor (int i = 0; i < 64; i++) ones += RandomNumber(1).Number();\n"
				+ "SwitchAutolog(true);\nPrint(\"ones \", ones > 0 && ones < 64);\n"
				+ "Sleep(200);\nTimeFromStart();\n"
				+ "SwitchAutolog(false);\nLastLBA();\nSwitchAutolog(true);\nSwitchAutoExitOnError(true);\n"
				+ "Exit(\"bye\");\nPrint(\"after exit\");\n", ScriptResult.OK);
		Has(out, "^contains 2$", "^length 4$", "^text OK\n0AFF$", "^number 255$", "^long 513$", "^int 1$", "^short 65,535$",
				"^PercentLBA: OK, 10000$", "^random true$", "^ones true$", "^Sleep: OK$", "^00:00:0\\d$", "^SwitchAutolog: OK$", "^bye$");
		assertFalse(out.contains("LastLBA") || out.contains("after exit"), out);

		// "0x1" is rejected with ParametersError and the script stops there, so "b" is never
		// printed.
		out = Run("Print(\"a\");\nToNumber(\"0x1\");\nPrint(\"b\");\n", ScriptResult.ParametersError);
		Has(out, "^a$", "^Invalid number: 0x1$", "^ToNumber: Error$");
		assertFalse(out.contains("\nb\n"), out);
		// The message names the command the script called.
		Has(Run("ReadSectors(5, 2);\n", ScriptResult.ParametersError), "^ReadSectors: start LBA 5 is larger than end LBA 2$");
	}

	@Test
	void ProgressAndCompileErrors() throws Exception
	{
		// Two Sleeps of 3000 ms estimated and a Print of 100: one Sleep done is 3000 of 6100.
		Has(Run("Sleep(100);\nPrint(CalculateScriptProgress());\nSleep(100);\n", ScriptResult.OK), "^49$");
		// The statement missing its semicolon is reported at the start of the next script line.
		Has(Run("Print(\"a\");\nint x = 5\nPrint(\"b\");\n", ScriptResult.Error), "^Script error: Line 3, Column 1: ");
	}

	@Test
	void DeviceInformation() throws Exception
	{
		Files.writeString(__Dir.resolve("d.img.drive"), "model=TEST MODEL\nserial=S123\nfirmware=FW9\n");
		String out = Run("Identify();\nDeviceModel();\nDeviceFirmware();\nDeviceSerial();\nDeviceSize();\nLastLBA();\n", ScriptResult.OK);
		// DeviceSize is in bytes, 20000 * 512 = 10,240,000, and LastLBA is the last of the 20000
		// sectors.
		Has(out, "^Identify: OK, 512 bytes$", "^DeviceModel: OK\nTEST MODEL$", "^DeviceFirmware: OK\nFW9$",
				"^DeviceSerial: OK\nS123$", "^DeviceSize: OK, 10240000$", "^LastLBA: OK, 19999$");
	}

	@Test
	void SectorsEraseCompareScanHashEntropy() throws Exception
	{
		Files.writeString(__Dir.resolve("d.img.drive"), "unreadable=7,300-310,15000\n");
		byte[] ee = new byte[1024];
		Arrays.fill(ee, (byte) 0xEE);
		// Sectors 20 and 21 are filled with 0xEE, so the check can see sector 21 untouched after
		// the 2-byte write to sector 20.
		Put(20 * 512, ee);
		// The rest of a sector after short data is zeros, whatever the pool buffer held before.
		String out = Run("ReadSectors(20, 21);\nWriteSectors(20, new byte[] { 'A', 'B' });\n"
				+ "byte[] back = ReadSectors(20, 21).Bytes();\n"
				+ "Print(\"read \", back[1] == 'B' && back[2] == 0 && back[511] == 0 && back[512] == (byte) 0xEE);\n"
				+ "Print(\"large \", WriteSectors(0, new byte[4097 * 512]).OK());\n"
				+ "Erase(\"AB CD\", 1000, 9999);\n"
				+ "Compare(\"ABCD\", 999, 10000);\n"
				+ "Scan(\"linear\", 0, 1000);\nScan(\"backward\", 0, 1000);\nScan(\"fast\", 0, 1000);\n"
				+ "Hash(\"md5 sha256\", 1000, 1999);\n"
				+ "Entropy(1000, 1999);\nEntropy(12000, 16199);\nEntropyBytes(new byte[] { 1, 2, 3, 4 });\n", ScriptResult.OK);
		// Entropy counts only the chunks read: the zeroed 16096-16199 after the failed one.
		Has(out, "^WriteSectors: OK$", "^read true$", "^large false$", "^Entropy: OK, 0$", "^Erasing completed$", "^Different sector: 999$", "^Different sector: 10,000$",
				"^2 different sectors$", "^Entropy: OK, 12$", "^EntropyBytes: OK, 25$");
		// Each scan reports the unreadable sectors.
		String[] scans = out.split("Scanning started");
		// Splitting on the start line gives the text before the first scan plus one part per scan.
		assertEquals(4, scans.length, out);
		for (int i = 1; i < 4; i++)
			Has(scans[i], "^Error reading sectors? \\d+", "^Scanning completed$");
		// Rebuilds the erase pattern over sectors 1000 to 1999, the range hashed by the script.
		byte[] erased = new byte[1000 * 512];
		for (int i = 0; i < erased.length; i += 2)
		{
			erased[i] = (byte) 0xAB;
			erased[i + 1] = (byte) 0xCD;
		}
		Has(out, "^MD5 " + Hex(MessageDigest.getInstance("MD5").digest(erased)) + "$",
				"^SHA256 " + Hex(MessageDigest.getInstance("SHA-256").digest(erased)) + "$");
	}

	/**
	 * Two lowercase hex digits per byte, the case the Hash output is matched in.
	 */
	static String Hex(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	@Test
	void FindMatches() throws Exception
	{
		// "hello world" runs over the end of the first 4096-sector read block.
		Put(4096 * 512 - 5, "hello world".getBytes(StandardCharsets.US_ASCII));
		// An offset maps to a sector and a byte within it: 8000 * 512 + 100 is byte 100 of sector
		// 8000, and 4096 * 512 - 5 above is byte 507 of sector 4095.
		Put(8000 * 512 + 100, new byte[] { (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF });
		// A byte other than 0 before the UTF-16LE word, so its bytes hold no UTF-16BE "alpha" too.
		Put(100 * 512 + 9, new byte[] { 'Z' });
		Put(100 * 512 + 10, "alpha".getBytes(StandardCharsets.UTF_16LE));
		// A match that ends on the disk's last byte, and the UTF-8 form of the first word.
		Put(20000 * 512 - 9, "two words".getBytes(StandardCharsets.US_ASCII));
		Put(12000 * 512, "Grüße".getBytes(StandardCharsets.UTF_8));
		String out = Run("Find(\"hello world\");\nFindHEX(\"DE AD BE EF\");\nFindWords(\"Grüße alpha 'two words'\");\n", ScriptResult.OK);
		Has(out, "^4,095 +507 +hello world  \\(68 65 6C 6C 6F 20 77 6F 72 6C 64\\)$", "^8,000 +100 *$",
				"^100 +10 +alpha +utf-16le$", "^19,999 +503 +two words +us-ascii$", "^12,000 +0 +Grüße +utf-8$");
		// Find and FindHEX each report one match, and FindWords reports three.
		assertEquals(2, out.split("Total matches: 1\n", -1).length - 1, out);
		assertEquals(1, out.split("Total matches: 3\n", -1).length - 1, out);
	}

	@Test
	void SmartMaxAddressDcoPower() throws Exception
	{
		// Bytes 6 and 7 of the DCO data take 15999 low byte first. RestoreDCO brings back 19,999.
		// SetMaxAddress(18999) lowers LastLBA while the native maximum stays 19999.
		String out = Run("SmartTable();\n"
				+ "Print(\"smart \" + SmartAttributeValue(9).Number() + \" \" + SmartAttributeWorst(194).Number() + \" \"\n"
				+ "  + SmartAttributeRaw(9).Number() + \" \" + SmartAttributeThreshold(5).Number());\n"
				+ "byte[] dco = ReadDCO().Bytes();\n"
				+ "dco[6] = (byte) (15999 & 0xFF); dco[7] = (byte) (15999 >> 8);\n"
				+ "WriteDCO(dco);\n"
				+ "Print(\"dco \", ReadMaxAddressDCO().Number());\n"
				+ "RestoreDCO();\n"
				+ "Print(\"restored \", ReadMaxAddressDCO().Number());\n"
				+ "SetMaxAddress(18999);\n"
				+ "Print(\"last \" + LastLBA().Number() + \" native \" + ReadNativeMaxAddress().Number());\n"
				+ "PowerOff();\nPowerOn();\nPowerCycle();\nReset();\n", ScriptResult.OK);
		Has(out, "^SmartTable: OK, 512 bytes$", "^smart 99 55 1200 36$", "^WriteDCO: OK$", "^dco 15,999$", "^RestoreDCO: OK$",
				"^restored 19,999$", "^SetMaxAddress: OK$", "^last 18999 native 19999$", "^PowerOff: OK$", "^PowerOn: OK$",
				"^PowerCycle: OK$", "^Reset: OK$");
		assertFalse(out.contains("Device is not attached"), out);
	}

	@Test
	void AtaAndTimedTests() throws Exception
	{
		// 0xEC is ATA IDENTIFY DEVICE, whose 512-byte reply length is printed. 0x1000030 is
		// 16777264, with bit 24 set, far beyond LBA 19999, so the EXT write must fail.
		String out = Run("Ata(0xE5, 0, 0, 0);\n"
				+ "Result id = AtaIn(0xEC, 0, 0, 1, 512);\n"
				+ "Print(\"words \", id.Bytes().length);\n"
				+ "AtaOut(0x30, 0, 30, 1, new byte[512]);\n"
				// WRITE SECTORS EXT past the disk's end: LBA bits 24 and up are not lost.
				+ "Print(\"ext \", AtaOut(0x34, 0, 0x1000030, 1, new byte[512]).OK());\n"
				+ "SeekTest(\"random\", 1, 0, 999);\n"
				+ "TransferReadRateTest(1);\nTransferWriteRateTest(1);\n"
				+ "WriteTest(\"backward\", 1, 0, 99);\n", ScriptResult.OK);
		Has(out, "^Ata: OK$", "^AtaIn: Ok$", "^words 512$", "^AtaOut: OK$", "^ext false$", "^Seek test finished$", "^SeekTest: OK, \\d+$",
				"^Transfer rate test finished$", "^TransferReadRateTest: \nOK, \\d+$", "^Write transfer rate test finished$",
				"^Write test finished$", "^WriteTest: OK");
	}

	@Test
	void WriteProtection() throws Exception
	{
		// The source's switch is on: only a target channel is written.
		Files.writeString(__Dir.resolve("ports"), "writeprotect = true\ncontroller.0 = ahci\ncontroller.0.channel.0 = d.img\n");
		String script = "WriteSectors(20, new byte[] { 1 });\nErase(\"AB\", 0, 99);\n";
		Has(Run(script, ScriptResult.OK), "^Write protection is on: nothing is written to the source disk$", "^WriteSectors: Error$",
				"^Erase: Error$");
		// Marking channel 0 as a target lets the same script write.
		Files.writeString(__Dir.resolve("ports"), "controller.0.channel.0.target = true\n", StandardOpenOption.APPEND);
		Has(Run(script, ScriptResult.OK), "^WriteSectors: OK$", "^Erasing completed$");
	}
}
