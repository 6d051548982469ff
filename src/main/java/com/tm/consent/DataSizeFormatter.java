/*
 * Formats a byte count as a number plus B, KB, MB or GB in powers of 1024. US symbols keep the
 * decimal separator a dot.
 */
package com.tm.consent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DataSizeFormatter {

    /**
     * Up to two fraction digits, with trailing zeros dropped.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("#####.##", new DecimalFormatSymbols(Locale.US));
    private static DecimalFormat integerFormat = new DecimalFormat("###", new DecimalFormatSymbols(Locale.US));
    private static DecimalFormat oneDecimalFormat = new DecimalFormat("##.#", new DecimalFormatSymbols(Locale.US));


    /**
     * The unit is chosen on the absolute value, so negatives keep their sign. Example: 1536 is 1.5
     * KB and shows as "1.5 KB" in either style.
     */
    public static String formatBytes(double dataBytes, FormatStyle format) {
        double dataBytesAbs = Math.abs(dataBytes);
        double dataFormatted;
        ByteUnit mUnit;
        if (dataBytesAbs < 1024) {
            mUnit = ByteUnit.B;
            dataFormatted = dataBytes;
        } else if (dataBytesAbs < (1024 * 1024)) {
            mUnit = ByteUnit.KB;
            dataFormatted = (dataBytes / 1024);
        } else if (dataBytesAbs < (1024 * 1024 * 1024)) {
            mUnit = ByteUnit.MB;
            dataFormatted = (dataBytes / (1024 * 1024));
        } else {
            mUnit = ByteUnit.GB;
            dataFormatted = (dataBytes / (1024 * 1024 * 1024));
        }
        String formattedData;
        if (format == FormatStyle.DECIMAL) {
            formattedData = decimalFormat.format(dataFormatted);
        } else if (mUnit == ByteUnit.B || dataFormatted >= 10) {
            formattedData = integerFormat.format(dataFormatted);
        } else {
            formattedData = oneDecimalFormat.format(dataFormatted);
        }
        return formattedData + " " + mUnit.name();
    }

    public enum ByteUnit {
        B, KB, MB, GB
    }

    public enum FormatStyle {
        INTEGER, DECIMAL
    }
}
