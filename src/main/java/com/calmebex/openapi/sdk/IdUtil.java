/*
 * Builds log ids from the current time to the millisecond, followed by the absolute hash of a
 * random UUID's hex digits, so their length varies.
 */
package com.calmebex.openapi.sdk;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * 生成日志id
 * 
 */
public class IdUtil {

	/**
	 * SimpleDateFormat is not thread-safe, so each thread keeps its own instance.
	 */
	private static final ThreadLocal<DateFormat> df = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmss_SSS"));

	public static String getId(){
		String dateStr = df.get().format(new Date());
		return dateStr + getUUID().toString();
	}
	
	public static Integer getUUID(){
		 Integer uuid = UUID.randomUUID().toString().replaceAll("-", "").hashCode();
		 return uuid < 0 ? -uuid : uuid;
	}

	public static void main(String[] args) {
		System.out.println(IdUtil.getId());
	}
}
