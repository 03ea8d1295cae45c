/*
 * Declares a file store addressed by container-relative paths. Files come in from paths, streams,
 * File objects or appended bytes and are read back as bytes or text. It also offers copy-out,
 * size, MD5, existence, listing and deletion.
 */
package com.lanretia.sandbox.container;

import com.lanretia.sandbox.listener.ProgressListenner;

import java.io.File;
import java.io.InputStream;

public interface FileContainer {

	public boolean putFile(String srcFile, String toFile);

	public boolean putFile(InputStream srcStream, String toFile);

	/**
	 * Same as the two-argument stream form, but also takes a ProgressListenner for the copy.
	 */
	public boolean putFile(InputStream srcStream, String toFile, ProgressListenner listenner);

	public boolean putFile(File file, String toFile);

	public boolean appendFile(byte[] byteArr, String toFile);

	public boolean copyFileOut(String srcFile, String toFile);

	public boolean copyFileOut(String srcFile, String toFile, ProgressListenner listenner);

	public byte[] getBytes(String file);

	public String getStr(String file);

	public long getFileSize(String file);
	
	public String getFileMD5(String filepath);

	public boolean deleteFile(String filepath);

	public boolean isExistFile(String filepath);

	public File getFile(String filePath);

	public File[] containsFiles(String filepath);

	public void deleteAll();
	
	public String getFileBasePath();
}
