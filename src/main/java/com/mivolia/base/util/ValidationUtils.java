package com.mivolia.base.util;

import com.mivolia.base.util.validator.InputValidator;
import com.mivolia.base.util.validator.WhitelistValidator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据有效性校验
 */
public class ValidationUtils {
	/**
	 * 检查用户名合法性[字母数字下划线,需要加上中文]
	 * 
	 * @param username
	 *            用户名
	 * @param min
	 *            最小长度
	 * @param max
	 *            最大长度
	 */
	public static boolean isValidUsername(final String username, final int min, final int max) {
		if (username == null || min < 0 || max <= 0 || min > max) {
			return false;
		}
		// The lookahead needs at least one letter or CJK character, so all-digit names fail; min
		// and max count characters.
		final String regex = "^(?=.*[a-zA-Z\\u4e00-\\u9fa5])[a-zA-Z0-9\\u4e00-\\u9fa5_]{" + min + "," + max + "}$";
		return matchesRegex(username, regex);
	}

	/**
	 * 检查用户名合法性[字母数字下划线,需要加上中文]，宽松规则：4-32
	 * 
	 * @param username
	 *            用户名
	 */
	public static boolean isValidUsernameDefault(final String username) {
		return username == null ? false : isValidUsername(username, 4, 32);
	}

	/**
	 * 检查账户合法性
	 * 
	 * @param account
	 *            账号
	 * @param min
	 *            最小长度
	 * @param max
	 *            最大长度
	 */
	public static boolean isValidAccount(final String account, final int min, final int max) {
		if (account == null || min < 0 || max <= 0 || min > max) {
			return false;
		}
		// Same rule with ASCII only: at least one letter, and only letters, digits and underscore.
		final String regex = "^(?=.*[a-zA-Z])[a-zA-Z0-9_]{" + min + "," + max + "}$";
		return matchesRegex(account, regex);
	}

	/**
	 * 检查账户合法性，宽松规则：4-32
	 * 
	 * @param account
	 *            账号
	 */
	public static boolean isValidAccountDefault(final String account) {
		return account == null ? false : isValidAccount(account, 4, 32);
	}

	/**
	 * 使用共享的校验器实例检查字符串合法性
	 * 
	 * @param input
	 *            验证字符串
	 */
	public static boolean isValidEmail(final String input) {
		return input == null ? false : InputValidator.getInstance().isValid(input);
	}

	/**
	 * 判断手机号码合法性
	 * 
	 * @param phoneNumber
	 *            手机号码
	 */
	public static boolean isValidPhoneNumber(String phoneNumber) {
		if (phoneNumber == null) {
			return false;
		}
		// Exactly 11 digits with a leading 1, e.g. "13800000000".
		final String regex = "^1[0-9]{10}$";
		return matchesRegex(phoneNumber, regex);
	}

	/**
	 * 字符串(字母数字中文下划线)的长度是否合法
	 * 
	 * @param str
	 *            验证字符串
	 * @param minLen
	 *            字符串最小长度
	 * @param maxLen
	 *            字符串最大长度
	 * @return 判断结果
	 */
	public static boolean isValidLengthRange(final String str, final int minLen, final int maxLen) {
		if (str == null || minLen < 0 || maxLen <= 0 || minLen > maxLen) {
			return false;
		}

		StringBuilder regex = new StringBuilder();
		regex.append("^");// 字符开始
		regex.append("[a-zA-Z0-9\\u4e00-\\u9fa5_]{");// 限制可以是：字母，数字，中文，下划线
		regex.append(minLen);
		regex.append(",");
		regex.append(maxLen);
		regex.append("}");
		regex.append("$");// 字符结束
		return matchesRegex(str, regex.toString());
	}

	/**
	 * 字符串(字母数字中文下划线)的长度是否合法，长度6-16
	 * 
	 * @param str
	 *            验证字符串
	 */
	public static boolean isValidLengthDefault(final String str) {
		return str == null ? false : isValidLengthRange(str, 6, 16);
	}

	/**
	 * 检查url长度为最大值以内的字符串合法性[http,https,ftp]
	 * 
	 * @param url
	 *            验证字符串
	 */
	public static boolean isValidUrl(final String url) {
		// Longer than 255 characters is rejected before any scheme check.
		if (url == null || url.length() > 255) {
			return false;
		} else {
			final String[] schemes = { "http", "https", "ftp" };
			return new WhitelistValidator(schemes).isValid(url);
		}
	}

	/**
	 * 检查字符串最大长度合法性
	 * 
	 * @param str
	 *            验证字符串
	 * @param maxLen
	 *            字符串最大长度
	 */
	public static boolean isWithinMaxLength(final String str, final int maxLen) {
		boolean valid = true;
		if (str == null || maxLen < 0 || str.length() > maxLen) {
			valid = false;
		} else if (str.length() == 0 && maxLen != 0) {
			valid = false;
		}
		return valid;
	}

	/**
	 * 数据有效性验证
	 * 
	 * @param input
	 *            (要验证的字符串)
	 * @param regex
	 *            (验证模式)
	 * @return boolean (true [匹配]、false [不匹配])
	 */
	private static boolean matchesRegex(final String input, final String regex) {
		// The regex is compiled on every call; the length bounds inside it change from call to
		// call.
		final Pattern pattern = Pattern.compile(regex);
		final Matcher matcher = pattern.matcher(input);
		return matcher.matches();
	}
}
