/*
 * Wraps the app-private SharedPreferences of the given name and passes getAll and edit straight
 * through; changes persist only once the caller commits or applies the returned editor.
 */
package com.lanretia.sandbox.container;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPreFile {

	private final SharedPreferences sharedfile;

	public SharedPreFile(String filename, Context context) {
		this.sharedfile = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
	}

	public SharedPreferences getSharedfile() {
		return sharedfile;
	}

	public Map<String, ?> getAll() {
		return sharedfile.getAll();
	}

	public SharedPreferences.Editor edit() {
		return sharedfile.edit();
	}
}
