/*
 * Reads version 1.2 reports: it rejects any other version, reads the fields in file order, then
 * loads the raw bytes and verifies the stored checksum against a SHA-256 hash of the text before
 * the delimiter. getStatus turns the checksum result and the two sanity flags into one status
 * string.
 */
package EvdeMex.report;

import EvdeMex.util.ReportUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

public class ValidationReportV12 extends ValidationReport
{
	private String validationVersion;
	private String program;
	private String user;
	
	private long workingMemory;
	private double totalTime;
		
	private String checksum;
	
	public ValidationReportV12(String path) throws IOException, ParseException
	{
		super(path);
	}
	
	@Override
	protected void parse() throws IOException, ParseException
	{
		// The version must be read first, since readValue consumes every line it passes.
		validationVersion = readValue("Validation Version:");
		
		if (!validationVersion.equals("1.2"))
			throw new IllegalArgumentException();
		
		System.out.println("Parsing: " + path);
		
		// Failures are printed and rethrown unchanged; Java's precise rethrow lets this compile
		// because only IOException, ParseException or unchecked exceptions can reach the catch.
		try
		{
			program        = readValue("Program:");
			user           = readValue("User:");
			
			processorName        = readValue("Processor(s):");
			logicalCores         = readLong("Logical Cores:");
			// This version stores physical memory as totalMemory and never sets the operating
			// system, sockets, board fields or modules, so those keep their default values.
			totalMemory          = readLong("Physical Memory:");
			baseFrequency        = readLong("Frequency:");
			programVersion       = readValue("Program Version:");
			
			// Computation Parameters
			constant           = readValue("Constant:");
			algorithm          = readValue("Algorithm:");
			decimalDigits      = readLong("Decimal Digits:");
			hexDigits          = readLong("Hexadecimal Digits:");
			threadingMode      = readValue("Threading Mode:");
			computationMode    = readValue("Computation Mode:");
			workingMemory      = readLong("Working Memory:");
			
			// Timing
			startDate            = readValue("Start Date:");
			endDate              = readValue("End Date:");
			computationTime      = readDouble("Computation Time:");
			totalTime            = readDouble("Total Time:");
			cpuUtilization       = readDouble("CPU Utilization:");
			multiCoreEfficiency  = readDouble("Multi-core Efficiency:");
			
			// Sanity Checks
			timerCheckPassed = !readValue("Timer Sanity Check:").equals("Failed");
			// Any value other than exactly "Failed" counts as passed, for both checks.
			frequencyCheckPassed = !readValue("Frequency Sanity Check:").equals("Failed");
			System.out.println("timerCheck     = " + timerCheckPassed);
			System.out.println("frequencyCheck = " + frequencyCheckPassed);
			
			// Checksum
			checksum = readValue("Checksum:");
			// verifyChecksum parses 16 hex digits at offsets 0 and 16, and values shorter than 64
			// characters are rejected before that.
			if (checksum.length() < 64)
				throw new ParseException("Invalid Validation File", 0);
			
			programVersionNumber = firstWord(programVersion);
			// The raw bytes are read again separately, mark included, for getChecksumBytes.
			contents = Files.readAllBytes(Paths.get(path));
			checksumValid = verifyChecksum();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	@Override
	public String getStatus()
	{
		if (!checksumValid)
			return "Checksum Mismatch";
		
		// A checksum mismatch takes precedence, and either failed flag gives the same message.
		if (!timerCheckPassed ||
			!frequencyCheckPassed)
			return "Failed timer sanity check.";

		return "ok";
	}
	
	/**
	 * checksum1 XORs two 64-bit words taken from digest bytes 0–7 and 24–31 of the SHA-256 hash
	 * over the UTF-16LE prefix. From the stored text, the top 4 bits of ~checksum2 become msk and
	 * its low 60 bits become the exponent. 37 to that power mod 2^61−1 is multiplied by verify0,
	 * read as unsigned, and reduced. msk is then ORed in, and the upper 32 bits must equal those
	 * of checksum1.
	 */
	private boolean verifyChecksum() throws ParseException
	{
		byte[] bytes = getChecksumBytes("UTF-16LE");
		long checksum1 = 0;
		
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] source = digest.digest(bytes);
			
			checksum1 ^= readBigEndianLong(source, 0);
			checksum1 ^= readBigEndianLong(source, 24);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			return false;
		}
		
		long checksum2 = ReportUtil.parseHex64(this.checksum, 0);
		long verify0   = ReportUtil.parseHex64(this.checksum, 16);
		
		long rand		 = ~checksum2;
		long msk		 = rand & 0xF000000000000000L;
		long exp		 = rand & 0x0FFFFFFFFFFFFFFFL;
		long mod		 = 0x1FFFFFFFFFFFFFFFL;
		long base		 = 37;
		
		BigInteger m = BigInteger.valueOf(mod);
		BigInteger e = BigInteger.valueOf(exp);
		BigInteger b = BigInteger.valueOf(base);
		
		BigInteger verify1 = b.modPow(e, m);
		BigInteger verify2 = BigInteger.valueOf(verify0);
		
		// Subtracting Long.MIN_VALUE twice adds 2^64, giving the unsigned value; for example, -1
		// becomes 2^64−1.
		if (verify0 < 0)
		{
			verify2 = verify2.subtract(BigInteger.valueOf(Long.MIN_VALUE));
			verify2 = verify2.subtract(BigInteger.valueOf(Long.MIN_VALUE));
		}
		
		long verify3 = verify2.multiply(verify1).mod(m).longValue();
		// The reduced product is below 2^61, so it fits in a long; the OR places msk in the four
		// bits above it. The later mask ~0xFFFFFFFFL keeps only bits 32–63.
		verify3 = verify3 | msk;
		
		// Only the upper 32 bits have to match
		if (((verify3 ^ checksum1) & ~0xFFFFFFFFL) == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Each 4-byte half is read most significant byte first, but bytes 4–7 form the high 32 bits
	 * and bytes 0–3 the low 32; bytes 00 00 00 01 00 00 00 02 give 0x0000000200000001.
	 */
	private static long readBigEndianLong(byte[] bytes, int offset)
	{
		return  (bytes[offset + 3] & 0xFFL)
			|  ((bytes[offset + 2] & 0xFFL) << 8)
			|  ((bytes[offset + 1] & 0xFFL) << 16)
			|  ((bytes[offset + 0] & 0xFFL) << 24)
			|  ((bytes[offset + 7] & 0xFFL) << 32)
			|  ((bytes[offset + 6] & 0xFFL) << 40)
			|  ((bytes[offset + 5] & 0xFFL) << 48)
			|   (bytes[offset + 4] & 0xFFL) << 56
			;
	}
}
