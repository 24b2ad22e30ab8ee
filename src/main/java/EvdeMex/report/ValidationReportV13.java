/*
 * Reads version 1.3 reports, which add the operating system, processor, motherboard and memory
 * sections, a module list, a spot check, a debugger flag and two long checksums. Section headers
 * are read only to move the reader past them, so that common keys such as "Name:" or "Version:"
 * match lines inside the right section. After parsing, the version text is built from the program
 * and tuning lines. checksumValid compares a keyed SHA-512 digest with Checksum1, and getStatus
 * and getGoodThrough use the spot-check result.
 */
package EvdeMex.report;

import EvdeMex.util.ReportUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;

import javax.xml.bind.DatatypeConverter;

public class ValidationReportV13 extends ValidationReport
{
	/**
	 * One memory module taken from a "DIMM:" line; as an inner class, each instance is tied to a
	 * ValidationReportV13.
	 */
	class Dimm
	{
		String size;
		String type;
		String slot;
	}
	
	private String validationVersion;
	private String program;
	private String tuning;
	private String user;
	
	private long physicalCores;
	private long numaNodes;
	
	private long workingMemory;
	private long reportedMemory;
	private double totalTime;
	
	private long spotCheck;
	
	private String primaryChecksum;
	private String secondaryChecksum;
	
	public ValidationReportV13(String path) throws IOException, ParseException
	{
		super(path);
	}
	
	@Override
	protected void parse() throws IOException, ParseException
	{
		validationVersion = readValue("Validation Version:");
		
		if (!validationVersion.equals("1.3"))
			throw new IllegalArgumentException();
		
		System.out.println("Parsing: " + path);
		
		program        = readValue("Program:");
		tuning         = readValue("Tuning:");
		user           = readValue("User:");
		
		operatingSystem = readValue("Operating System:");
		
		// Processor
		readValue("Processor(s):");
		// The discarded "Processor(s):" read before this positions the reader so that "Name:"
		// matches inside the processor section.
		processorName        = readValue("Name:");
		logicalCores         = readLong("Logical Cores:");
		physicalCores        = readLong("Physical Cores:");
		sockets              = readLong("Sockets:");
		numaNodes            = readLong("NUMA Nodes:");
		baseFrequency        = readLong("Base Frequency:");
		
		// Motherboard
		readValue("Motherboard:");
		manufacturer = readValue("Manufacturer:");
		model        = readValue("Model:");
		boardVersion = readValue("Version:");
		serialNumber = readValue("Serial Number:");
		
		// Memory
		readLong("Memory:");
		// The discarded "Memory:" read positions the reader at the memory section.
		long usableMemory = readLong("Usable Memory:");		
		totalMemory = readLong("Total Memory:");
		// A zero or unparseable total falls back to the usable memory figure.
		if (totalMemory == 0)
			totalMemory = usableMemory;
		
		// Must run right after "Total Memory:", because readDimms reads the lines that follow it
		// directly.
		dimms = readDimms();
		
		// Computation Parameters
		constant           = readValue("Constant:");
		algorithm          = readValue("Algorithm:");
		decimalDigits      = readLong("Decimal Digits:");
		hexDigits          = readLong("Hexadecimal Digits:");
		computationMode    = readValue("Computation Mode:");
		threadingMode      = readValue("Threading Mode:");
		workingMemory      = readLong("Working Memory:");
		// This is a second "Total Memory:" line, found after Working Memory in the computation
		// section.
		reportedMemory     = readLong("Total Memory:");
		
		// Timing
		startDate            = readValue("Start Date:");
		endDate              = readValue("End Date:");
		computationTime      = readDouble("Computation Time:");
		totalTime            = readDouble("Total Time:");
		cpuUtilization       = readDouble("CPU Utilization:");
		multiCoreEfficiency  = readDouble("Multi-core Efficiency:");
		
		// Spot Check
		spotCheck            = readSpotCheck("Spot Check:");
		timerCheckPassed = !readValue("Timer Sanity Check:").equals("Failed");
		frequencyCheckPassed = !readValue("Frequency Sanity Check:").equals("Failed");
		// The debugger flag is true only for the exact value "Yes".
		debuggerPresent = readValue("Is Debugger Present:").equals("Yes");
		
		// Checksum
		primaryChecksum = readValue("Checksum0:");
		// Both checksums must have at least 128 characters, the length of a SHA-512 hex digest;
		// only Checksum1 takes part in verifyChecksum.
		if (primaryChecksum.length() < 128)
			throw new ParseException("Invalid Validation File", 0);
		
		secondaryChecksum = readValue("Checksum1:");
		if (secondaryChecksum.length() < 128)
			throw new ParseException("Invalid Validation File", 0);
		
		// Only the length of the literal prefix is used, and its text is never compared. The
		// tuning is appended in parentheses, so a program value of the prefix plus "1.0 b" with
		// tuning "t" gives "1.0 b (t)" and version number "1.0". A shorter program value throws
		// StringIndexOutOfBoundsException.
		this.programVersion = program.substring("y-cruncher v".length()) + " (" + tuning + ")";
		this.programVersionNumber = firstWord(programVersion);
		contents = Files.readAllBytes(Paths.get(path));
		checksumValid = verifyChecksum();
	}
	
	/**
	 * Reads consecutive "DIMM:" lines and stops at end of input or at the first other line, which
	 * is consumed and lost. Each value is split on " - " into slot, size and type; "DIMM:  S - Z -
	 * T" gives slot S, size Z and type T. Fewer than three parts throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Dimm[] readDimms() throws IOException
	{
		final String DIMM = "DIMM:";
		
		ArrayList<Dimm> dimms = new ArrayList<Dimm>();
		
		while (true)
		{
			// Dimm
			String line = reader.readLine();
			if (line == null)
				break;
			int index = line.indexOf(DIMM);
			if (index == -1)
				break;
			index += DIMM.length();
			while (index < line.length() && line.charAt(index) == ' ')
				++index;
			
			String[] parts = line.substring(index).split(" - ");
			Dimm dimm = new Dimm();
			dimm.slot = parts[0];
			dimm.size = parts[1];
			dimm.type = parts[2];
			
			dimms.add(dimm);
		}
		
		return dimms.toArray(new Dimm[dimms.size()]);
	}
	
	/**
	 * Checks run in this order: checksum, sanity flags, no spot check (0), mismatch (negative,
	 * shown as a positive position), then partial coverage. With 1,000,000 digits and spotCheck
	 * 500,000 the status is "Spot check good through: 500,000"; debuggerPresent is not considered.
	 */
	@Override
	public String getStatus()
	{
		if (!checksumValid)
			return "Checksum Mismatch";
		
		if (!timerCheckPassed ||
			!frequencyCheckPassed)
			return "Failed sanity check.";

		if (spotCheck == 0)
			return "No spot check available.";
		
		if (spotCheck < 0)
		{
			return "Spot check failed at: " + ReportUtil.formatGrouped(-spotCheck);
		}
		
		if (spotCheck < decimalDigits)
			return "Spot check good through: " + ReportUtil.formatGrouped(spotCheck);
		
		return "ok";
	}
	
	/**
	 * May be negative or zero, following readSpotCheck's encoding.
	 */
	@Override
	public long getGoodThrough()
	{
		return spotCheck;
	}
	
	/**
	 * The digest covers the 8 bytes of HMAC_KEY in little-endian order, followed by the UTF-8
	 * prefix. The upper-case hex is lowercased and must equal Checksum1 exactly, with no extra
	 * characters.
	 */
	private boolean verifyChecksum() throws ParseException
	{
		byte[] bytes = getChecksumBytes("UTF-8");
		
		final long HMAC_KEY = 5009795627304820503L;
		
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putLong(Long.reverseBytes(HMAC_KEY));
		String sum = null;
		
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-512");
			digest.update(buffer.array());
			sum = DatatypeConverter.printHexBinary(digest.digest(bytes));
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			return false;
		}
		
		return sum.toLowerCase().equals(this.secondaryChecksum);
	}
}
