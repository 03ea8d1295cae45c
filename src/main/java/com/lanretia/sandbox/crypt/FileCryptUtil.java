/*
 * Stores data in an AES-encrypted file format and converts strings and byte arrays with the same
 * cipher. Each encrypted file begins with a 176-byte preamble, which is the serialized
 * CryptFileHead followed by a digest of it, and the ciphertext starts at offset 176. Readers check
 * the signature and digest through isValidEncryptedFile before skipping the preamble. Writers call
 * createFileHead when the target is absent, write the ciphertext, then call updateFileHead to
 * record how many real bytes the final 16-byte cipher block holds. Appending relies on that
 * record: the final block is read, decrypted, put ahead of the new data and rewritten from 16
 * bytes before the end of the file.
 */
package com.lanretia.sandbox.crypt;

import android.util.Log;

import com.lanretia.log.DebugLogger;
import com.lanretia.sandbox.EmmStorageUtil;
import com.lanretia.sandbox.listener.ProgressListenner;
import com.lanretia.sandbox.util.FileControl;
import com.lanretia.sandbox.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class FileCryptUtil {
	/**
	 * 解密文件，会跳过176字节的文件头
	 */
	protected static boolean decryptFile(String realsourceFilePath, String realtargetFilePath, boolean append, ProgressListenner listener) {
		// Rejects files that lack the signature or whose header digest does not match, before any
		// target file or directory is created.
		if (!isValidEncryptedFile(realsourceFilePath)) {
			return false;
		}
		FileInputStream in = null;
		FileOutputStream out = null;
		CipherOutputStream cout = null;
		File sourceFile = new File(realsourceFilePath);
		File destFile = new File(realtargetFilePath);
		try {
			if (sourceFile.exists() && sourceFile.isFile()) {
				// Creates missing parent directories and applies FileControl.gantFilePermission to
				// them; the target is created empty so that append mode has a file to open.
				if (!destFile.getParentFile().exists()) {
					destFile.getParentFile().mkdirs();
					FileControl.gantFilePermission(destFile.getParentFile().getPath());
				}
				if (!destFile.exists()) {
					destFile.createNewFile();
				}
				in = new FileInputStream(sourceFile);
				out = new FileOutputStream(destFile, append);
				// The key is derived from CryptContext's crypt key, as in every file writer here,
				// so files written by encryptFile or encryptStreamToFile decrypt with it.
				Key key = CryptContext.deriveAesKey(CryptContext.getCryptKey());
				byte[] raw = key.getEncoded(); 
				SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
				cout = new CipherOutputStream(out, cipher);
				byte[] cache = new byte[1024];
				byte[] filehead = new byte[176];
				// A single read consumes the 176-byte preamble so that only ciphertext reaches the
				// cipher; with append true, the plaintext is added after the target's existing
				// content.
				in.read(filehead);
				int nRead = 0;
				while ((nRead = in.read(cache)) != -1) {
					if (listener != null) {
						// Progress reports count ciphertext bytes read from the source, not
						// plaintext bytes written.
						listener.onProgress(nRead);
					}
					cout.write(cache, 0, nRead);
					cout.flush();
				}
				// Closing the cipher stream processes the final block and strips its padding;
				// until then the last block of plaintext is not written.
				cout.close();
				// Limits the decrypted file to its owner with a chmod 600 shell command; the
				// process is started but not waited on.
				String command = "chmod 600 " + destFile.getAbsolutePath();
				Runtime runtime = Runtime.getRuntime();
				runtime.exec(command);
				return true;
			}
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "DeCryptUtil", "decryptFile has error", e);
			return false;
		}finally{
			// On the exception path cout is closed here; its close also closes out, and
			// out.close() afterwards covers the case where cout was never built.
			if(cout != null){
				try {
					cout.close();
				} catch (Exception e) {
					DebugLogger.log(Log.DEBUG, "DeCryptUtil", "decryptFile cout.close() has error", e);
				}
			}
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					DebugLogger.log(Log.DEBUG, "DeCryptUtil", "decryptFile in.close() has error", e);
				}
			}
			if(out != null){
				try {
					out.close();
				} catch (IOException e) {
					DebugLogger.log(Log.DEBUG, "DeCryptUtil", "decryptFile out.close() has error", e);
				}
			}
		}
		return true;
	}
	
	/**
	 * Decrypts a whole ciphertext in one doFinal call with the CryptContext crypt key; any
	 * failure, including bad padding or a length that is not a multiple of 16, is logged and
	 * yields null.
	 */
	protected static byte[] decryptBytes(byte[] cryptbytes) {
		try {
			Key key = CryptContext.deriveAesKey(CryptContext.getCryptKey());
			byte[] raw = key.getEncoded(); 
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			return cipher.doFinal(cryptbytes);
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "DeCryptUtil", "decryptBytesForFinal has error", e);
		}
		return null;
	}
	
	/**
	 * 解密字符串，采用块模式
	 */
	public static String decryptString(final String str) {
		// Blank input maps to the empty string; otherwise the input is Base64-decoded, decrypted
		// with the crypt key and read as UTF-8, which reverses encryptStr. Any failure, including
		// a null from decryptBytes, returns null.
		if (StringUtil.isBlank(str)) {
			return "";
		}
		try {
			return new String(decryptBytes(EmmStorageUtil.decodeBase64(str)), "UTF-8");
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "DeCryptUtil", "decryptStr has error", e);
		}
		return null;
	}
	
	/**
	 * Works like decryptBytes, but the key is derived from the given string instead of the crypt
	 * key.
	 */
	private static byte[] decryptBytesWithKey(byte[] cryptbytes, String strkey) {
		try {
			Key key = CryptContext.deriveAesKey(strkey);
			byte[] raw = key.getEncoded(); 
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			return cipher.doFinal(cryptbytes);
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "DeCryptUtil", "decryptBytes has error", e);
		}
		return null;
	}
	/**
	 * 解密字符串，采用块模式
	 */
	protected static String decryptBase64Str(final String str) {
		// Counterpart of encryptBase64Str: the key is the MD5 string of CryptContext.tag, not the
		// crypt key. A failed decryption gives the empty string, while other exceptions give null.
		if (StringUtil.isBlank(str)) {
			return "";
		}
		try {
			byte[] decodebytes = decryptBytesWithKey(EmmStorageUtil.decodeBase64(str), StringUtil.getMD5Str(CryptContext.tag));
			if (decodebytes == null) {
				return "";
			}
			return new String(decodebytes, "UTF-8");
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "DeCryptUtil", "decryptBase64Str has error", e);
		}
		return null;
	}
	
	/**
	 * Reads all ciphertext after the 176-byte preamble into memory and decrypts it in one call, so
	 * memory use grows with the file size. Invalid files and read errors return null.
	 */
	protected static byte[] decryptFileToBytes(String realFilePath){
		ByteArrayOutputStream output = null;
		FileInputStream input = null;
		try {
			if (!isValidEncryptedFile(realFilePath)) {
				return null;
			}
			input = new FileInputStream(realFilePath);
			output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			byte[] filehead = new byte[176];
			input.read(filehead);
			int n = 0;
			while (-1 != (n = input.read(buffer))) {
				output.write(buffer, 0, n);
			}
			return decryptBytes(output.toByteArray());
		} catch (IOException e) {
			DebugLogger.log(Log.DEBUG, "DeCryptUtil", "decryptFileForBytes has error", e);
		}finally{
			if(input != null){
				try {
					input.close();
				} catch (IOException e) {
					DebugLogger.log(Log.DEBUG, "DeCryptUtil", "decryptFileForBytes input.close() has error", e);
				}
			}
			if(output != null){
				try {
					output.close();
				} catch (Exception e) {
					DebugLogger.log(Log.DEBUG, "DeCryptUtil", "decryptFileForBytes output.close() has error", e);
				}
			}
		}
		return null;
	}
	
	/**
	 * Decodes the decrypted file as UTF-8; a null from decryptFileToBytes makes the String
	 * constructor throw, which is caught and returns null.
	 */
	protected static String decryptFileToString(final String realFilePath) {
		try {
			return new String(decryptFileToBytes(realFilePath), "UTF-8");
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "DeCryptUtil", "decryptFile has error", e);
		}
		return null;
	}
	
	/**
	 * 加密文件，密文写在176字节的文件头之后，目标文件会先被删除
	 */
	protected static boolean encryptFile(String realsourceFilePath, String realtargetFilePath) {
		// Rebuilds the target from scratch: any existing target is deleted, a fresh preamble is
		// written, and the source's ciphertext starts at offset 176. Returns the result of
		// updateFileHead, or false when the source is missing or any step throws.
		InputStream in = null;
		CipherInputStream cin = null;
		RandomAccessFile randomFile = null;
		try {
			File sourceFile = new File(realsourceFilePath);
			File destFile = new File(realtargetFilePath);
			if (sourceFile.exists() && sourceFile.isFile()) {
				if (!destFile.getParentFile().exists()) {
					destFile.getParentFile().mkdirs();
				}
				destFile.delete();
				if (!destFile.exists()) {
					createFileHead(destFile);
				}
				randomFile = new RandomAccessFile(realtargetFilePath, "rw");
				in = new FileInputStream(sourceFile);
				Key key = CryptContext.deriveAesKey(CryptContext.getCryptKey());
				byte[] raw = key.getEncoded(); 
				SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				cin = new CipherInputStream(in, cipher);
				// Seeking past the preamble leaves it intact, and the RandomAccessFile overwrites
				// from that point on.
				randomFile.seek(176L);
				byte[] cache = new byte[1024];
				int nRead = 0;
				// The cipher stream pads and emits the final block at the end of input, so the
				// ciphertext length is a multiple of 16. For example, a 20-byte source gives 32
				// bytes and a 208-byte file.
				while((nRead = cin.read(cache)) != -1) {
					randomFile.write(cache, 0, nRead);
				}
				return updateFileHead(realtargetFilePath);
			}
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "EnCryptUtil", "encryptFile has error", e);
			return false; 
		}finally{
			if(randomFile != null){
				try {
					randomFile.close();
				} catch (Exception e) {
					DebugLogger.log(Log.DEBUG, "EnCryptUtil", "randomFile.close() has error", e);
				}
			}
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					DebugLogger.log(Log.DEBUG, "EnCryptUtil", "encryptFile in.close() has error", e);
				}
			}
			if(cin != null){
				try {
					cin.close();
				} catch (IOException e) {
					DebugLogger.log(Log.DEBUG, "EnCryptUtil", "encryptFile cin.close() has error", e);
				}
			}
		}
		return false;
	}
	
	/**
	 * Encrypts a byte array in one call with the crypt key and is used by encryptStr; returns null
	 * on failure.
	 */
	protected static byte[] encryptBytesForFinal(byte[] bytes){
		try {
			Key key = CryptContext.deriveAesKey(CryptContext.getCryptKey());
			byte[] raw = key.getEncoded(); 
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			return cipher.doFinal(bytes);
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "EnCryptUtil", "getEncryptBytesForFinal has error", e);
		}
		return null;
	}

	/**
	 * Same computation as encryptBytesForFinal, used by writeEncryptedBytes for file contents.
	 */
	protected static byte[] encryptBytesToFile(byte[] bytes){
		try {
			Key key = CryptContext.deriveAesKey(CryptContext.getCryptKey());
			byte[] raw = key.getEncoded(); 
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			return cipher.doFinal(bytes);
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "EnCryptUtil", "encryptBytesToFile has error", e);
		}
		return null;
	}
	
	/**
	 * Encrypts with a key derived from the given string rather than the crypt key; returns null on
	 * failure.
	 */
	protected static byte[] encryptBytesWithKey(byte[] bytes, String strkey){
		try {
			Key key = CryptContext.deriveAesKey(strkey);
			byte[] raw = key.getEncoded(); 
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			return cipher.doFinal(bytes);
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "EnCryptUtil", "encryptBytes has error", e);
		}
		return null;
	}

	/**
	 * 未经过base64处理
	 */
	protected static byte[] encryptStringWithKey(final String str, String strkey){
		// The result is raw ciphertext, so callers that need text must Base64-encode it, as
		// encryptBase64Str does.
		try {
			return encryptBytesWithKey(str.getBytes("UTF-8"), strkey);
		} catch (UnsupportedEncodingException e) {
			DebugLogger.log(Log.DEBUG, "EnCryptUtil", "encryptStr has error", e);
		}
		return null;
	}

	/**
	 * base64加密
	 */
	protected static String encryptBase64Str(final String str){
		// Encrypts with the MD5 string of CryptContext.tag as the key and Base64-encodes the
		// result; blank input gives the empty string.
		if (StringUtil.isBlank(str)) {
			return "";
		}
		try {
			byte[] bytes = encryptBytesWithKey(str.getBytes("UTF-8"), StringUtil.getMD5Str(CryptContext.tag));
			return EmmStorageUtil.encodeBase64(bytes);
		} catch (UnsupportedEncodingException e) {
			DebugLogger.log(Log.DEBUG, "EnCryptUtil", "encryptBase64Str has error", e);
		}
		return null;
	}
	
	/**
	 * 加密字符串并进行base64编码
	 */
	public static String encryptStr(final String str) {
		// Encrypts the UTF-8 bytes with the crypt key and Base64-encodes them; decryptString
		// reverses this.
		if (StringUtil.isBlank(str)) {
			return "";
		}
		try {
			byte[] bytes = encryptBytesForFinal(str.getBytes("UTF-8"));
			return EmmStorageUtil.encodeBase64(bytes);
		} catch (UnsupportedEncodingException e) {
			DebugLogger.log(Log.DEBUG, "EnCryptUtil", "getEncryptStr has error", e);
		}
		return null;
	}

	/**
	 * Writes one byte array as ciphertext. Without append the target is replaced; with append the
	 * data follows the existing plaintext.
	 */
	protected static boolean writeEncryptedBytes(final byte[] bytes, final String realtargetFilePath, final boolean append) {
		RandomAccessFile randomFile = null;
		File destFile = new File(realtargetFilePath);
		try {
			if (!destFile.getParentFile().exists()) {
				destFile.getParentFile().mkdirs();
			}
			if (!append) {
				destFile.delete();
			}
			if (!destFile.exists()) {
				createFileHead(destFile);
			}
			CryptFileHead head = CryptFileHead.readHead(realtargetFilePath);
			// The recorded last block size is 0 only for a preamble written by createFileHead and
			// not yet updated, so a positive value means ciphertext already exists.
			int blocksize = head.lastBlockSize;
			randomFile = new RandomAccessFile(realtargetFilePath, "rw");
			long seekindex = 176L;
			long targetfilelen = randomFile.length();
			byte[] _bytes = bytes;
			// Example: a file holds 20 plaintext bytes as 32 ciphertext bytes, and 10 bytes are
			// appended. The last block decrypts to 4 bytes and writing starts at 208 - 16 = 192.
			// The 14 combined bytes encrypt to 16, which replace the old final block.
			if (append && blocksize > 0) {
				// 追加时重新加密最后一个块
				seekindex = targetfilelen - 16L;
				byte[] blockbytes = getLastBlockBytes(realtargetFilePath);
				byte[] decryptblockbytes = decryptBytes(blockbytes);
				byte[] newbytes = new byte[decryptblockbytes.length+_bytes.length];
				System.arraycopy(decryptblockbytes, 0, newbytes, 0, decryptblockbytes.length);
				System.arraycopy(_bytes, 0, newbytes, decryptblockbytes.length, _bytes.length);
				_bytes = newbytes;
			}
			randomFile.seek(seekindex);
			// The whole payload is encrypted at once, so its padding lands in the new final block,
			// where updateFileHead can measure it.
			byte[] cryptbytes = encryptBytesToFile(_bytes);
			randomFile.write(cryptbytes);
			return updateFileHead(realtargetFilePath);
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "EnCryptUtil", "encryptBytes has error", e);
		}finally{
			if(randomFile != null){
				try {
					randomFile.close();
				} catch (IOException e) {
					DebugLogger.log(Log.DEBUG, "EnCryptUtil", "encryptBytes randomFile.close() has error", e);
				}
			}
		}
		return false;
	}

	/**
	 * Streaming form of writeEncryptedBytes; progress counts ciphertext bytes written, and the
	 * caller's input stream is closed before returning.
	 */
	protected static boolean encryptStreamToFile(final InputStream input, final String realtargetFilePath, final boolean append, ProgressListenner listenner) {
		RandomAccessFile randomFile = null;
		CipherInputStream cin = null;
		try {
			File destFile = new File(realtargetFilePath);
			//防止异常情况的发生,进行父目录的构建
			if (!destFile.getParentFile().exists()) {
			    destFile.getParentFile().mkdirs();
			}
			if (!append) {
				destFile.delete();
			}
			if (!destFile.exists()) {
				createFileHead(destFile);
			}
			randomFile = new RandomAccessFile(realtargetFilePath, "rw");
			long seekindex = 176L;
			InputStream plain = input;
			if (append) {
				// When appending, writing starts at the end of the file, or 16 bytes before it
				// when a final block exists. In that case the block's plaintext is streamed ahead
				// of the new input so that both are encrypted together.
				seekindex = randomFile.length();
				if (CryptFileHead.readHead(realtargetFilePath).lastBlockSize > 0) {
					// 追加时重新加密最后一个块
					seekindex -= 16L;
					plain = new SequenceInputStream(new ByteArrayInputStream(decryptBytes(getLastBlockBytes(realtargetFilePath))), input);
				}
			}
			randomFile.seek(seekindex);
			Key key = CryptContext.deriveAesKey(CryptContext.getCryptKey());
			byte[] raw = key.getEncoded(); 
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			cin = new CipherInputStream(plain, cipher);
			byte[] cache = new byte[1024];
			int nRead = 0;
			while((nRead = cin.read(cache)) != -1) {
				randomFile.write(cache, 0, nRead);
				if (listenner != null) {
					listenner.onProgress(nRead);
				}
			}
			// Both streams are closed before updateFileHead so the file is complete when its final
			// block is measured; the finally block closes them a second time.
			randomFile.close();
			cin.close();
			return updateFileHead(realtargetFilePath);
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "EnCryptUtil", "encryptStream has error", e);
		}finally {
			if(randomFile != null){
				try {
					randomFile.close();
				} catch (IOException e) {
					DebugLogger.log(Log.DEBUG, "EnCryptUtil", "encryptStream randomFile.close() has error", e);
				}
			}
			if(input != null){
				try {
					input.close();
				} catch (IOException e) {
					DebugLogger.log(Log.DEBUG, "EnCryptUtil", "encryptStream input.close() has error", e);
				}
			}
			if(cin != null){
				try {
					cin.close();
				} catch (IOException e) {
					DebugLogger.log(Log.DEBUG, "EnCryptUtil", "encryptStream cin.close() has error", e);
				}
			}
		}
		return false;
	}
	
	// 重新写入文件头及其md5，记录最后一个块的真实大小
	protected static boolean updateFileHead(final String realFilePath) {
		// Rewrites the preamble in place from offset 0: the header is re-read, the key hash and
		// certificate field are regenerated, and the plaintext size of the final block is stored.
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(realFilePath, "rw");
			CryptFileHead filehead = CryptFileHead.readHead(realFilePath);	
			int lastblocksize = getLastBlockSize(realFilePath);
			// A final block that decrypts to 0 bytes holds only padding. It is stored as 16 so the
			// field stays positive once ciphertext exists, which is the condition the append paths
			// test.
			lastblocksize = lastblocksize == 0 ? 16 : lastblocksize;
			// The key hash is the crypt key encrypted under the MD5 string of that same key.
			filehead.keyHash = encryptStringWithKey(CryptContext.getCryptKey(), StringUtil.getMD5Str(CryptContext.getCryptKey()));
			filehead.cert = buildCertBytes();
			filehead.lastBlockSize = (byte) lastblocksize;
			byte[] headbytes = filehead.toBytes();
			raf.write(headbytes);
			// The digest of the header bytes follows them directly, and checkFileMd5 compares
			// against it.
			raf.write(StringUtil.getMD5Bytes(headbytes));
			return true;
		} catch (IOException e) {
			DebugLogger.log(Log.DEBUG, "EnCryptUtil", "updateFileHead has error", e);
			e.printStackTrace();
			return false;
		}finally{
			if(raf != null){
				try {
					raf.close();
				} catch (IOException e) {
					DebugLogger.log(Log.DEBUG, "EnCryptUtil", "updateFileHead raf.close() has error", e);
				}
			}
		}
	}
	
	/**
	 * Encrypts a fixed string under the MD5 string of the crypt key and places the result into a
	 * 32-byte field with StringUtil.formartBytes.
	 */
	protected static byte[] buildCertBytes() {
		byte[] certbytes = new byte[32];
		byte[] encrypted = encryptStringWithKey("examplevendor", StringUtil.getMD5Str(CryptContext.getCryptKey()));
		StringUtil.formartBytes(encrypted, certbytes, 0);
		return certbytes;
	}
	
	/**
	 * 创建文件并写入文件头及其md5
	 */
	protected static boolean createFileHead(final File sourcefile) {
		// Creates the file if needed and writes a fresh preamble at offset 0. It holds the
		// signature, version 1, algorithm 1, a 36-character file id cut from two joined UIDs, the
		// key hash, the certificate, last block size 0 and 34 reserved zero bytes, followed by the
		// header's digest.
		RandomAccessFile raf = null;
		try {
			//防止异常的发生
			if (!sourcefile.getParentFile().exists()) {
			    sourcefile.getParentFile().mkdirs();
			}
			if (!sourcefile.exists()) {
				sourcefile.createNewFile();
			}
			raf = new RandomAccessFile(sourcefile, "rw");
			CryptFileHead head = new CryptFileHead();
			head.signature = "LVMFENC".getBytes();
			head.version = 1;
			String filetag = StringUtil.createUID() + StringUtil.createUID();
			head.fileId = filetag.substring(0, 36).getBytes();
			head.keyHash = encryptStringWithKey(CryptContext.getCryptKey(), StringUtil.getMD5Str(CryptContext.getCryptKey()));
			head.cert = buildCertBytes();
			head.algorithm = 1;
			// Zero marks that no ciphertext has been written yet, so writeEncryptedBytes and
			// encryptStreamToFile skip re-encrypting the last block.
			head.lastBlockSize = 0;
			head.reserved = new byte[34];
			byte[] headbytes = head.toBytes();
			raf.write(headbytes);
			raf.write(StringUtil.getMD5Bytes(headbytes));
			return true;
		} catch (IOException e) {
			DebugLogger.log(Log.DEBUG, "EnCryptUtil", "createAndWirteFileHead has error", e);
			return false;
		}finally{
			if(raf != null){
				try {
					raf.close();
				} catch (IOException e) {
					DebugLogger.log(Log.DEBUG, "EnCryptUtil", "createAndWirteFileHead raf.close has error", e);
				}
			}
		}
	}
	
	/**
	 * 判定文件是否包含正确的文件头标识
	 */
	protected static boolean hasFileMark(final String realsourceFilePath) {
		// Compares the first 7 bytes of the file with the signature that createFileHead writes; a
		// file that cannot be opened or read gives false.
		FileInputStream fileinput = null;
		byte[] filehead = new byte[7];
		byte[] filemark = "LVMFENC".getBytes();
		try {
			fileinput = new FileInputStream(new File(realsourceFilePath));
			fileinput.read(filehead);
			return Arrays.equals(filemark, filehead);
		} catch (IOException e) {
			DebugLogger.log(Log.DEBUG, "EnCryptUtil", "containsFileMark has error", e);
		}finally{
			if(fileinput != null){
				try {
					fileinput.close();
				} catch (IOException e) {
					DebugLogger.log(Log.DEBUG, "EnCryptUtil", "containsFileMark fileinput.close() has error", e);
				}
			}
		}
		return false;
	}
	
	/**
	 * Reads the stored digest at offset 144 and compares it with a digest of the header as
	 * re-serialized by CryptFileHead; any exception gives false.
	 */
	protected static boolean checkFileMd5(final String realsourceFilePath) {
		RandomAccessFile raf = null;
		try {
			byte[] md5bytes = new byte[32];
			raf = new RandomAccessFile(realsourceFilePath, "r");
			raf.seek(144L);
			raf.read(md5bytes);
			CryptFileHead head = CryptFileHead.readHead(realsourceFilePath);
			byte[] md5bytes2 = StringUtil.getMD5Bytes(head.toBytes());
			return Arrays.equals(md5bytes, md5bytes2);
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "EnCryptUtil", "isMD5equals has error", e);
		}finally{
			if(raf != null){
				try {
					raf.close();
				} catch (IOException e) {
					DebugLogger.log(Log.DEBUG, "EnCryptUtil", "isMD5equals has error", e);
				}
			}
		}
		return false;
	}
	
	/**
	 * The signature check runs first, so a file without the signature never has its digest read.
	 */
	protected static boolean isValidEncryptedFile(String realFilePath) {
		return hasFileMark(realFilePath) && checkFileMd5(realFilePath);
	}
	
	/**
	 * 获得最后一个加密块，需要注意的是，这个块有可能是经过补位的
	 */
	protected static byte[] getLastBlockBytes(final String realtargetFilePath){
		// Reads the last 16 bytes of the file, which is the cipher's block size; a file shorter
		// than 16 bytes yields null. When the plaintext filled its last block exactly, this block
		// holds only padding.
		byte[] blockbytes = null;
		RandomAccessFile randomFile = null;
		try {
			Cipher cipher = Cipher.getInstance("AES");
			int blockSize = cipher.getBlockSize();
			blockbytes = new byte[blockSize];
			randomFile = new RandomAccessFile(realtargetFilePath, "r");
			long filelen = randomFile.length();
			long seekindex = filelen - 16;
			randomFile.seek(seekindex);
			if (seekindex < 0) {
				randomFile.close();
				return null;
			}
			randomFile.read(blockbytes);
		} catch (Exception e) {
			blockbytes = null;
			DebugLogger.log(Log.DEBUG, "EnCryptUtil", "getLastBlockBytes has error", e);
		}finally{
			if(randomFile != null){
				try {
					randomFile.close();
				} catch (IOException e) {
					DebugLogger.log(Log.DEBUG, "EnCryptUtil", "getLastBlockBytes has error", e);
				}
			}
		}
		return blockbytes;
	}
	
	/**
	 * 返回最后一个加密块解密后的真实字节数
	 */
	protected static int getLastBlockSize(String realFilePath) {
		// Under the provider default for "AES", which decrypts each block on its own, decrypting
		// only the last block yields the plaintext left in it after padding is removed, between 0
		// and 15 bytes.
		byte[] blockbytes = getLastBlockBytes(realFilePath);
		byte[] decryptbytes = decryptBytes(blockbytes);
		return decryptbytes.length;
	}
	
	/**
	 * 获取解密后文件的真实长度，未加密的文件直接返回文件长度
	 */
	protected static long getDecryptedFileLength(String realFilePath) {
		// Files without a valid preamble are treated as plain and report their raw length.
		File file = new File(realFilePath);
		if (file.exists() && file.isFile()) {
			if (!isValidEncryptedFile(realFilePath)) {
				return file.length();
			}
			long filelength = file.length();
			filelength = filelength - 176L;
			int blocksize = getLastBlockSize(realFilePath);
			// The plaintext length is the ciphertext length minus the padding in the final block.
			// Example: a 208-byte file holds 32 ciphertext bytes; if the last block decrypts to 4
			// bytes, the length is 32 - (16 - 4) = 20.
			long longlen = filelength - (16 - blocksize);
			// A result of 0 or less, such as for a file with no ciphertext, returns 0.
			if (longlen > 0) {
				return longlen;
			}
		}
		return 0;
	}
}
