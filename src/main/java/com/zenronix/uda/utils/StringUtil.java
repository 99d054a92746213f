/*
 * Static string helpers. Null or whitespace-only strings count as having no text, and keys of the
 * form index, separator, key are split into a numeric prefix and the rest.
 */
package com.zenronix.uda.utils;

import com.zenronix.uda.UdaConstants;
import com.zenronix.uda.resolver.redis.RedisUtil;

public class StringUtil {

	public static boolean hasText(String str) {
		return str != null && str.trim().length() > 0;
	}

	public static String trimWhiteToNull(String str) {
		return hasText(str) ? str.trim() : null;
	}

	/**
	 * 根据"N@@key"格式的主键得到客户端序号N，没有"@@"时返回-1
	 */
	public static int getIndex(String key) {
		int index = key.indexOf(UdaConstants.MEM_SPLIT_FLAG);
		// For "3@@user" the prefix "3" gives 3, while a non-numeric prefix makes Integer.valueOf
		// throw NumberFormatException.
		return index == -1 ? -1 : Integer.valueOf(key.substring(0, index));
	}

	/**
	 * 根据"N@@key"格式的主键得到"@@"之后的key，没有"@@"时返回主键本身（与RedisUtil.getKey同一规则）
	 */
	public static String getKey(String key) {
		return RedisUtil.getKey(key);
	}
}
