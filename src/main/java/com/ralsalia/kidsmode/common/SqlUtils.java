package com.ralsalia.kidsmode.common;

import android.text.TextUtils;

import java.util.Locale;

public class SqlUtils {

	/**
	 * Builds an SQL "IN" clause.
	 * <p/>
	 * eg: buildInClause("name", values) with values a and b
	 * returns "name IN (a, b)".
	 */
	public static String buildInClause(String fieldName, Iterable<?> values) {
		StringBuilder builder = new StringBuilder();
		// Each value's toString() text is inserted unquoted. An empty iterable gives "name IN ()".
		String address = TextUtils.join(", ", values);
		builder.append(String.format(Locale.ENGLISH, "%s IN (%s)", fieldName, address));
		return builder.toString();
	}
}
