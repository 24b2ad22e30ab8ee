/*
 * Parses a text validation report from disk into fields describing the machine, the computation,
 * its timing and its sanity checks, and leaves subclasses to fill them and judge the result. The
 * constructor detects the encoding from the byte-order mark, wraps the stream in a reader and runs
 * the subclass parse() before closing the stream, so all reading happens during construction.
 * Subclasses read keys through readValue and its typed helpers, which only move forward through
 * the lines. They then set contents to the raw file bytes, and getChecksumBytes cuts the
 * checksummed prefix out of those bytes.
 */
package EvdeMex.report;

import EvdeMex.SubmissionCategories;
import EvdeMex.util.DecimalValue;
import EvdeMex.util.ReportUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;

public abstract class ValidationReport
{
	protected final String path;
	protected String encoding;
	protected byte[] contents;
	protected BufferedReader reader;
	protected boolean checksumValid;
	
	protected String processorName;
	protected String operatingSystem;
	protected String programVersionNumber;
	protected String programVersion;
	
	protected long logicalCores;
	protected long sockets;
	protected long baseFrequency;
	
	protected String manufacturer;
	protected String model;
	protected long totalMemory;
	protected String boardVersion;
	protected String serialNumber;
	
	protected ValidationReportV13.Dimm[] dimms;
	
	protected String constant;
	protected String algorithm;
	protected long decimalDigits;
	protected long hexDigits;
	protected String computationMode;
	protected String threadingMode;
	protected String startDate;
	protected String endDate;
	protected double computationTime;
	protected double cpuUtilization;
	protected double multiCoreEfficiency;
	
	protected boolean timerCheckPassed;
	protected boolean frequencyCheckPassed;
	protected boolean debuggerPresent;
	
	/**
	 * Subclass fields assigned in parse() must have no initializers, because initializers run
	 * after this super constructor returns and would overwrite what parse() stored.
	 */
	protected ValidationReport(String path) throws IOException, ParseException
	{
		this.path = path;
		InputStreamReader input = null;
		try
		{
			input = openReader();
			reader = new BufferedReader(input);
			parse();
		}
		finally
		{
			// The reader is unusable once construction ends, since the underlying stream is closed
			// here even when parsing succeeds.
			if (input != null)
				input.close();
		}
	}
	protected abstract void parse() throws IOException, ParseException;
	
	public String getPath()
	{
		return path;
	}
	
	public byte[] getContents()
	{
		return contents;
	}
	
	public boolean isChecksumValid()
	{
		return checksumValid;
	}
	
	/**
	 * Returns "-" when SubmissionCategories finds no category for this constant and digit count.
	 */
	public String getCategory()
	{
		String ret = SubmissionCategories.getCategory(this.constant, this.decimalDigits);
		if (ret == null)
			return "-";
		return ret;
	}
	
	public String getProgramVersionNumber()
	{
		return programVersionNumber;
	}
	public String getProgramVersion()
	{
		return programVersion;
	}
	
	public String getOperatingSystem()
	{
		return operatingSystem;
	}
	
	public String getProcessorName()
	{
		return processorName;
	}
	
	public long getSockets()
	{
		return sockets;
	}
	
	public long getBaseFrequency()
	{
		return baseFrequency;
	}
	
	public String getManufacturer()
	{
		return manufacturer;
	}
	
	public String getModel()
	{
		return model;
	}
	
	public long getTotalMemory()
	{
		return totalMemory;
	}
	/**
	 * Gives the size text of the first listed module, or null when no module list was parsed.
	 */
	public String getFirstDimm()
	{
		if (dimms == null || dimms.length == 0)
			return null;
		
		return dimms[0].size;
	}
	
	public String getConstant()
	{
		return constant;
	}
	public String getAlgorithm()
	{
		return algorithm;
	}
	
	/**
	 * Wrapping the count lets tables sort it numerically and print it with comma grouping.
	 */
	public DecimalValue getDecimalDigitsValue()
	{
		return new DecimalValue(decimalDigits);
	}
	public long getDecimalDigitCount()
	{
		return decimalDigits;
	}
	public long getHexDigitCount()
	{
		return hexDigits;
	}
	public String getComputationMode()
	{
		return computationMode;
	}
	public String getThreadingMode()
	{
		return threadingMode;
	}
	
	
	public double getComputationTime()
	{
		return computationTime;
	}
	public double getCpuUtilization()
	{
		return cpuUtilization;
	}
	public double getMultiCoreEfficiency()
	{
		return multiCoreEfficiency;
	}
	
	public String getStartDate()
	{
		return startDate;
	}
	public String getEndDate()
	{
		return endDate;
	}
	
	public boolean isTimerCheckPassed()
	{
		return this.timerCheckPassed;
	}
	public boolean isFrequencyCheckPassed()
	{
		return this.frequencyCheckPassed;
	}
	public boolean isDebuggerPresent()
	{
		return this.debuggerPresent;
	}
	
	public abstract String getStatus();
	/**
	 * By default a report counts as good through its full decimal digit count; subclasses with a
	 * spot check override this.
	 */
	public long getGoodThrough()
	{
		return decimalDigits;
	}
	
	/**
	 * The mark bytes are consumed, so the returned reader starts at the first text character; a
	 * file with none of the three marks is closed and rejected with IllegalArgumentException.
	 */
	protected InputStreamReader openReader() throws IOException
	{
		FileInputStream stream = new FileInputStream(path);
		
		byte[] BOM = new byte[2];
		stream.read(BOM);
		
		if (BOM[0] == (byte)0xFF && BOM[1] == (byte)0xFE)
		{
			encoding = "UTF-16LE";
			return new InputStreamReader(stream, encoding);
		}
		else
		if (BOM[0] == (byte)0xFE && BOM[1] == (byte)0xFF)
		{
			encoding = "UTF-16BE";
			return new InputStreamReader(stream, encoding);
		}
		else
		if (BOM[0] == (byte)0xEF && BOM[1] == (byte)0xBB && stream.read() == 0xBF)
		{
			// The third UTF-8 mark byte is read only when the first two matched, because the &&
			// short-circuits.
			encoding = "UTF-8";
			return new InputStreamReader(stream, encoding);
		}
		
		stream.close();
		throw new IllegalArgumentException();
	}
	/**
	 * Lines that lack the key are consumed and lost, so keys must be requested in file order, and
	 * a key that appears only earlier is never found. Running out of lines raises ParseException.
	 * The key may sit anywhere in a line, including inside a longer label. Example: "Decimal
	 * Digits:   1,000" yields "1,000".
	 */
	protected String readValue(String key) throws IOException, ParseException
	{
		String line;
		while (true)
		{
		    line = reader.readLine();
		    if (line == null)
		    	throw new ParseException("Invalid Validation File", 0);
		    
		    int  index = line.indexOf(key);
			if (index == -1)
		    	continue;
		    index += key.length();
		    while (index < line.length() && line.charAt(index) == ' ')
		    	++index;
		    
		    return line.substring(index);
		}
	}
	
	/**
	 * Commas are skipped and parsing stops at the first other non-digit, so "12,345 x" gives
	 * 12345; text starting with a non-digit gives 0.
	 */
	protected long readLong(String key) throws IOException, ParseException
	{
		String value = readValue(key);
		return ReportUtil.parseGrouped(value, 0);
	}
	/**
	 * The value must contain a space after the number; without one the scan runs past the end and
	 * throws StringIndexOutOfBoundsException. Example: "12.5 seconds" gives 12.5.
	 */
	protected double readDouble(String key) throws IOException, ParseException
	{
		String value = readValue(key);
		
		int index = 0;
		while (value.charAt(index) != ' ')
			++index;
		
		return Double.parseDouble(value.substring(0, index));
	}
	/**
	 * Encodes the outcome in the sign: "Good through 5,000" gives 5000, "Mismatch at 1,000" gives
	 * -1000, and any other text gives 0.
	 */
	protected long readSpotCheck(String key) throws IOException, ParseException
	{
		String value = readValue(key);
		
		if (value.startsWith("Good through "))
		{
			return ReportUtil.parseGrouped(value, "Good through ".length());
		}
		
		if (value.startsWith("Mismatch at "))
		{
			return -ReportUtil.parseGrouped(value, "Mismatch at ".length());
		}
		
		return 0;
	}
	
	/**
	 * Returns the characters before the first space, for example "1.2 (x)" gives "1.2"; like
	 * readDouble it requires a space to be present.
	 */
	protected static String firstWord(String str)
	{
		String ret = "";
		
		int i = 0;
		while (str.charAt(i) != ' ')
			ret += str.charAt(i++);
		
		return ret;
	}
	
	/**
	 * Requires contents to be set first. The bytes are decoded with the encoding detected on open,
	 * the text up to and including the first "----" is kept, and that text is re-encoded with the
	 * encoding passed in. Example: "A\n----B" keeps "A\n----". An unsupported target encoding
	 * yields null.
	 */
	protected byte[] getChecksumBytes(String encoding) throws ParseException
	{
		final String CHECKSUM_DELIMITER = "----";
		
		String str = new String(contents, Charset.forName(this.encoding));
		int delimiterIndex = str.indexOf(CHECKSUM_DELIMITER);
		
		if (delimiterIndex == -1)
			throw new ParseException("Invalid Validation File", 0);
		
		// A first character equal to U+FFFE is left out of the checksummed text.
		str = str.charAt(0) == 0xFFFE
			? str.substring(1, delimiterIndex + CHECKSUM_DELIMITER.length())
			: str.substring(0, delimiterIndex + CHECKSUM_DELIMITER.length());
		
		try
		{
			return str.getBytes(encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			
			return null;
		}
	}
}
