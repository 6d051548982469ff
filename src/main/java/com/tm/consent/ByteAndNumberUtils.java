package com.tm.consent;

public class ByteAndNumberUtils {

    public static class Bytes {

        /**
         * Returns the index of the first {@code lookup} value found at or after {@code offset},
         * searching from the left.
         *
         * @param subject the bytes to search, may be {@code null}
         * @param lookup  the value
         * @return -1 if {@code subject} is {@code null} or the value is not found
         */
        public static int indexOfByte(byte[] subject, int offset, byte lookup) {
            if (null == subject) {
                return -1;
            }
            for (int i = offset; i < subject.length; ++i) {
                if (subject[i] == lookup) {
                    return i;
                }
            }
            return -1;
        }

        static String toHex(byte[] bytes) {
            StringBuilder buf = new StringBuilder(bytes.length * 2);
            for (byte a : bytes) {
                int unsignedByte = a & 0xff;
                if (unsignedByte < 16) {
                    buf.append("0");
                }
                buf.append(Long.toString(unsignedByte, 16));
            }
            return buf.toString();
        }
    }

    public static class NumberParser {

        /**
         * @return {@code defaultOnError} if {@code value} is {@code null} or cannot be parsed.
         * Otherwise the parsed {@link Integer}.
         */
        public static Integer parseIntOrDefault(String value, Integer defaultOnError) {
            if (null == value) {
                return defaultOnError;
            }
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                return defaultOnError;
            }
        }
    }
}
