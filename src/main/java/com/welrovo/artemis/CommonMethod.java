/*
 * Finds an app string resource by its name; an unknown name yields id 0, which getString rejects
 * with an exception.
 */
package com.welrovo.artemis;

import android.content.Context;

public class CommonMethod {

	// アプリの文字列リソースを名前で取得
	public static String getResourceString(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return context.getString(id);
	}
}
