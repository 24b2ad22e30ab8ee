/*
 * Builds the HWBOT submission XML from a validation report in one pass, inside the constructor, by
 * appending sections in a fixed order to a single string. Each writer reads from source and takes
 * the indent width in spaces, and nested writers add two to it. Once the text is built, source is
 * dropped, so only the client version, the category and the finished XML remain. getXmlBytes
 * encodes the text as UTF-8 on first use, and saveToFile writes it either as is or passed through
 * ReportUtil.encrypt.
 */
package EvdeMex;

import EvdeMex.Menus.Dialogs;
import EvdeMex.report.ValidationReport;
import EvdeMex.util.ReportUtil;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SubmissionXml {


    /**
     * Only set while the constructor runs; the writer methods read it and must not be called
     * afterwards.
     */
    ValidationReport source;
    private String xml;
    private String clientVersion, category;
    private byte[] xmlBytes;

    /**
     * Throws ParseException when the report's end date does not match the expected pattern.
     */
    public SubmissionXml(ValidationReport source) throws ParseException {
        this.source = source;

        clientVersion = source.getProgramVersionNumber();

        xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";
        xml += "<submission xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://hwbot.org/submit/api\">\r\n";
        writeApplication(2);
        writeScore(2);
        writeTimestamp(2);
        writeHardware(2);
        writeSoftware(2);
        writeMetadata(2);
        xml += "</submission>\r\n";

        category = source.getCategory();

        // Releases the report; from here on only the fields computed above are available.
        this.source = null;
    }

    public byte[] getXmlBytes(){
        // Encoded once and reused; if encoding failed, xmlBytes would stay null and the next call
        // would try again.
        if(xmlBytes == null){
            System.out.println(this.xml);
            try{ xmlBytes = this.xml.getBytes("UTF-8");
            } catch(UnsupportedEncodingException e){
                Dialogs.showException(e);
                e.printStackTrace();
            }
        }
        return xmlBytes;
    }

    public void saveToFile(String fileName, boolean encrypt){
        // Called for its side effect of filling xmlBytes, which the next line reads directly.
        this.getXmlBytes();
        ReportUtil.writeFileSafely(fileName, encrypt ? ReportUtil.encrypt(xmlBytes) : xmlBytes);
    }

    public String getClientVersion(){ return clientVersion; }

    public String getCategory(){ return category; }


    private void writeApplication(int indents){
        // A new char array is all '\0', so replacing '\0' yields that many spaces, e.g. 2 gives "
        // ".
        String indentation = new String(new char[indents]).replace('\0', ' ');

        xml += indentation + "<application>" + "\r\n";

        xml += indentation + "  <name>y-cruncher</name>" + "\r\n";
        xml += indentation + "  <version>" + source.getProgramVersion() + "</version>" + "\r\n";


        xml += indentation + "</application>" + "\r\n";
    }

    private void writeScore(int indents){
        String indentation = new String(new char[indents]).replace('\0', ' ');

        xml += indentation + "<score>" + "\r\n";
        // Locale.ENGLISH forces a '.' decimal point whatever the system locale; e.g. 12.34567
        // gives "12.346".
        xml += indentation + "  <points>" + String.format(Locale.ENGLISH, "%.3f", source.getComputationTime()) + "</points>" + "\r\n";
        xml += indentation + "  <subscores>" + "\r\n";
        xml += indentation + "    <subscore name=\"CPU Utilization\">" + String.format(Locale.ENGLISH, "%.3f", source.getCpuUtilization()) + "</subscore>" + "\r\n";
        xml += indentation + "    <subscore name=\"Multi-core Efficiency\">" + String.format(Locale.ENGLISH, "%.3f", source.getMultiCoreEfficiency()) + "</subscore>" + "\r\n";
        xml += indentation + "  </subscores>" + "\r\n";
        xml += indentation + "</score>" + "\r\n";
    }

    private void writeTimestamp(int indents) throws ParseException {
        String indentation = new String(new char[indents]).replace('\0', ' ');

        // Expects weekday name, month name, day, a 1–24 hour (kk), minutes, seconds and year; it
        // is rewritten as yyyy-MM-dd HH:mm:ss with the space replaced by 'T'.
        Date date = new SimpleDateFormat("EEE MMM dd kk:mm:ss yyyy", Locale.ENGLISH).parse(source.getEndDate());
        String dateToWrite = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date).replace(' ', 'T');
        xml += indentation + "<timestamp>" + dateToWrite + "</timestamp>" + "\r\n";
    }

    private void writeProcessor(int indents){
        String indentation = new String(new char[indents]).replace('\0', ' ');

        xml += indentation + "<processor>" + "\r\n";
        xml += indentation + "  <name>" + escape(source.getProcessorName()) + "</name>" + "\r\n";
        // The amount element is left out when the socket count is 0.
        if(source.getSockets() != 0)
            xml += indentation + "  <amount>" + source.getSockets() + "</amount>" + "\r\n";
        xml += indentation + "  <coreClock>" + source.getBaseFrequency() / 1000000 + "</coreClock>" + "\r\n";
        xml += indentation + "</processor>" + "\r\n";
    }

    private void writeMotherboard(int indents){
        // The whole motherboard element is left out unless both manufacturer and model are
        // present.
        if(source.getManufacturer() == null || source.getModel() == null)
            return;

        String indentation = new String(new char[indents]).replace('\0', ' ');

        xml += indentation + "<motherboard>" + "\r\n";
        xml += indentation + "  <name>" + escape(source.getModel()) + "</name>" + "\r\n";
        xml += indentation + "  <vendor>" + escape(source.getManufacturer()) + "</vendor>" + "\r\n";
        xml += indentation + "</motherboard>" + "\r\n";
    }

    private void writeMemory(int indents){
        String indentation = new String(new char[indents]).replace('\0', ' ');

        xml += indentation + "<memory>" + "\r\n";

        if(source.getFirstDimm() != null)
            xml += indentation + "  <vendor>" + source.getFirstDimm() + "</vendor>" + "\r\n";

        xml += indentation + "  <totalSize>" + formatMegabytes(source.getTotalMemory()) + "</totalSize>" + "\r\n";

        xml += indentation + "</memory>" + "\r\n";
    }

    private void writeHardware(int indents){
        String indentation = new String(new char[indents]).replace('\0', ' ');

        xml += indentation + "<hardware>" + "\r\n";

        // Child sections are indented two spaces deeper than hardware.
        writeProcessor(indents + 2);
        writeMotherboard(indents + 2);
        writeMemory(indents + 2);

        xml += indentation + "</hardware>" + "\r\n";
    }

    /**
     * The family is the text before the first space, e.g. "Name 10 Pro" gives "Name"; a name
     * without a space is its own family.
     */
    private void writeOs(int indents){
        String fullName = source.getOperatingSystem();
        String indentation = new String(new char[indents]).replace('\0', ' ');

        xml += indentation + "<os>" + "\r\n";
        int firstSpaceIndex = 0;
        while(firstSpaceIndex < fullName.length() && fullName.charAt(firstSpaceIndex) != ' ')
            ++firstSpaceIndex;

        xml += indentation + "  <family>" + fullName.substring(0, firstSpaceIndex) + "</family>" + "\r\n";
        xml += indentation + "  <fullName>" + fullName + "</fullName>" + "\r\n";
        xml += indentation + "</os>" + "\r\n";
    }

    private void writeSoftware(int indents){
        // The software section is skipped when no OS is known, which also keeps writeOs from
        // reading a null name.
        if(source.getOperatingSystem() == null)
            return;

        String indentation = new String(new char[indents]).replace('\0', ' ');

        xml += indentation + "<software>" + "\r\n";

        writeOs(indents + 2);

        xml += indentation + "</software>" + "\r\n";
    }

    private void writeMetadata(int indents){
        String indentation = new String(new char[indents]).replace('\0', ' ');

        xml += indentation + "<metadata name=\"submitter\">" + AppInfo.APP_NAME + "</metadata>" + "\r\n";
        xml += indentation + "<metadata name=\"constant\">" + source.getConstant() + "</metadata>" + "\r\n";
        xml += indentation + "<metadata name=\"algorithm\">" + source.getAlgorithm() + "</metadata>" + "\r\n";
        xml += indentation + "<metadata name=\"dec\">" + ReportUtil.formatGrouped(source.getDecimalDigitCount()) + "</metadata>" + "\r\n";
        xml += indentation + "<metadata name=\"hex\">" + ReportUtil.formatGrouped(source.getHexDigitCount()) + "</metadata>" + "\r\n";
        xml += indentation + "<metadata name=\"mode\">" + source.getComputationMode() + "</metadata>" + "\r\n";
        xml += indentation + "<metadata name=\"framework\">" + source.getThreadingMode() + "</metadata>" + "\r\n";
        xml += indentation + "<metadata name=\"startDate\">" + source.getStartDate() + "</metadata>" + "\r\n";
        xml += indentation + "<metadata name=\"endDate\">" + source.getEndDate() + "</metadata>" + "\r\n";
        xml += indentation + "<metadata name=\"isDebuggerDetected\">" + source.isDebuggerPresent() + "</metadata>" + "\r\n";

        // The validation dump goes last, at the same indent as the other metadata entries.
        writeValidationBytes(indents);
    }

    private void writeValidationBytes(int indents){
        String indentation = new String(new char[indents]).replace('\0', ' ');

        xml += indentation + "<metadata name=\"validationFileByteStream\">";

        String hexDigits = "0123456789abcdef";
        byte[] contents = source.getContents();

        final int ROW_BYTES = 64;

        // Hex dump of the validation file, ROW_BYTES bytes per line.
        for(int i = 0; i < contents.length; ++i){
            // ROW_BYTES is a power of two, so masking with ROW_BYTES - 1 equals i % 64; a line
            // break and double indent come before bytes 0, 64, 128 and so on. A value that is not
            // a power of two would break this test.
            if((i & (ROW_BYTES - 1)) == 0)
                xml += "\r\n" + indentation + indentation;

            // Bytes are signed, so the shift sign-extends; masking with 15 keeps one nibble, e.g.
            // byte -1 gives 15 twice and so prints "ff ".
            xml += hexDigits.charAt((contents[i] >> 4) & 15);
            xml += hexDigits.charAt(contents[i] & 15);
            xml += " ";
        }

        // With empty contents no rows are written, only this line break.
        xml += "\r\n";

        xml += indentation + "</metadata>" + "\r\n";
    }

    private static String escape(String text){
        // "&" is replaced first so the ampersands of the entities added after it are not escaped
        // again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String formatMegabytes(long bytes){
        // Rounds to the nearest 2^20 bytes by adding half of that (524288) before shifting, e.g.
        // 1572864 bytes gives 2097152 >> 20 = 2, so "2MB".
        bytes += 1 << 19;
        bytes >>= 20;
        String bytesString = String.valueOf(bytes);
        return bytesString + "MB";
    }

}
