/*
 * Binds a native time-stamp library through JNA, so it can request a timestamp, verify one online
 * and parse one, and fetch the text of the last error. Each of the three operations fills a
 * caller-supplied Timestamp structure. That structure is a fixed block of byte buffers, and JNA
 * lays it out in the order getFieldOrder lists.
 */
package com.brineza.tsa.client;

import com.sun.jna.Function;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 时间戳服务api，JNA实现，调用动态库
 *
 */
public interface TsaClient extends StdCallLibrary {
	/**
	 * Loaded once when the interface is first used, with stdcall conventions on Windows and C
	 * conventions elsewhere. If the "Tsa.Client" library cannot be found, that first use fails.
	 */
	TsaClient INSTANCE = Native.loadLibrary("Tsa.Client", TsaClient.class, Collections.singletonMap(
			OPTION_CALLING_CONVENTION, Platform.isWindows() ? STDCALL_CONVENTION : Function.C_CONVENTION));

	/**
	 * nLen carries the digest's byte count, because the native side receives only a raw array.
	 */
	public int RequestTS(byte[] digest, int nLen, String digestAlg, Boolean needCert, String tsaSvrUrl,
			Timestamp ts);

	public int VerifyTSOnline(byte[] ts, int tsLen, byte[] digest, int nLen, String tsaSvrUrl, Timestamp tsRet);

	public int ParseTS(byte[] ts, int tsLen, Timestamp tsRet);

	/**
	 * Meant to be read right after a call returns a negative code, to get the matching error text.
	 */
	public String GetLastErrorInfo();

	public static class Timestamp extends Structure {
		public static class ByReference extends Timestamp implements Structure.ByReference {
		}

		/**
		 * Fixed 1024-byte buffers written by the native side; Java decodes them as text and trims
		 * the trailing zero padding.
		 */
		public byte[] serialNumber = new byte[1024];
		public byte[] digestAlgName = new byte[1024];
		public byte[] digestAlgOid = new byte[1024];
		public byte[] digest = new byte[1024];
		public byte[] time = new byte[1024];
		public byte[] issuerSerialNumber = new byte[1024];
		public byte[] issuerSubject = new byte[1024];

		/**
		 * These buffers hold the larger encoded blobs and are 20480 bytes each.
		 */
		public byte[] timestamp = new byte[1024 * 20];
		public byte[] certData = new byte[1024 * 20];
		public byte[] signedData = new byte[1024 * 20];
		public byte[] signature = new byte[1024 * 20];

		/**
		 * The order here must match the native struct; reordering the names would shift every
		 * field offset.
		 */
		protected List<String> getFieldOrder() {
			return Arrays.asList("serialNumber", "digestAlgName", "digestAlgOid", "digest", "time", "issuerSerialNumber",
					"issuerSubject", "timestamp", "certData", "signedData", "signature");
		}
	}
}
