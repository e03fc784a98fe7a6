/*
 * Holds one record's fields as public values. toString joins kind, level, title, detail, extra and
 * time with "|" and leaves data out, for example 1|2|t|d|e|1000.
 */
package com.fendedex.model;

import android.text.TextUtils;

final class ServerRecord {
	
	public int kind;
	public int level;
	public String title;
	public String detail;
	public String extra;
	public String data;
	public long time;

	@Override
	public final String toString() {
		return TextUtils.join("|", new Object[] { kind, level, title, detail,
				extra, time });
	}
}
