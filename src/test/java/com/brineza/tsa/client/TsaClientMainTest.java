/*
 * Exercises signing, verifying and parsing of time-stamps against the service at the address in
 * TSA_URL, with every test signing the same fixed digest. Tests share only the static URL and
 * DIGEST; failures are checked through the "0" return and the static errorinfo field.
 */
package com.brineza.tsa.client;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** The three jobs against the stand-in service that TSA_URL names (see stubs/run). */
public class TsaClientMainTest {

	private static final String URL = System.getenv("TSA_URL");
	/**
	 * This ASCII text is exactly 32 bytes, the length of a SHA-256 digest.
	 */
	private static final byte[] DIGEST = "a 32-byte digest of some content".getBytes();

	private static String sign(boolean needCert) {
		return TsaClientMain.signTimeStamp(DIGEST, "SHA256", needCert, URL);
	}

	@Test
	public void signsWithCertificateOnlyWhenAsked() {
		assertEquals("", TsaClientMain.parseTimeStamp(sign(false).getBytes()).get("certData"));
		assertFalse(TsaClientMain.parseTimeStamp(sign(true).getBytes()).get("certData").isEmpty());
	}

	@Test
	public void verifiesOnlyAgainstItsOwnDigest() {
		byte[] ts = sign(false).getBytes();
		assertTrue(TsaClientMain.verifyTimeStamp(ts, DIGEST, URL));
		// Same length but different content, so only the digest mismatch can make verification
		// fail.
		assertFalse(TsaClientMain.verifyTimeStamp(ts, new byte[32], URL));
	}

	@Test
	public void parsesFields() {
		String ts = sign(true);
		Map<String, String> fields = TsaClientMain.parseTimeStamp(ts.getBytes());
		assertEquals(ts, fields.get("timeStamp"));
		// %064X writes the unsigned value as 64 uppercase hex digits, two per byte, keeping
		// leading zeros.
		assertEquals(String.format("%064X", new BigInteger(1, DIGEST)), fields.get("digest"));
		assertEquals("2.16.840.1.101.3.4.2.1", fields.get("digestAlgOid"));
		LocalDateTime time = LocalDateTime.parse(fields.get("datetime"), DateTimeFormatter.ofPattern("yyyyMMddHHmmss.SSSSSSS"));
		// Allows up to a minute of clock difference either way from the current UTC time.
		assertTrue(Math.abs(Duration.between(time, LocalDateTime.now(ZoneOffset.UTC)).getSeconds()) < 60);
	}

	@Test
	public void failuresTakeTheErrorPath() {
		assertEquals("0", TsaClientMain.signTimeStamp(DIGEST, "NOSUCHDIGEST", true, URL));
		// errorinfo is static, so it must be read right after the failing call, before another
		// call can change it.
		assertEquals("unknown digest algorithm", TsaClientMain.errorinfo);
		// Input that is not a time-stamp yields a map whose only key is errorDate.
		assertEquals(Collections.singleton("errorDate"), TsaClientMain.parseTimeStamp("no time-stamp".getBytes()).keySet());
	}
}
