/*
 * Implements FileContainer on a per-user directory, resolving each relative path against
 * internalFileBasePath with EmmStorageUtil.buildRealFilePath. Content writes go to CryptFileHead's
 * writing and copying calls and content reads to its reading calls. Existence, listing, deletion
 * and MD5 work on the stored files directly through java.io.File. The base directory is created
 * only in the constructor.
 */
package com.lanretia.sandbox.container;

import android.content.Context;

import com.lanretia.sandbox.EmmStorageUtil;
import com.lanretia.sandbox.crypt.CryptFileHead;
import com.lanretia.sandbox.listener.ProgressListenner;
import com.lanretia.sandbox.util.FileControl;
import com.lanretia.sandbox.util.MD5FileUtil;
import com.lanretia.sandbox.util.StringUtil;

import java.io.File;
import java.io.InputStream;

public class InternalFileContainer implements FileContainer{

	private final String internalFileBasePath;

	private Context context;

	public InternalFileContainer(Context context, String username, String strFileName) throws Exception {
		// Keeps the application context rather than the caller's, because it is held for the
		// container's lifetime and passed to copyFileOut.
		this.context = context.getApplicationContext();

		internalFileBasePath = FileControl.getRealUserFilePath(context, username, strFileName);
		if (StringUtil.isBlank(internalFileBasePath)) {
			throw new Exception("初始化内部文件异常");
		}
		File file = new File(internalFileBasePath);
		// Permissions are granted on the base file path only when the directory did not exist yet;
		// an existing directory is left as it is.
		if(!file.exists()){
			file.mkdirs();
			FileControl.gantFilePermission(FileControl.getBaseFilePath(context));

		}
	}

	@Override
	public boolean putFile(String srcFile, String toFile) {
		String toFilePath = EmmStorageUtil.buildRealFilePath(internalFileBasePath, toFile);
		// srcFile is an outside path used as given, not resolved against the base. A missing
		// source returns false before anything is written.
		File file = new File(srcFile);
		if(!file.exists()){
			return false;
		}
		return  CryptFileHead.copyFile(srcFile, toFilePath);
	}

	@Override
	public boolean putFile(InputStream srcStream, String toFile) {
		String toFilePath = EmmStorageUtil.buildRealFilePath(internalFileBasePath, toFile);
		// Passes append=false, where appendFile passes true.
		return CryptFileHead.writeStream(srcStream, toFilePath, false ,null);
	}

	@Override
	public boolean putFile(InputStream srcStream, String toFile, ProgressListenner listenner) {

		String toFilePath = EmmStorageUtil.buildRealFilePath(internalFileBasePath, toFile);
		return CryptFileHead.writeStream(srcStream, toFilePath, false , listenner);
	}

	@Override
	public boolean putFile(File file, String toFile) {
		String sourceFilePath = null;
		String toFilePath = EmmStorageUtil.buildRealFilePath(internalFileBasePath, toFile);
		if(!file.exists()){
            return false;
        }
		sourceFilePath = file.getAbsolutePath();
		return CryptFileHead.copyFile(sourceFilePath, toFilePath);

	}

	@Override
	public boolean appendFile(byte[] byteArr, String toFile) {
		String srcFilePath = EmmStorageUtil.buildRealFilePath(internalFileBasePath, toFile);
		return CryptFileHead.writeBytes(byteArr, srcFilePath,true);
	}

	@Override
	public boolean copyFileOut(String srcFile, String toFile) {
		// Both paths are resolved against the base directory, so the copy made by copyFileOut also
		// lands inside the container.
		String fromFilePath = EmmStorageUtil.buildRealFilePath(internalFileBasePath, srcFile);
		String toFilePath = EmmStorageUtil.buildRealFilePath(internalFileBasePath, toFile);
		return CryptFileHead.copyFileOut(context,fromFilePath, toFilePath, null);
	}

	@Override
	public boolean copyFileOut(String srcFile, String toFile, ProgressListenner listenner) {
		String fromFilePath = EmmStorageUtil.buildRealFilePath(internalFileBasePath, srcFile);
		String toFilePath = EmmStorageUtil.buildRealFilePath(internalFileBasePath, toFile);
		return CryptFileHead.copyFileOut(context,fromFilePath, toFilePath,listenner);
	}

	@Override
	public byte[] getBytes(String file) {
		String srcFilePath = EmmStorageUtil.buildRealFilePath(internalFileBasePath, file);
		return CryptFileHead.readBytes(srcFilePath);
	}

	@Override
	public String getStr(String file) {
		String srcFilePath = EmmStorageUtil.buildRealFilePath(internalFileBasePath, file);
		return CryptFileHead.readString(srcFilePath);
	}

	@Override
	public long getFileSize(String file) {
		String srcFilePath = EmmStorageUtil.buildRealFilePath(internalFileBasePath, file);
		return CryptFileHead.getFileSize(srcFilePath);
	}

	@Override
	public String getFileMD5(String filepath) {
		String strFilePath = EmmStorageUtil.buildRealFilePath(internalFileBasePath, filepath);
		File file = new File(strFilePath);
		// Hashes the file's bytes as stored on disk, which is not necessarily what getBytes
		// returns. A directory or a missing path gives null.
		if(file.exists() && file.isFile()){
			return MD5FileUtil.getFileMD5String(file);
		}
		return null;
	}

	@Override
	public String getFileBasePath() {
		return internalFileBasePath;
	}

	@Override
	public boolean deleteFile(String filepath) {
		String strFilePath = EmmStorageUtil.buildRealFilePath(internalFileBasePath, filepath);
		File file = new File(strFilePath);
		// Success means the path no longer exists afterwards, so deleting a path that was already
		// absent returns true.
		FileControl.deleteFile(file);
		return !file.exists();
	}

	@Override
	public boolean isExistFile(String filepath) {
		String strFilePath = EmmStorageUtil.buildRealFilePath(internalFileBasePath, filepath);
		File file = new File(strFilePath);
		return file.exists();
	}

	@Override
	public File[] containsFiles(String filepath) {
		String strFilePath = EmmStorageUtil.buildRealFilePath(internalFileBasePath, filepath);
		File file = new File(strFilePath);
		if(file.exists()){
			// listFiles returns null when the path is a regular file, so callers get null both for
			// a missing path and for a file.
			return file.listFiles();
		}
		return null;
	}

	@Override
	public File getFile(String filePath) {
		String strFilePath = EmmStorageUtil.buildRealFilePath(internalFileBasePath, filePath);
		File file = new File(strFilePath);
		// The File is returned whether or not it exists.
		return file;
	}

	@Override
	public void deleteAll() {
		// Removes the base directory itself; nothing in this class recreates it after
		// construction.
		File file = new File(internalFileBasePath);
		FileControl.deleteFile(file);
	}

}
