/*
 * Splits a separator-delimited string into a Vector of TagParser records; a segment starting with
 * "c" supplies a name from after a two-character prefix, then each record's value follows a
 * three-character prefix.
 */
package app.game;

import java.util.Vector;

final public class TagParser {

	// 解析后的tag名字
	public String tagName;
	
	// 解析后的tag值
	public String tagValue;
	
	public static char separator = '|';
	

	// tag前缀
	public static final String[] tagNames = {
			"c", 
			"di", 
			"ds",
			"pc"
	};
	
	// 解析tag的方法
	final public static Vector parseTags(String str) {
		// 准备解析结果
		Vector vector = new Vector();

		// 未输入，直接返回空结果
		if (str == null || str.length() == 0) {
			return vector;
		}
		// 纯文字当作一段ds, 末尾补上分隔符
		if (str.indexOf("ds:") < 0) str = "ds:" + str;
		// Terminating the last segment lets indexOf find a separator; "hi" becomes "ds:hi|",
		// giving one record with value "hi" and null name.
		if (str.charAt(str.length() - 1) != separator) str += separator;

		// 当前剩余的字符串
		String current = str;

		// 剩余字符串存在则循环
		while (str.length() > 0) {
			// 初始化小对象（name+value）
			TagParser tagParser = new TagParser();

			// 以"c"开头时先解析名字
			if (current.startsWith(tagNames[0])) {
				// 去掉2个字符的前缀
				String rest = str.substring(2);

				// 找到分隔符位置
				int separatorIndex = rest.indexOf(separator);

				tagParser.tagName = rest.substring(0, separatorIndex);

				// 截取分隔符之后的部分
				if (separatorIndex + 1 < (rest.length() - 1)) {
					str = rest.substring(separatorIndex + 1);
				} else {
					str = "";
				}
			}

			// 去掉3个字符的前缀
			String rest = str.substring(3);

			// 找到分隔符位置
			int separatorIndex = rest.indexOf(separator);

			// 截取value，从0到第一个“|”字符
			tagParser.tagValue = rest.substring(0, separatorIndex);

			// 添加到数组
			vector.addElement(tagParser);

			// 截取分隔符之后的部分
			if (separatorIndex + 1 < (rest.length() - 1)) {
				str = rest.substring(separatorIndex + 1);
			} else {
				str = "";
			}

			current = str;
		}
		return vector;
	}
}
