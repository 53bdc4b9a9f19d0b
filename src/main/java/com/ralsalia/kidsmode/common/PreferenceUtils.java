package com.ralsalia.kidsmode.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes values in one private preferences file, with typed accessors for the parental
 * password, the security question id and answer, and a change flag.
 */
public class PreferenceUtils {
	/**
	 * Cached on the first call using the application context, so later calls reuse it whatever
	 * context they pass.
	 */
	private static SharedPreferences prefs;
	/**
	 * Not synchronized, so two threads calling first at the same moment may each fetch the
	 * preferences.
	 */
	public static SharedPreferences getPrefs(
			Context context) {
		if (prefs == null) {
			prefs = context.getApplicationContext()
					.getSharedPreferences("kids_mode_sp", Context.MODE_PRIVATE);
		}

		return prefs;
	}

	public static void putString(Context context, String key,
			String value) {
		// commit writes synchronously on the calling thread, and its success result is discarded.
		getPrefs(context).edit().putString(key, value)
				.commit();
	}

	public static String getStringOrDefault(Context context,
			String key, String def) {
		return getPrefs(context).getString(key, def);
	}

	public static String getString(Context context,
			String key) {
		return getStringOrDefault(context, key, null);
	}

	public static int getInt(Context context,
			String key, int def) {
		return getPrefs(context).getInt(key, def);
	}

	public static void putInt(Context context, String key,
			int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static void putBoolean(Context context, String key,
			boolean value) {
		getPrefs(context).edit().putBoolean(key, value)
				.commit();
	}

	public static boolean getBoolean(Context context,
			String key, boolean def) {
		return getPrefs(context).getBoolean(key, def);
	}

	public static String getParentalPassword(Context context) {
		// Returns null when no password has been stored.
		return getString(context, "parental_pwd");
	}

	public static void setParentalPassword(Context context,
			String value) {
		putString(context, "parental_pwd", value);
	}

	public static int getSecurityQuestionId(Context context) {
		// Returns -1 when no question id has been stored.
		return getInt(context, "security_question_id", -1);
	}

	public static void setSecurityQuestionId(Context context,
			int value) {
		putInt(context, "security_question_id",
				value);
	}

	public static String getSecurityAnswer(Context context) {
		// Unlike the password, a missing answer yields an empty string.
		return getStringOrDefault(context, "security_answer",
				"");
	}

	public static void setSecurityAnswer(Context context,
			String value) {
		putString(context, "security_answer", value);
	}

	public static boolean isPwdMd5Changed(Context context) {
		return getBoolean(context, "change_pwd_md5", false);
	}

	public static void markPwdMd5Changed(Context context) {
		// The flag can only be set to true through this class; nothing here clears it.
		putBoolean(context, "change_pwd_md5", true);
	}
}
