package com.tm.message;

import android.util.Base64;

import com.tm.config.ConfigLoader;
import com.tm.config.CoreConfig;
import com.tm.location.NetworkUtils;
import com.tm.monitoring.NetPerformMonitor;
import com.lanberio.runtime.RuntimeHub;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.DeviceIdentity;
import com.tm.prefs.MessageCounters;
import com.tm.prefs.PublisherStore;
import com.tm.consent.DataCodec;
import com.tm.consent.Logger;
import com.tm.consent.sysprop.SystemPropertyReader;
import com.tm.wifi.NetworkSnapshot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.Formatter;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds upload messages: hex header, tagged hex fields, checksum, then the Base64 payload.
 */
public class MessageEncoder
{

	/**
	 * Computes the scheme id from the stored version code and stores it
	 * 
	 * @return the scheme id for a message
	 */
	static int getMessageLength()
	{				
		int len = NetPerformMonitor.getStoredVersionCode();
		// Clamps to 0..4096, then offsets. Example: 12 gives 0xE08C0C; 5000 or -1 gives 0xE09C00.
		// Stored in AppPrefs on every call.
		if ((len < 0) || (len > 4096)) {
			len = 4096;
		}
		int l = len;
		l += 0xE08C00;
		AppPrefs.setSchemeId(l);
		return l;
	}

	/**
	 * Build the message based on the given json message
	 * 
	 * @param message
	 *            json message
	 * @param useGzip
	 *            flag to compress the data
	 * @param encrypt
	 *            flag to encrypt the data
	 * @param appendTxStats
	 *            flag to append the transmission statistics
	 * @param txCounter
	 *            counters of successful, failed and dropped transmissions
	 * @param txFlagsCurrentMessage
	 *            tx flags affiliated to this message
	 * @param type
	 *            message type id
	 * @return built message string
	 */
	static String buildMessage(String message, boolean useGzip, boolean encrypt, boolean appendTxStats,
			MessageCounters txCounter, TxFlags txFlagsCurrentMessage, UploadParams.MessageType type)
	{
		StringBuilder sb = null;
		StringBuilder sbData = null;
		StringBuilder hdSb = null;
		Formatter format = null;
		String result;
		
		CoreConfig config = NetPerformMonitor.getConfig();

		boolean appendStats = appendTxStats && (txCounter != null);
		
		try
		{	
			sb = new StringBuilder();
			sbData = new StringBuilder();
			
			hdSb = new StringBuilder();
			// Header: "00E6", eight hex digits from getMessageLength, gzip digit, encryption
			// digit, "A3".
			hdSb.append("00E6");
			format = new Formatter();
			format.format("%08X", getMessageLength());
			hdSb.append(format.toString());
			// compression flag
			if (useGzip)
			{
				hdSb.append("1");
			} 
			else
			{
				hdSb.append("0");
			}
			// encryption flag
			if (encrypt) {
				// Encrypted messages use encryptPayload with an RSA-wrapped random key below.
				hdSb.append("2");
			} else if (encrypt) {
				hdSb.append("1");
			}
			else
			{
				hdSb.append("0"); // no encryption	
			}
			
			hdSb.append("A3");
			
			// Each field is tag, value length in bytes as two hex digits, then the hex value.
			// Example: tagField("12", "0005") gives "12020005".
			sbData.append(tagField("10", String.format("%02X", type.getId())));
			sbData.append(tagField("11", "00000000"));
			sbData.append(tagField("12", String.format("%04X", txFlagsCurrentMessage.getMessageNumber())));
			if (appendStats)
			{
				sbData.append(tagField("13", String.format("%02X", txFlagsCurrentMessage.getTxAttempted())));
				sbData.append(tagField("14", String.format("%04X", txCounter.getSuccess())));
				sbData.append(tagField("15", String.format("%04X", txCounter.getFailed())));
				sbData.append(tagField("16", String.format("%04X", txCounter.getDropped())));
			}
			sbData.append(tagField("17", DeviceIdentity.getRandomId2()));
			sbData.append(tagField("18", DeviceIdentity.getRandomId3()));
			
			sbData.append(buildCarrierFields());
			sbData.append(tagField("1B", String.format("%016X", config.getConfigId())));
			// Each optional field has its own try, so a failure drops only that field.
			try
			{
				// An empty value still writes the tag with length 0, such as "1C00".
				sbData.append(tagField("1C", encodeLimitedValue(NetPerformMonitor.getPackageName())));
			} 
			catch (Exception e)
			{
			}
			try
			{
				sbData.append(tagField("1D", encodeLimitedValue(NetPerformMonitor.getAppVersionName())));
			} 
			catch (Exception e)
			{
			}
			try
			{
				sbData.append(tagField("1E", encodeLimitedValue(String.valueOf(NetPerformMonitor.getAppVersionCode()))));
			} 
			catch (Exception e)
			{
			}
			try
			{
				sbData.append(tagField("1F", encodeLimitedValue(NetPerformMonitor.getAppName())));
			} 
			catch (Exception e)
			{
			}
			try
			{
				String lb = (encodeLimitedValue(config.getLibraryName()));
				// Library name and publisher are left out entirely when empty.
				if ((lb != null) && (lb.length() > 0))
				{
					sbData.append(tagField("20", lb));
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				sbData.append(tagField("21", String.format("%08X", NetPerformMonitor.getConfig().getVersionCode())));
			}
			catch (Exception e)
			{
			}
			try
			{
				sbData.append(tagField("22", String.format("%016X", ConfigLoader.getLastLoadedId())));
			} 
			catch (Exception e)
			{
			}
			try
			{
				sbData.append(tagField("25", String.format("%02X", config.isProduction() ? 0x01 : 0x00)));
			} 
			catch (Exception e)
			{
			}
			
			try
			{
				String publisher = encodeLimitedValue(PublisherStore.getPublisher());
				if ((publisher != null) && (publisher.length() > 0))
				{
					sbData.append(tagField("26", publisher));
				}
			} 
			catch (Exception e)
			{
			}
			// Length of the clear data block in bytes as four hex digits.
			String ln = computeLengthPrefix(sbData.toString());
			
			DataCodec.closeQuietly(format);
			
			String headerANDDataNoCS = hdSb.toString()+ln+sbData.toString();
			// The checksum covers header, length and clear data, so it must be taken before the
			// data is transformed below.
			String headerANDData = DataCodec.crc64HexOfString(headerANDDataNoCS, 0).toUpperCase();
			// Only the data block is transformed, with a seed from the same CRC; header and length
			// stay readable.
			sbData = new StringBuilder(DataCodec.xorHexWithSeed(sbData.toString(), DataCodec.crc64OfHex(headerANDDataNoCS)));
			
			sbData.insert(0, hdSb.toString() + ln);
			
			sb.append(sbData.toString());
			sb.append("");

			// The checksum sits between the tagged block and the Base64 payload.
			sb.append(headerANDData);
			
			byte[] payLoad = message.getBytes("utf-8");
			
			// Compression comes before encryption, since ciphertext does not compress.
			if (useGzip)
			{
				// gzip the message
				payLoad = DataCodec.gzipCompress(payLoad);
			} 
			
			if (encrypt) {
				payLoad = encryptPayload(payLoad, true);  // random AES key wrapped with RSA
			}
			
			sb.append(toBase64(payLoad));
			
			result = sb.toString();
		}
		catch (Throwable e)
		{
			// fallback encoding
			result = "00E00B0000" + ReportWriter.formatTimestamp(false, new Date()) + "b{exception{" + e.toString() + "}}";
		}
		finally
		{
			DataCodec.closeQuietly(format);
		}

		return result;
	}

	private static String computeLengthPrefix(String valueToLength)
	{
		// Two hex characters per byte. Example: "0A0B0C" gives "0003".
		int ln = valueToLength.length() / 2;
		return String.format("%04X", ln);
	}

	private static String tagField(String tag, String valueToLength)
	{
		// The value must be a hex string of even length.
		return tag + String.format("%02X", (valueToLength.length() / 2)) + valueToLength;
	}

	private static String encodeLimitedValue(String value)
	{
		// Null and empty give "". Others are trimmed, cut to 100 characters and hex-encoded in the
		// platform charset.
		if ((value == null) || (value.length() == 0))
			return "";
		value = value.trim();
		if (value.length() > 100)
		{
			value = value.substring(0, 100);
		}
		return DataCodec.toHex(value.getBytes());
	}

	/**
	 * Retrieves the deviceId of the current device and converts it via CRC64 in
	 * HEX representation
	 * 
	 * @return CRC64 encoded device id
	 */
	static String getDeviceId()
	{
		if (!NetPerformMonitor.getConfig().isDeviceIdEnabled())
		{
			// Sixteen zeros when device ids are disabled.
			return String.format("%016x", 0);
		}
		String deviceId = DeviceIdentity.getDeviceId();
		// A stored id is reused, so the first source chosen stays fixed.
		if (deviceId.length() != 0)
		{
			return DataCodec.crc64HexOfString(deviceId, 1);
		}
		boolean hasImei = false;
		boolean hasMac = false;
		boolean hasDevId = false;
		String imei = "";
		String mac = "";
		String devID = "";
		if (NetPerformMonitor.getPhoneStateProvider().hasPhonePermission())
		{
			try
			{
				imei = RuntimeHub.getNetworkProvider().getTypeAllocationCode();
				imei = normalizeId(imei);

				// Needs at least 14 characters after normalizing; keeps the first 14.
				if (imei.length() >= 14)
				{
					hasImei = true;
					imei = imei.substring(0, 14);
				}
			} 
			catch (Exception e)
			{
				Logger.logException(MessageEncoder.class, e);
			}
		}

		try
		{
			NetworkSnapshot wifiInfo = RuntimeHub.getWifiProvider().getConnectionInfo();

			if (wifiInfo != null)
				mac = wifiInfo.getMacAddress();
			else
				mac = "";

			mac = normalizeId(mac);

			if (mac.length() >= 12)
			{
				hasMac = true;
			}
		} 
		catch (Exception e)
		{
			Logger.logException(MessageEncoder.class, e);
		}

		try
		{
			String fulDevId = SystemPropertyReader.getSystemProperty("ro.serialno");
			devID = normalizeId(fulDevId);			
			hasDevId = (devID.length()>=8);

		} 
		catch (Exception e)
		{
			Logger.logException(MessageEncoder.class, e);
		}

		// Precedence is IMEI, then MAC, then serial. The id is stored with its prefix, so later
		// calls hash the same string.
		if (hasImei)
		{
			String v = "imei" + imei;
			DeviceIdentity.setDeviceId(v);
			return DataCodec.crc64HexOfString(v, 1);
		} 
		else if (hasMac)
		{
			String v = "mac" + mac;
			DeviceIdentity.setDeviceId(v);
			return DataCodec.crc64HexOfString(v, 1);
		} 
		else if (hasDevId) {
			String v = "serial" + devID;
			DeviceIdentity.setDeviceId(v);
			return DataCodec.crc64HexOfString(v, 1);
		}
		
		Random random = new SecureRandom();
		byte[] randomBytes = new byte[8];

		random.nextBytes(randomBytes);
		DeviceIdentity.setDeviceId(DataCodec.toHex(randomBytes));
		return DataCodec.toHex(randomBytes);
	}

	private static String normalizeId(String imei)
	{
		final String replaceStrings[] = { ":", " ", ".", "_", "-" };
		
		for (int i = 0; i < replaceStrings.length; i++)
		{
			try
			{
				imei = imei.replaceAll(replaceStrings[i], "");
			} 
			catch (Exception e)
			{
			}
		}
		// Lowercase, so ids differing only in case give the same value.
		return imei.trim().toLowerCase();
	}

	private static String buildCarrierFields()
	{
		String networkCode, simCode;
		try
		{
			networkCode = encodeOperatorCode(RuntimeHub.getNetworkProvider().getNetworkOperator());
			simCode = encodeOperatorCode(NetworkUtils.getSimCellInfo().getMccMnc());
		} 
		catch (Exception e)
		{
			Logger.logException(MessageEncoder.class, e);
			// A failure in either lookup zeroes both codes.
			networkCode = "00000000";
			simCode = "00000000";
			return tagField("19", networkCode) + tagField("1A", simCode);
		}

		return tagField("19", networkCode) + tagField("1A", simCode);
	}

	private static String encodeOperatorCode(String strOperatorPlain)
	{
		try
		{
			// The first three digits are the MCC and the rest the MNC, four hex digits each.
			// Example: "26201" gives "01060001". "01" and "001" encode the same. Short,
			// non-numeric or null input gives "00000000".
			int mcc = Integer.parseInt(strOperatorPlain.substring(0, 3));
			int mnc = Integer.parseInt(strOperatorPlain.substring(3));
			String op = String.format("%04X%04X", mcc, mnc);
			return op;
		} 
		catch (Exception e)
		{
			Logger.logException(MessageEncoder.class, e);
			return "00000000";
		}
	}

	/**
	 * Compresses the provided string, encrypts it using AES and returns it
	 * base64 encoded
	 * @param jsonData the text to encode
	 * @return an extended version of base64
	 */
	static String compressAndEncode(String jsonData)
	{
		try
		{
			byte[] payload = DataCodec.gzipCompress( jsonData.getBytes("utf-8"));
			// The UID prefix lets decodeString tell encrypted text from plain gzip. On failure the
			// input is returned unchanged.
			return MessageEncoder.UID + MessageEncoder.toBase64(MessageEncoder.encryptPayload(payload, false));
		} 
		catch (Exception e)
		{
			Logger.logException(MessageEncoder.class, e);
		}
		return jsonData;
	}

	static String decodeString(String string)
	{
		try
		{
			// Without the prefix the text is read as plain Base64 gzip. Any failure returns the
			// input unchanged.
			if (string.startsWith(MessageEncoder.UID))
			{
				string = new String(DataCodec.gzipDecompress(decryptPayload(fromBase64(string.substring(MessageEncoder.UID.length())))), "utf-8");
			} else
			{
				string = new String(DataCodec.gzipDecompress(fromBase64(string)), "utf-8");
			}
		} 
		catch (Exception e)
		{
			Logger.logException(MessageEncoder.class, e);
		}
		return string;
	}

	private static String toBase64(byte[] byte1)
	{
		return Base64.encodeToString(byte1, Base64.NO_WRAP);
	}

	private static byte[] fromBase64(String byte1)
	{
		return Base64.decode(byte1, Base64.NO_WRAP);
	}

	
	private static final String symmetricKeyString = "uWik/NELHfuwDkm/7qXPCnkwotuDuVZA7e1clVBMBd8=";
	
	
	private static final String asymmetricModulusString = "yG22dzujL5c/a8ZtR25EUVZa/mBDvQ7Nnqnhhchh+X1TfmHOPyeWJ8GU+gXMxdK5lIU++9TQx3nrqU8oz3Tg9hC3mVpcktDi/Fm3DNhNAoNWPTt8+rrr7Xe47ABRUmC49crMRSxXK0uDKmEuoeniW3y9LFnPBt3qdHGCconB99gyVMV+qRYLyNGPgOBLmN5iEODjBIgxwJ3pXHJL5F893jE0XE7sACX11kriZa6yDsvFQnvXlD9g+6AMprsw46nlOg4hPkbEUJxZRQTdjEjVYOPcyysIwueL6hkjH2Y596zeOZMnxjhupc6DadjkQepJ73K1uKsuGWiRzPcWPUjeIQ==";
	private static final String asymmetricExponentString = "AQAB";
	
	private static final String UID = "_11";

	// Salt appended to the subject before hashing
	private static final byte[] HASH_SALT = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	
	/**
	 * Encrypts the given payload with AES. In asymmetric mode a random AES key
	 * is used and prepended encrypted with the RSA public key, otherwise the
	 * fixed key is used.
	 * 
	 * @param payload
	 *            data to encrypt
	 * @param asymmetric
	 *            if the AES key shall be random and wrapped with RSA
	 * @return a encrypted byte buffer
	 */
	public static byte[] encryptPayload(byte[] payload, boolean asymmetric)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException, InvalidKeySpecException
	{
		// Output is the RSA-wrapped key (asymmetric mode only), then the 16-byte IV, then the
		// ciphertext.
		SecretKeySpec skeySpec;
		// aes key and its rsa encrypted form
		byte[] key;
		byte[] ek = null;
		if (asymmetric) {

			// A 32-byte key selects AES-256.
			key = new byte[32];
			// generate random key
			SecureRandom sr = new SecureRandom();

			sr.nextBytes(key);
			byte[] modulus = Base64.decode(asymmetricModulusString, Base64.NO_WRAP);
			byte[] exponent = Base64.decode(asymmetricExponentString, Base64.NO_WRAP);
			
			// Signum 1 keeps a leading byte with its high bit set from being read as negative.
			BigInteger m = new BigInteger(1, modulus);
			
		    BigInteger e = new BigInteger(1,exponent);
		    
		    RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
		    
	        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	        PublicKey pk = keyFactory.generatePublic(keySpec);

			Cipher cipherRSA = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipherRSA.init(Cipher.ENCRYPT_MODE, pk);
			ek = cipherRSA.doFinal(key);
			skeySpec = new SecretKeySpec(key, "AES");
		} else {
			skeySpec = new SecretKeySpec(Base64.decode(symmetricKeyString, Base64.NO_WRAP), "AES");
		}
		
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		// With no IV given, CBC init makes a random one, read back with getIV.
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] ciphertext = cipher.doFinal(payload);
		byte[] iv = cipher.getIV();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		if (ek != null) {
			bos.write(ek);
		}
		bos.write(iv);
		bos.write(ciphertext);
		
		byte[] rv = bos.toByteArray();
		
		DataCodec.closeQuietly(bos);
		
		return rv;
	}

	public static byte[] decryptPayload(byte[] payload) 
	{
		
		byte[] keyStart = Base64.decode(symmetricKeyString, Base64.NO_WRAP);
		SecretKeySpec skeySpec = new SecretKeySpec(keyStart, "AES");
		
		// Reads only the symmetric layout: 16-byte IV, then ciphertext. Null, 16 bytes or fewer,
		// or any failure gives null.
		if ( (payload != null) && (payload.length > 16) ) {
			try 
			{
				
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			
				byte[] iv = new byte[16];
				System.arraycopy(payload, 0, iv, 0, 16);
			
				cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));			
				byte[] result = cipher.doFinal(payload, 16, payload.length-16);
			
				return result;
			} 
			
			catch (Exception e)
			{
				Logger.logException("MessageEncoder", e);
			}
		}
		return null;
	}
	
	/**
	 * Hashes the salted string with SHA-256 and packs the first seven bytes
	 * into a long value
	 * @param subjectString the text to hash
	 * @return the hash value, 0 for empty input or on error
	 */
	public static long hashToLong(String subjectString) 
	{
		// Only seven bytes are packed, so the result is within 0..2^56-1 and never negative.
		long res = 0;
		
		try {
			if ( (subjectString == null) || (subjectString.length() == 0) )
				return 0;
			
			byte[] subject = subjectString.getBytes("utf-8");			
			// The eight salt bytes go after the subject.
			byte[] input = new byte[subject.length + 8];
			
			System.arraycopy(subject, 0, input, 0, subject.length);
			int offs = subject.length;
			input[offs++] = HASH_SALT[0];
			input[offs++] = HASH_SALT[1];
			input[offs++] = HASH_SALT[2];
			input[offs++] = HASH_SALT[3];
			input[offs++] = HASH_SALT[4];
			input[offs++] = HASH_SALT[5];
			input[offs++] = HASH_SALT[6];
			input[offs++] = HASH_SALT[7];
			
			java.security.MessageDigest hashMethod = java.security.MessageDigest.getInstance("SHA-256");
			hashMethod.update(input);
			byte[] hash = hashMethod.digest();
			
			// Byte i fills bits 8i to 8i+7. Example: hash bytes 0x01, 0x02 give low bits 0x0201.
			// The & 0xFF keeps negative bytes from sign-extending.
			for ( int i = 0; i<7; i++)
			{
				// mask every byte and push to the right position of the long
				res = res | ((long)(hash[i] & 0xFF))<<(i*8);				
			}			
		}
		catch (Exception e) {
			Logger.logException("MessageEncoder", e);
			res  = 0;			
		}
		return res;
	}

}
