package com.brineza.tsa.client;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

/** 示例：time-stamps a file's SHA-256 digest at the service in TSA_URL, verifies and parses it. */
public class TsaClientExample {

	public static void main(String[] args) throws Exception {
		String url = System.getenv("TSA_URL");
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(args[0])));
		String ts = TsaClientMain.signTimeStamp(digest, "SHA256", true, url);
		System.out.println(ts);
		System.out.println(TsaClientMain.verifyTimeStamp(ts.getBytes(), digest, url));
		System.out.println(TsaClientMain.parseTimeStamp(ts.getBytes()));
	}
}
