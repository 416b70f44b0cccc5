/*
 * Converts one dive's packets, read in sequence from a PacketParser, into a flat XML document
 * written to a Writer. export starts the parser and writes the XML declaration and the root
 * element. It then requires the first packet to be a header, hands off to writeSegmentHeader for
 * the header fields, and to writeSamples for the remaining packets. Every field is read with no
 * offset, in a fixed order, so the order of the get calls must match the packet layout. The
 * xmlVersion value changes which fields are read in both the header and the samples.
 */
package com.obterel.dc;

import java.io.IOException;
import java.io.Writer;

import net.dalvavex.lib.parse.PacketParser;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcDiveExportLegacyXml {

    private final static Logger Log = LoggerFactory.getLogger(DcDiveExportLegacyXml.class);

    /**
     * Any xmlVersion other than XML_FORMAT_STANDARD takes the extended path: the root element gets
     * a version attribute, the header reads a 16-bit avgDepth, and each sample reads two extra
     * 16-bit fields.
     */
    public static final int XML_FORMAT_STANDARD = 0;
    public static final int XML_FORMAT_UPDATED1 = 1;

    @NotNull final DcEquipmentBase dcEquipment;
    final int diveNumber;
    final int xmlVersion;

    @NotNull final PacketParser parser;
    /**
     * Scratch buffer shared by export, writeSamples and writeValue; each user clears it with
     * setLength(0) before appending, so leftover text never leaks into the next element.
     */
    @NotNull final StringBuilder sb;

    public DcDiveExportLegacyXml(@NotNull DcEquipmentBase dcEquipment, int diveNumber, int xmlVersion, @NotNull PacketParser parser) {
        this.dcEquipment = dcEquipment;
        this.diveNumber = diveNumber;
        this.xmlVersion = xmlVersion;
        this.parser = parser;
        this.sb = new StringBuilder(1024);
    }

    /**
     * Returns true only when the whole document, including the closing root tag, was written.
     * IOException is logged as a write failure and any other exception, such as one thrown by a
     * parser read, as a parsing failure; both return false and leave whatever was already written
     * in the writer.
     */
    public boolean export(@NotNull Writer writer) {
        try {
            // begin is called before anything is written or checked, so the header check and the
            // reads below start from the parser's beginning.
            parser.begin();
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            if (xmlVersion == XML_FORMAT_STANDARD) {
                writer.write("<diveSegment>\n");
            } else {
                sb.setLength(0);
                // For example, xmlVersion 1 produces <diveSegment version="1.1">.
                sb.append("<diveSegment version=\"1.").append(xmlVersion).append("\">\n");
                writer.write(sb.toString());
            }
            // On a missing header, the declaration and opening root tag are already written, and
            // the method returns false without a closing tag.
            if (!parser.assertKind(DcDive.PK_HEADER)) {
                Log.error("Dive #{}: missing segment header", diveNumber);
                return false;
            }
            writeSegmentHeader(writer);
            writeSamples(writer);
            writer.write("</diveSegment>\n");
            return true;
        }
        catch (IOException e) {
            Log.error("Dive #{}: write failed: {}", diveNumber, e.getMessage());
        }
        catch (Exception e) {
            Log.error("Dive #{}: parsing failed: {}", diveNumber, e.getMessage());
        }
        return false;
    }

    /**
     * equipmentType comes from the connected equipment's model id rather than from the packet;
     * every other element takes the next value from the parser in order.
     */
    private void writeSegmentHeader(@NotNull Writer writer) throws IOException {
        writer.write("<segmentHeader>\n");
        writeValue(writer, "equipmentType", dcEquipment.model.id);
        writeValue(writer, "activeUser", parser.getUint8());
        writeValue(writer, "diveSamples", parser.getUint16());
        writeValue(writer, "monotonicTimeS", parser.getUint32());
        writeValue(writer, "UTCStartingTimeS", parser.getUint32());
        writeValue(writer, "surfacePressureMbar", parser.getUint16());
        writeValue(writer, "lastSurfaceTimeS", parser.getSint32());
        writeValue(writer, "desaturationTimeS", parser.getSint32());
        writeValue(writer, "depthMax", parser.getUint16());
        writeValue(writer, "decostopDepth1Dm", parser.getUint16());
        writeValue(writer, "decostopDepth2Dm", parser.getUint16());
        writeValue(writer, "decostopStep1Dm", parser.getUint8());
        writeValue(writer, "decostopStep2Dm", parser.getUint8());
        writeValue(writer, "decostopStep3Dm", parser.getUint8());
        writeValue(writer, "deepStopAlg", parser.getUint8());
        writeValue(writer, "safetyStopDepthDm", parser.getUint8());
        writeValue(writer, "safetyStopMin", parser.getUint8());
        writeValue(writer, "diveMode", parser.getUint8());
        writeValue(writer, "water", parser.getUint8());
        writeValue(writer, "alarmsGeneral", parser.getUint8());
        writeValue(writer, "alarmTime", parser.getUint16());
        writeValue(writer, "alarmDepth", parser.getUint16());
        writeValue(writer, "backlightLevel", parser.getUint8());
        writeValue(writer, "backlightMode", parser.getUint8());
        writeValue(writer, "softwareVersion", parser.getUint32());
        writeValue(writer, "alertFlag", parser.getUint8());
        writeValue(writer, "freeUserSettings", parser.getUint8());
        writeValue(writer, "timezoneIdx", parser.getUint8());
        // The extended format reads one 16-bit avgDepth where the standard format reads two 8-bit
        // fields (dum4, dum5), so both paths consume two bytes and dum6 onward stay aligned.
        if (xmlVersion != XML_FORMAT_STANDARD) {
            writeValue(writer, "avgDepth", parser.getUint16());
        } else {
            writeValue(writer, "dum4", parser.getUint8());
            writeValue(writer, "dum5", parser.getUint8());
        }
        writeValue(writer, "dum6", parser.getUint8());
        writeValue(writer, "dum7", parser.getUint8());
        writeValue(writer, "dum8", parser.getUint8());
        writer.write("</segmentHeader>\n");
    }

    /**
     * Iterates over every packet after the header: countPackets() - 1 excludes it, and next() runs
     * before each kind check to move off the previous packet. For example, 120 packets give 119
     * iterations. Missing or unrecognised packets become XML comments instead of sample elements.
     * The index in the missing comment is zero-based among the samples.
     */
    private void writeSamples(@NotNull Writer writer) throws IOException {
        writer.write("<samples>\n");
        int count = parser.countPackets() - 1;
        for (int i = 0; i < count; ++i) {
            parser.next();
            if (parser.assertKind(DcDive.PK_SAMPLE)) {
                writeSample(writer);
            }
            else if (parser.assertKind(DcDive.PK_SAMPLE_MISSING)) {
                sb.setLength(0);
                sb.append("<!-- sample #").append(i).append(" missing -->\n");
                writer.write(sb.toString());
            }
            else {
                writer.write("<!-- unrecognised packet skipped -->\n");
            }
        }
        writer.write("</samples>\n");
    }

    /**
     * Reads one sample packet in the same fixed sequence as the header; signed reads are used for
     * temperatureDc and compassLog only.
     */
    private void writeSample(@NotNull Writer writer) throws IOException {
        writer.write("<sample>\n");
        writeValue(writer, "vbatCV", parser.getUint16());
        writeValue(writer, "runtimeS", parser.getUint32());
        writeValue(writer, "depthDm", parser.getUint16());
        writeValue(writer, "temperatureDc", parser.getSint16());
        writeValue(writer, "activeMixO2Percent", parser.getUint8());
        writeValue(writer, "activeMixHePercent", parser.getUint8());
        writeValue(writer, "suggestedMixO2Percent", parser.getUint8());
        writeValue(writer, "suggestedMixHePercent", parser.getUint8());
        writeValue(writer, "activeAlgorithm", parser.getUint8());
        writeValue(writer, "buhlGfHigh", parser.getUint8());
        writeValue(writer, "buhlGfLow", parser.getUint8());
        writeValue(writer, "vpmR0", parser.getUint8());
        writeValue(writer, "modeOCSCRCCRGauge", parser.getUint8());
        writeValue(writer, "maxPPO2OrSetpoint", parser.getUint16());
        writeValue(writer, "firstStopDepth", parser.getUint16());
        writeValue(writer, "firstStopTime", parser.getUint16());
        writeValue(writer, "NDLOrTTS", parser.getUint16());
        writeValue(writer, "OTU", parser.getUint16());
        writeValue(writer, "CNS", parser.getUint16());
        writeValue(writer, "tissueGroup1Percent", parser.getUint8());
        writeValue(writer, "tissueGroup2Percent", parser.getUint8());
        writeValue(writer, "tissueGroup3Percent", parser.getUint8());
        writeValue(writer, "tissueGroup4Percent", parser.getUint8());
        writeValue(writer, "tissueGroup5Percent", parser.getUint8());
        writeValue(writer, "tissueGroup6Percent", parser.getUint8());
        writeValue(writer, "tissueGroup7Percent", parser.getUint8());
        writeValue(writer, "tissueGroup8Percent", parser.getUint8());
        writeValue(writer, "tissueGroup9Percent", parser.getUint8());
        writeValue(writer, "tissueGroup10Percent", parser.getUint8());
        writeValue(writer, "tissueGroup11Percent", parser.getUint8());
        writeValue(writer, "tissueGroup12Percent", parser.getUint8());
        writeValue(writer, "tissueGroup13Percent", parser.getUint8());
        writeValue(writer, "tissueGroup14Percent", parser.getUint8());
        writeValue(writer, "tissueGroup15Percent", parser.getUint8());
        writeValue(writer, "tissueGroup16Percent", parser.getUint8());
        writeValue(writer, "enabledMixSensors", parser.getUint8());
        writeValue(writer, "setPointMode", parser.getUint8());
        writeValue(writer, "tankPressure", parser.getUint8());
        // The extended format appends a signed compassLog and a reserved2 field, adding four bytes
        // per sample.
        if (xmlVersion != XML_FORMAT_STANDARD) {
            writeValue(writer, "compassLog", parser.getSint16());
            writeValue(writer, "reserved2", parser.getUint16());
        }
        writer.write("</sample>\n");
    }

    /**
     * Writes one element per line with the name as both opening and closing tag, e.g. depthDm with
     * 153 gives <depthDm>153</depthDm>.
     */
    private void writeValue(@NotNull Writer writer, @NotNull String name, int value) throws IOException {
        sb.setLength(0);
        sb.append('<').append(name).append('>').append(value).append("</").append(name).append(">\n");
        writer.write(sb.toString());
    }

    /**
     * long overload, so parser values returned as long are written in decimal without narrowing.
     */
    private void writeValue(@NotNull Writer writer, @NotNull String name, long value) throws IOException {
        sb.setLength(0);
        sb.append('<').append(name).append('>').append(value).append("</").append(name).append(">\n");
        writer.write(sb.toString());
    }

}
