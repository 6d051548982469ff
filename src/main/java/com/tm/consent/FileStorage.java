package com.tm.consent;

import android.content.Context;
import android.util.Base64;

import com.tm.message.MessageEncoder;
import com.tm.monitoring.NetPerformMonitor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * FileStorage class provides file io get wrapping to support input/output file operations
 * with application context.
 *
 */
public class FileStorage {


    /**
     * Every static method below delegates to this single instance, so replacing it changes the
     * behaviour of the whole class.
     */
    static FileStore store = new FileStore();

    /**
    * Delete file from storage
  	* @param context Current application context
  	* @param uniqueIdentifier file name string
	*/
    public static void delete(Context context, String uniqueIdentifier) {
        store.delete(context, uniqueIdentifier);
    }


    /**
    * Read file from storage and delete it afterwards
  	* @param uniqueIdentifier file name string
  	* @return Byte array of file read
	*/
    public static byte[] readAndDelete(String uniqueIdentifier) {
        // Uses the monitor's context. The file is deleted even when reading fails or it does not
        // exist, in which case null is returned.
        return store.readAndDelete(uniqueIdentifier);
    }


    /**
    * Encode a record using the message encoder
  	* @param tag Tag of the record
  	* @param bytes content of the record
  	* @return Encoded byte array
	*/
    public static byte[] encodeRecord(byte[] tag, byte[] bytes) {
        return store.encodeRecord(tag, bytes);
    }


    /**
    * Decode a serie of records using the message encoder
  	* @param toStore byte array of all records
  	* @return Map containing the decoded records
	*/
    public static HashMap<String, ByteArrayOutputStream> decodeRecords(byte[] toStore) {
        return store.decodeRecords(toStore);
    }


    /**
    * Write a byte array to a file
  	* @param contentToStore byte array to write
  	* @param fileName name of the file
	*/
    public static void write(byte[] contentToStore, String fileName) {
        store.write(contentToStore, fileName);
    }

    /**
    * Write a byte array to a file
  	* @param contentToStore byte array to write
  	* @param fileName name of the file
	* @param mode file creation mode
	*/
    public static void write(byte[] contentToStore, String fileName, int mode) {
        store.write(contentToStore, fileName, mode);
    }

    /**
    * Write a byte array to a file
  	* @param context Application context to be used
  	* @param contentToStore byte array to write
  	* @param fileName name of the file
	* @param mode file creation mode
	*/
    public static void write(Context context, byte[] contentToStore, String fileName, int mode) {
        store.write(context, contentToStore, fileName, mode);
    }


    /**
    * Read a byte array from an internal file
  	* @param fileName of the record
  	* @return Byte array of a file
	*/
    public static byte[] read(String fileName) {
        return store.read(fileName);
    }


    /**
    * Read a byte array from a file
  	* @param context Application context to be used
  	* @param fileName of the record
  	* @return Byte array of a file
	*/
    public static byte[] read(Context context, String fileName) {
        return store.read(context, fileName);
    }


    /**
    * Check if the file is empty
  	* @param fileName of the record
  	* @return TRUE if file is empty
	*/
    public static boolean isEmpty(String fileName) {
        return store.isEmpty(fileName);
    }


    /**
     * Record format: each stored line is Base64 (NO_WRAP) of an encrypted "tag;bytes" payload,
     * ended by '\n'. NO_WRAP matters because decodeRecords splits lines on '\n'.
     */
    static class FileStore {

        public byte[] readAndDelete(String uniqueIdentifier) {
            return readAndDelete(NetPerformMonitor.getContext(), uniqueIdentifier);
        }

        public byte[] readAndDelete(Context context, String uniqueIdentifier) {
            byte[] storedContent = read(context, uniqueIdentifier);
            delete(context, uniqueIdentifier);
            return storedContent;
        }

        /**
         * Layout is tag, one ';' byte, then the content. For example, a 2-byte tag and 3-byte
         * content give a 6-byte payload with ';' at index 2. Returns null if encryption fails; the
         * error is reported, not thrown.
         */
        public byte[] encodeRecord(byte[] tag, byte[] bytes) {
            byte[] payload = new byte[tag.length + bytes.length + 1];

            System.arraycopy(tag, 0, payload, 0, tag.length);
            payload[tag.length] = ';';
            System.arraycopy(bytes, 0, payload, tag.length + 1, bytes.length);
            try {
                return Base64.encode(MessageEncoder.encryptPayload(payload, false), Base64.NO_WRAP);
            } catch (Exception e) {
                NetPerformMonitor.reportError(e);
            }
            return null;
        }

        /**
         * Splits the input on '\n', then decrypts each line. A line that fails to decode is
         * reported and skipped. Returns null when no line decoded, including empty input.
         */
        public HashMap<String, ByteArrayOutputStream> decodeRecords(byte[] toStore) {
            int fileLength = toStore.length;
            int recordsEnd = ByteAndNumberUtils.Bytes.indexOfByte(toStore, 0, (byte) '\n');
            int start = 0;
            ArrayList<byte[]> records = new ArrayList<byte[]>();

            // The loop ends once recordsEnd is not positive. So input starting with '\n' yields
            // nothing, and bytes after the last '\n' are never decoded.
            while (recordsEnd > 0 && start < fileLength) {
                int length = recordsEnd - start;
                byte[] temp = new byte[length];
                System.arraycopy(toStore, start, temp, 0, length);
                try {
                    records.add(MessageEncoder.decryptPayload(Base64.decode(temp, Base64.NO_WRAP)));
                } catch (Exception e) {
                    NetPerformMonitor.reportError(e);
                }
                start = recordsEnd + 1;
                recordsEnd = ByteAndNumberUtils.Bytes.indexOfByte(toStore, start, (byte) '\n');
            }
            // Callers must handle null here, not only an empty map.
            if (records.isEmpty()) return null;
            else {
                HashMap<String, ByteArrayOutputStream> decodedRecords = new HashMap<String, ByteArrayOutputStream>();
                for (byte[] record : records) {
                    // The split is at the first ';', so a tag can never contain ';'. For example,
                    // "ab;XY" gives marker 2, tag "ab" and a data length of 5 - 2 - 1 = 2.
                    int marker = ByteAndNumberUtils.Bytes.indexOfByte(record, 0, (byte) ';');
                    // A record is dropped if its tag is empty or it has no byte after ';'.
                    if ((marker > 0) && (marker + 1) < record.length) {
                        String tag = new String(record, 0, marker);
                        int length = record.length - marker - 1;
                        // Records with the same tag are concatenated into one buffer, in file
                        // order.
                        ByteArrayOutputStream buffer = decodedRecords.get(tag);
                        if (buffer == null) {
                            buffer = new ByteArrayOutputStream();
                            decodedRecords.put(tag, buffer);
                        }
                        try {
                            buffer.write(record, marker + 1, length);
                        } catch (Exception e) {
                            NetPerformMonitor.reportError(e);
                        } finally {
                            // Closing a ByteArrayOutputStream has no effect, so later records with
                            // this tag still append to it.
                            DataCodec.closeQuietly(buffer);
                        }
                    }
                }
                return decodedRecords;
            }
        }

        public void write(byte[] contentToStore, String fileName) {
            write(contentToStore, fileName, 32 * 1024);
        }

        public void write(byte[] contentToStore, String fileName, int mode) {
            write(NetPerformMonitor.getContext(), contentToStore, fileName, mode);
        }

        /**
         * Synchronized on the shared FileStore, so writes through this class do not interleave.
         * The trailing '\n' is the record separator decodeRecords depends on.
         */
        public synchronized void write(Context context, byte[] toStore, String fileName, int mode) {
            FileOutputStream out = null;
            try {
                // Which flags apply depends on mode. The two-argument write always passes 32 *
                // 1024.
                out = context.openFileOutput(fileName, mode);
                out.write(toStore);
                out.write('\n');
                out.flush();
            } catch (Exception e) {
                NetPerformMonitor.reportError(e);
            } finally {
                DataCodec.closeQuietly(out);
            }
        }

        public byte[] read(String fileName) {
            return read(NetPerformMonitor.getContext(), fileName);
        }

        /**
         * Returns null when the file does not exist or reading fails. The failure is reported, not
         * thrown.
         */
        public byte[] read(Context context, String fileName) {
            byte[] metaData = null;
            try {
                if (context.getFileStreamPath(fileName).exists()) {
                    FileInputStream metaFile = context.openFileInput(fileName);
                    metaData = readStream(metaFile);
                }
            } catch (Exception e) {
                NetPerformMonitor.reportError(e);
            }
            return metaData;
        }

        /**
         * Reads in 1 KB chunks until read returns 0 or less. Returns null on IOException. The
         * input stream is always closed, even on success.
         */
        public byte[] readStream(InputStream is) {
            if (is == null) return null;
            byte[] data;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int len = is.read(buffer);
                while (len > 0) {
                    out.write(buffer, 0, len);
                    len = is.read(buffer);
                }
                out.flush();
                data = out.toByteArray();
            } catch (IOException e) {
                data = null;
            } finally {
                DataCodec.closeQuietly(is);
                DataCodec.closeQuietly(out);
            }
            return data;
        }

        public boolean isEmpty(String fileName) {
            return isEmpty(NetPerformMonitor.getContext(), fileName);
        }

        /**
         * A missing or unreadable file counts as empty, the same as a zero-length one.
         */
        public boolean isEmpty(Context context, String fileName) {
            byte[] content = read(context, fileName);
            return content == null || content.length == 0;
        }

        public void delete(Context context, String uniqueIdentifier) {
            context.deleteFile(uniqueIdentifier);
        }

    }
}
