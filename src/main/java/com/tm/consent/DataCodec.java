/*
 * Static helpers for gzip, lenient JSON array reads, hex and SHA-1 encoding, a 64-bit CRC,
 * seed-driven XOR masking, coordinate packing, and small download and signing wrappers. The CRC
 * and masking code share the polynomial and top-bit mask. The static initializer fills two
 * 256-entry tables from these at class load, so xorBytes can use them on any call. Many helpers
 * catch their own exceptions and return null, an empty array, a default or partial output instead.
 */
package com.tm.consent;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tm.message.UploadClient;
import com.tm.monitoring.NetPerformMonitor;

public final class DataCodec {
  /**
   * Upper-case digits, so toHex output differs in case from the lower-case %x output of the CRC
   * methods.
   */
  private static final String HEX_DIGITS = "0123456789ABCDEF";

  private static long crcInit = 0xffffffffffffffffL;
  private static long crcPoly = 0x42f0e1eba9ea3693L;
  /**
   * Bit 63 of the register. It is tested before each left shift to decide whether the polynomial
   * is XORed in.
   */
  private static long crcTopBit = 0x8000000000000000L;
  /**
   * crcTable[i] is the register left after shifting byte i, placed in the top 8 bits, through
   * eight steps. crcByteTable[i] collects the eight top bits seen on the way.
   */
  private static long[] crcTable;
  private static byte[] crcByteTable;

  public static byte[] gzipCompress(byte[] buffer) {
    if (buffer == null) {
      return null;
    }
    final ByteArrayOutputStream os = new ByteArrayOutputStream(buffer.length);
    GZIPOutputStream gzos = null;
    try {
      gzos = new GZIPOutputStream(os);
      gzos.write(buffer);
      // finish() writes the gzip trailer into os before toByteArray reads it.
      gzos.finish();
    } catch (Exception ex) {
      // return whatever has been written so far
    } finally {
      // Taken in finally, so after an exception the bytes written so far are still returned.
      buffer = os.toByteArray();
      closeQuietly(os);
      closeQuietly(gzos);
    }

    return buffer;
  }

  public static byte[] gzipDecompress(byte[] buffer) {
    if (buffer == null) {
      return null;
    }
    final ByteArrayInputStream is = new ByteArrayInputStream(buffer);
    // Capacity of ten times the input is only a sizing guess; the stream grows past it as needed.
    final ByteArrayOutputStream os = new ByteArrayOutputStream(buffer.length * 10);
    BufferedInputStream bis = null;
    GZIPInputStream gzis = null;
    try {
      bis = new BufferedInputStream(is);
      gzis = new GZIPInputStream(bis);
      int len = 0;
      final byte[] b = new byte[10000];
      while ((len = gzis.read(b)) > 0) {
        os.write(b, 0, len);
      }
      buffer = os.toByteArray();
    } catch (Exception ex) {
      Logger.error("RO.Tools", ex, "gzip_uncompress");
      // Null on malformed input, so callers can tell a failure from an empty result.
      buffer = null;
    } finally {
      closeQuietly(is);
      closeQuietly(os);
      closeQuietly(bis);
      closeQuietly(gzis);
    }

    return buffer;
  }

  /**
   * Returns the default when json is null, the key is absent or any element fails to read. A
   * partly filled array is dropped.
   */
  public static String[] getStringArray(JSONObject json, String _key, String[] _default) {
    try {
      if ((json != null) && json.has(_key)) {
        final JSONArray jsonArray = json.getJSONArray(_key);
        final int length = jsonArray.length();
        final String[] result = new String[length];
        for (int i = 0; i < length; i++) {
          result[i] = jsonArray.getString(i);
        }
        return result;
      }
    } catch (Exception e) {
        NetPerformMonitor.reportError(e);
    }

    return _default;
  }

  public static List<Integer> getIntegerList(JSONObject json, String key, List<Integer> _default) {
    try {
      if ((json != null) && json.has(key)) {
        final JSONArray jsonArray = json.getJSONArray(key);
        final int length = jsonArray.length();
        final List<Integer> result = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
          // getInt on a value that isn't a number throws, so the whole list falls back to the
          // default.
          result.add(jsonArray.getInt(i));
        }

        return result;
      }
    } catch (Exception e) {
        NetPerformMonitor.reportError(e);
    }

    return _default;
  }

  /**
   * Method to create JSON Array from an array of objects
   *
   * @param array
   *            The array of objects.
   * @return The JSON Array;
   */
  public static JSONArray toJsonArray(Object[] array) {
    // Starts empty, so both null input and a failing constructor give [] rather than null.
    JSONArray jsonArray = new JSONArray();
    if (array != null) {
      try {
        jsonArray = new JSONArray(Arrays.asList(array));
      } catch (Exception e) {
          NetPerformMonitor.reportError(e);
      }
    }
    return jsonArray;
  }

  public static byte[] sha1Hex(byte[] content) {
    try {
      final MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(content);
      final byte[] hash = md.digest();
      // The hex text is turned into bytes with the platform default charset. Any failure gives an
      // empty array.
      return ByteAndNumberUtils.Bytes.toHex(hash).getBytes();
    } catch (Exception e) {
      return new byte[0];
    }
  }

  /**
   * Writes val as 4, 8 or 16 hex digits and returns flag<<2 with a width code (0 none, 1, 2, 3) in
   * the low two bits. Example: 70000 is 0x11170, which is above 0xffff, so it writes 00011170.
   * With flag 1 it returns 6.
   */
  public static byte appendHexLength(Formatter fmValues, long _val, byte _bFlag) {
    if (_val < 0L) {
      // A negative value is clamped to the largest long, so it takes the 16-digit branch.
      _val = 0x7fffffffffffffffL;
    }

    byte bFormat = (byte) (_bFlag << 2);
    if (_val > 0L) {
      if (_val <= 0x0000ffffL) {
        bFormat |= 1;
        fmValues.format("%04x", _val);
      } else if (_val <= 0xffffffffL) {
        bFormat |= 2;
        fmValues.format("%08x", _val);
      } else {
        bFormat |= 3;
        fmValues.format("%016x", _val);
      }
    }

    return bFormat;
  }

  /**
   * Calculates a 64 bit CRC of the given bytes.
   *
   * @param _buffer
   *            The bytes
   * @return 64 bit CRC as hex string
   */
  private static String crc64HexOfBytes(byte[] _buffer) {
    // MSB-first bitwise CRC. Each input bit is compared with the register's top bit, the register
    // shifts left, and the polynomial is XORed in when they differ. There is no final XOR, so
    // empty input yields ffffffffffffffff.
    int length = _buffer.length;
    long crc = crcInit;
    int idxData = 0;
    for (int i = 0; i < length; i++) {
      byte nextByte = _buffer[idxData++];
      for (int bit = 0; bit < 8; bit++) {
        int nBit = (nextByte & 0x80) != 0 ? 1 : 0;
        // The left shift brings the next bit of the byte into the 0x80 position.
        nextByte <<= 1;
        boolean isTopBitSet = (crcTopBit & crc) != 0;
        crc <<= 1;
        if (isTopBitSet ^ (nBit != 0)) {
          crc ^= crcPoly;
        }
      }
    }

    return String.format("%016x", crc);
  }

  public static String crc64HexOfString(String strBase, int nInputEncoding) {
    byte[] bytes;
    // Code 0 means hex text, 1 means UTF-8 (with the default charset as fallback), and any other
    // code means the default charset.
    if (nInputEncoding == 0) {
      bytes = hexToBytes(strBase);
    } else if (nInputEncoding == 1) {
      try {
        bytes = strBase.getBytes("utf-8");
      } catch (UnsupportedEncodingException e) {
        bytes = strBase.getBytes();
      }
    } else {
      bytes = strBase.getBytes();
    }
    return crc64HexOfBytes(bytes);
  }

  /**
   * Same loop as crc64HexOfBytes but returns the raw long. Formatting it with %016x gives
   * crc64HexOfString(s, 0).
   */
  public static long crc64OfHex(String strBase) {
    byte[] bytes = hexToBytes(strBase);
    int length = bytes.length;
    long crc = crcInit;
    int idxData = 0;
    for (int i = 0; i < length; i++) {
      byte nextByte = bytes[idxData++];
      for (int bit = 0; bit < 8; bit++) {
        int nBit = (nextByte & 0x80) != 0 ? 1 : 0;
        nextByte <<= 1;
        boolean isTopBitSet = (crcTopBit & crc) != 0;
        crc <<= 1;
        if (isTopBitSet ^ (nBit != 0)) {
          crc ^= crcPoly;
        }
      }
    }

    return crc;
  }

  private static byte[] hexToBytes(String strBase) {
    int len = strBase.length();
    // Two characters per byte, for example "1A" gives (1<<4)+10 = 26. With an odd length, charAt(i
    // + 1) throws on the last pair.
    byte[] bytes = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      bytes[i / 2] = (byte) ((Character.digit(strBase.charAt(i), 16) << 4)
              + Character.digit(strBase.charAt(i + 1), 16));
    }
    return bytes;
  }

  /**
   * Returns upper-case hex. Applying it twice with the same seed restores the bytes, though
   * perhaps in a different case.
   */
  public static String xorHexWithSeed(String strBody, long _seed) {
    byte[] buffer = hexToBytes(strBody);
    xorStream(buffer, 0, buffer.length, _seed);
    return toHex(buffer);
  }

  /**
   * Runs the seed through eight zero-input CRC steps per byte and collects each step's top bit,
   * MSB first, into the mask byte. The seed is a local copy, so the caller's value is unchanged.
   */
  static void xorStream(byte[] _buffer, int _idxStart, int _length, long _seed) {
    for (int i = _idxStart, iEnd = _length + _idxStart; i < iEnd; i++) {
      byte crc = 0;
      for (int _nCellCount = 0; _nCellCount < 8; _nCellCount++) {
        boolean bit = (crcTopBit & _seed) != 0;
        _seed <<= 1;
        if (bit) {
          _seed ^= crcPoly;
          crc = (byte) ((crc << 1) | 1);
        } else {
          crc <<= 1;
        }
      }
      _buffer[i] ^= crc;
    }
  }

  /**
   * Converts a byte array to hex.
   * 
   */
  public static String toHex(byte[] raw) {
    if (raw == null) {
      return null;
    }
    final StringBuilder hex = new StringBuilder(2 * raw.length);
    for (final byte b : raw) {
      hex.append(HEX_DIGITS.charAt((b & 0xF0) >> 4)).append(HEX_DIGITS.charAt((b & 0x0F)));
    }
    return hex.toString();
  }

  public static void xorWithSeed(byte[] _buffer, long _seed) {
    if ((_buffer != null) && (_buffer.length > 0)) {
      xorBytes(_buffer, 0, _buffer.length, _seed);
    }
  }

  /**
   * Table-driven form of xorStream that does eight steps per lookup. It produces the same mask
   * bytes for the same seed. The end is clamped to the buffer length.
   */
  public static void xorBytes(byte[] _buffer, int _idxStart, int _length, long _seed) {
    final int lengthCap = Math.min(_buffer.length, _length + _idxStart);
    for (int i = _idxStart; i < lengthCap; i++) {
      // The shift is arithmetic, but & 0xFF keeps the index within 0..255.
      int index = (int) ((_seed >> 56) & 0xFF);
      _seed = (_seed << 8) ^ crcTable[index];
      _buffer[i] ^= crcByteTable[index];
    }
  }

  public static long toCellKey(double latitude, double longitude) {
    // Truncates toward zero, for example 48.1234567 gives 48123456.
    int latMicroDegreesInt = (int) (latitude * 1E6);
    int longMicroDegreesInt = (int) (longitude * 1E6);

    return packLatLon(latMicroDegreesInt, longMicroDegreesInt);
  }

  public static long packLatLon(int lat, int lon) {
    // Puts lon in the high 32 bits. Masking lat stops its sign extension from overwriting them, so
    // lat -1 with lon 2 gives 0x00000002FFFFFFFF.
    return (((long) lon) << 32) | (lat & 0x00000000FFFFFFFFL);
  }

  public static byte[] downloadBytes(String _url) {
    return downloadBytesWithTimeout(_url, -1);
  }

  public static byte[] downloadBytesWithTimeout(String _url, int _timeout) {
    byte[] data;
    try {
      data = UploadClient.get(_url, "", _timeout);
    } catch (Exception e) {
        NetPerformMonitor.reportError(e);
      // Failures are reported and yield an empty array instead of an exception.
      data = new byte[0];
    }
    return data;
  }

  public static byte[] encodeSignedBase64(String payLoad) {
    // NO_WRAP keeps the Base64 text on one line.
    byte[] payloadBase64 = Base64.encode(payLoad.getBytes(), Base64.NO_WRAP);
    byte[] result = null;
    try {
      // The first 16 hex bytes of the SHA-1 of the Base64 text plus a fixed suffix form the
      // prefix. If sha1Hex fails and returns empty, arraycopy throws and null is returned.
      byte[] signature = sha1Hex((new String(payloadBase64) + "01067").getBytes());
      result = new byte[payloadBase64.length + 16];
      System.arraycopy(signature, 0, result, 0, 16);
      System.arraycopy(payloadBase64, 0, result, 16, payloadBase64.length);
    } catch (Exception e) {
      // ignore this
    }
    return result;
  }

  public static String prefixWithAppId(String intentAction) {
    return NetPerformMonitor.getPackageName() + "_" + intentAction;
  }

  public static void closeQuietly(final Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      // Only IOException is swallowed; runtime exceptions still propagate.
      closeable.close();
    } catch (final IOException e) {
    }
  }

  /**
   * Removes the escaping of quotes and the quotes around nested JSON objects.
   *
   * @param jsonString A string encoded as a JSON object.
   * @return The JSON object with quotes removed.
   */
  public static String unescapeJson(String jsonString) {
    // Example: {"a":"{\"b\":1}"} becomes {"a":{"b":1}}. The replacements apply anywhere in the
    // text, including inside string values.
    return jsonString.replace("\\\"","\"").replace("\"{","{").replace("}\"", "}");
  }

  static {
    // Each entry starts with byte i in the top 8 bits and runs the same eight steps as xorStream.
    crcTable = new long[256];
    crcByteTable = new byte[256];
    for (int i = 0; i < 256; i++) {
      long crc = ((long) i) << 56;
      byte nCell = 0;
      for (int _nCellCount = 0; _nCellCount < 8; _nCellCount++) {
        int bit = ((crcTopBit & crc) != 0) ? 1 : 0;
        nCell <<= 1;
        if (bit != 0) {
          nCell |= 1;
          crc <<= 1;
          crc ^= crcPoly;
        } else {
            crc <<= 1;
        }
      }
      crcTable[i] = crc;
      crcByteTable[i] = nCell;
    }
  }
}
