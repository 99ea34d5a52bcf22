/*
 * Splits a string of the form key="value"&key2="value2" into a map. A later duplicate key
 * overwrites an earlier one, and null input gives an empty map.
 */
package com.quadania.websdk.payment.util;

import java.util.HashMap;
import java.util.Map;

public class OrderParser {
	/**
	 * 解析如key="value"&key2="value2"的遵循URL规范但又无法直接通过android.net.Uri方法解析的字符串。
	 * <p>注意:未做解码处理，请先通过对其进行URLDecode解码，然后再调用本方法。
	 * @param uri
	 * @return
	 */
	public static Map<String,String> parse(String uri)
	{
		Logger.getInstance().log("----------ParseOrderUtils-----------> " + uri);
		Map<String,String> map = new HashMap<String,String>();
		if (uri == null)
		{
			return map;
		}
		
		String[] paramTemp = uri.split("&");
		if (paramTemp == null)
		{
			return map;
		}
		
		for (String s : paramTemp)
		{
			// For example, a="1:2" becomes a:1:2", then a:1:2, then ["a","1:2"]. The limit of 2
			// keeps colons in the value.
			String param = s.replaceAll("=\"", ":"); //key="value" 变为 key:value"
			String single[] = param.substring(0, param.length()-1).split(":", 2); //去掉末尾的引号，只在第一个冒号处分开
			map.put(single[0], single[1]);
		}

		return map;
	}
}
