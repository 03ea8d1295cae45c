/*
 * Stand-in for SQLCipher for Android's SQLException (its native libraries cannot load
 * on the JVM under Robolectric).
 */
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

	public SQLException(String error) {
		super(error);
	}
}
