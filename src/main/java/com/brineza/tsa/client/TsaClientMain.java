/*
 * Static helpers that sign, verify and parse timestamps through TsaClient. Each helper allocates a
 * fresh Timestamp by reference, makes one native call and treats a negative return as failure. On
 * failure it fetches GetLastErrorInfo and prints it. Parsing turns the filled structure into a map
 * of trimmed strings, with the time reformatted.
 */
package com.brineza.tsa.client;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.HashMap;
import java.util.Map;

/**
 * 时间戳服务Java类，JNA实现，调用动态库
 *
 */
public class TsaClientMain {

	public static Map<String, String> tsamap;
	/**
	 * Set only when signing fails, and not cleared by a later success.
	 */
	public static String errorinfo;

	/**
	 * Decodes each buffer with the platform default charset; trim strips the NUL padding along
	 * with spaces.
	 */
	private static Map<String, String> readTSInfo(TsaClient.Timestamp ts) {
		Map<String, String> datamap = new HashMap<String, String>();
		// 解析并重新格式化时间字符串
		DateTimeFormatter format = new DateTimeFormatterBuilder().appendPattern("yyyyMMddHHmmss")
				.appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).toFormatter();
		// Stays empty if the time cannot be parsed, so the map still gets a "datetime" entry with
		// an empty value.
		String datetime = "";
		LocalDateTime date;
		try {
			// The trailing Z is removed and the fraction, zero to nine digits, is optional, so
			// fourteen digits followed by ".5Z" parse to half a second.
			date = LocalDateTime.parse(new String(ts.time).trim().replace("Z", ""), format);
			// Always writes seven fraction digits, so half a second comes out as ".5000000" and
			// anything below 100 ns is dropped.
			datetime = date.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss.SSSSSSS"));
		} catch (DateTimeParseException e) {
			e.printStackTrace();
		}

		datamap.put("timeStamp", new String(ts.timestamp).trim());
		datamap.put("serialNumber", new String(ts.serialNumber).trim());
		datamap.put("digestAlgOid", new String(ts.digestAlgOid).trim());
		datamap.put("digest", new String(ts.digest).trim());
		datamap.put("datetime", datetime);
		datamap.put("issuerSerialNumber", new String(ts.issuerSerialNumber).trim());
		datamap.put("issuerSubject", new String(ts.issuerSubject).trim());
		datamap.put("certData", new String(ts.certData).trim());
		datamap.put("signedData", new String(ts.signedData).trim());
		datamap.put("signature", new String(ts.signature).trim());
		return datamap;
	}

	/**
	 * 签发时间戳<br>
	 * 
	 * @param digest:
	 *            需要做时间戳计算的摘要数据
	 * @param digestAlg:
	 *            摘要算法
	 * @param needCert:
	 *            时间戳中是否包含时间戳签名证书
	 * @param url:
	 *            时间戳服务地址
	 * @return 成功返回时间戳数据，失败返回"0"
	 * 
	 */
	public static String signTimeStamp(byte[] digest, String digestAlg, Boolean needCert, String url) {
		int ret = 0;
		String tsData = "";
		// A new structure per call starts with zeroed buffers, so no data from an earlier call
		// remains.
		TsaClient.Timestamp ts = new TsaClient.Timestamp.ByReference();
		ret = TsaClient.INSTANCE.RequestTS(digest, digest.length, digestAlg, needCert, url, ts);
		// Failure returns the string "0" rather than null, so callers must compare against it.
		if (ret < 0) {
			tsData = TsaClient.INSTANCE.GetLastErrorInfo();
			System.out.println("时间戳生成错误，返回值：" + ret + "详细信息：" + tsData);
			errorinfo = tsData;
			return "0";
		} else {
			// Only the encoded timestamp is returned; the other parsed fields are discarded.
			tsData = new String(ts.timestamp).trim();
		}
		return tsData;
	}

	/**
	 * 验证时间戳<br>
	 * 
	 * @param ts:
	 *            时间戳数据
	 * @param digest:
	 *            原始摘要数据
	 * @param url:
	 *            时间戳服务地址
	 * @return 成功返回true，失败返回false
	 * 
	 */
	public static boolean verifyTimeStamp(byte[] ts, byte[] digest, String url) {
		int ret = 0;
		String tsData = "";
		TsaClient.Timestamp tsVerify = new TsaClient.Timestamp.ByReference();
		ret = TsaClient.INSTANCE.VerifyTSOnline(ts, ts.length, digest, digest.length, url, tsVerify);
		if (ret < 0) {
			tsData = TsaClient.INSTANCE.GetLastErrorInfo();
			System.out.println("验证时间戳错误，返回值：" + ret + "详细信息：" + tsData);
		}
		// Only an exact zero counts as verified; positive codes also yield false, without logging.
		if (ret == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 解析时间戳<br>
	 * 
	 * @param ts:
	 *            时间戳数据
	 * @return 解析结果，失败时包含errorDate错误信息
	 */
	public static Map<String, String> parseTimeStamp(byte[] ts) {
		Map<String, String> tpmap = new HashMap<String, String>();
		TsaClient.Timestamp tsParse = new TsaClient.Timestamp.ByReference();

		int ret = TsaClient.INSTANCE.ParseTS(ts, ts.length, tsParse);
		String tsData = "";
		// The failure map holds only the "errorDate" key, which lets callers tell it apart from a
		// parsed result.
		if (ret < 0) {
			tsData = TsaClient.INSTANCE.GetLastErrorInfo();
			System.out.println("解析时间戳错误，返回值：" + ret + "详细信息：" + tsData);
			tpmap.put("errorDate", tsData);
			return tpmap;
		}
		return readTSInfo(tsParse);
	}
}
