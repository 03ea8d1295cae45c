/*
 * Progress callback; the tests sum the counts it receives to get the total bytes moved.
 */
package com.lanretia.sandbox.listener;

public interface ProgressListenner {

	/**
	 * 每次读写的字节数
	 */
	public void onProgress(int nBytes);
}
