/*
 * Robolectric tests of the encrypted file container of user "bob". They check that stored files
 * start with an "LVMFENC" head and hide their text, and that reads, size, append, decrypting
 * copy-out, MD5, listing and deletion work. They also check that unreadable input gives false or
 * null, and that signing in with another device ID changes the key, so old files no longer read
 * back as their text.
 */
package com.lanretia.sandbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanretia.sandbox.container.FileContainer;
import com.lanretia.sandbox.crypt.CryptFileHead;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileContainerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Each call signs in again, and the device ID it passes changes the file key, as the last test
	 * shows.
	 */
	private FileContainer signIn(String deviceId) {
		assertTrue(EMMInternalUtil.initSandbox(context, "bob", "pw", deviceId, "tok"));
		return EMMInternalUtil.getFileContainer(context);
	}

	private File source(String text) throws Exception {
		File file = File.createTempFile("src", ".txt", context.getCacheDir());
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String md5(byte[] bytes) throws Exception {
		// Reference MD5 written as 32 lowercase hex digits; %032x keeps the leading zeros.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	@Test
	public void containerNeedsASignedInUser() {
		assertNull(EMMInternalUtil.getFileContainer(context));
		assertNull(EMMSandboxUtil.getFileContainer(context));
		signIn("d1");
		// The base path sits under the app files directory, at emm/<user>/file.
		assertTrue(EMMSandboxUtil.getFileContainer(context).getFileBasePath().endsWith("files/emm/bob/file"));
	}

	@Test
	public void putFileEncryptsBehindTheHeadAndReadsBack() throws Exception {
		FileContainer files = signIn("d1");
		// One plain text is exactly 16 bytes long and the other is not a multiple of 16.
		String sixteen = "0123456789abcdef";
		String odd = "plain text of odd length";
		assertTrue(files.putFile(source(sixteen).getPath(), "path.txt"));
		assertTrue(files.putFile(source(odd), "dir/file.txt"));
		assertTrue(files.putFile(new ByteArrayInputStream(odd.getBytes(StandardCharsets.UTF_8)), "stream.txt"));
		long[] moved = new long[1];
		assertTrue(files.putFile(new ByteArrayInputStream(sixteen.getBytes(StandardCharsets.UTF_8)), "listened.txt", n -> moved[0] += n));

		for (String name : new String[] { "path.txt", "dir/file.txt", "stream.txt", "listened.txt" }) {
			String plain = name.startsWith("path") || name.startsWith("listened") ? sixteen : odd;
			byte[] stored = Files.readAllBytes(files.getFile(name).toPath());
			assertEquals("LVMFENC", new String(stored, 0, 7, StandardCharsets.US_ASCII));
			// ISO-8859-1 maps each byte to one character, so searching the raw bytes for the plain
			// text is exact.
			assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains(plain));
			assertEquals(plain, files.getStr(name));
			assertArrayEquals(plain.getBytes(StandardCharsets.UTF_8), files.getBytes(name));
			// getFileSize reports the plain length, not the stored length.
			assertEquals(plain.length(), files.getFileSize(name));
		}
		// The listener counts the stored bytes after a 176-byte head, so stored length minus 176
		// equals the bytes reported.
		assertEquals(files.getFile("listened.txt").length() - 176, moved[0]);
	}

	@Test
	public void appendFollowsEarlierContent() throws Exception {
		FileContainer files = signIn("d1");
		// Appending to a file that does not exist creates it.
		assertTrue(files.appendFile("first ".getBytes(), "new.txt"));
		assertTrue(files.appendFile("second".getBytes(), "new.txt"));
		assertEquals("first second", files.getStr("new.txt"));

		files.putFile(source("0123456789abcdef").getPath(), "put.txt");
		files.appendFile("+1".getBytes(), "put.txt");
		files.appendFile("+2".getBytes(), "put.txt");
		assertEquals("0123456789abcdef+1+2", files.getStr("put.txt"));
		// 16 + 2 + 2 = 20 plain bytes, whatever the stored length.
		assertEquals(20, files.getFileSize("put.txt"));

		files.putFile(new ByteArrayInputStream("streamed".getBytes()), "stream.txt");
		files.appendFile(" then appended".getBytes(), "stream.txt");
		assertEquals("streamed then appended", files.getStr("stream.txt"));

		String stream = files.getFile("stream.txt").getPath();
		// With append true the new text is added after the old content; with false writeBytes
		// replaces it.
		assertTrue(CryptFileHead.writeStream(new ByteArrayInputStream(" and more".getBytes()), stream, true, null));
		assertEquals("streamed then appended and more", files.getStr("stream.txt"));
		assertTrue(CryptFileHead.writeBytes("anew".getBytes(), stream, false));
		assertEquals("anew", files.getStr("stream.txt"));
	}

	@Test
	public void copyFileOutDecryptsIntoTheContainer() throws Exception {
		FileContainer files = signIn("d1");
		String text = "a text to copy out of the sandbox";
		files.putFile(source(text), "in.txt");
		File plain = files.getFile("out/plain.txt");
		plain.getParentFile().mkdirs();
		// Creating the target as rw-r--r-- first lets the test see copyFileOut narrow it to
		// rw-------.
		Files.createFile(plain.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-r--r--")));
		assertTrue(files.copyFileOut("in.txt", "out/plain.txt"));
		// the plain text is chmod-ed by a process that the code does not wait for
		for (int i = 0; i < 50 && PosixFilePermissions.toString(Files.getPosixFilePermissions(plain.toPath())).equals("rw-r--r--"); i++) {
			// Polls at most 50 times with 100 ms between tries, about 5 seconds in all.
			Thread.sleep(100);
		}
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(plain.toPath())));
		long[] moved = new long[1];
		assertTrue(files.copyFileOut("in.txt", "out/listened.txt", n -> moved[0] += n));
		assertEquals(text, new String(Files.readAllBytes(new File(files.getFileBasePath(), "out/plain.txt").toPath())));
		assertEquals(text, new String(Files.readAllBytes(files.getFile("out/listened.txt").toPath())));
		// Copying out reports the same byte count as writing: stored length minus the 176-byte
		// head.
		assertEquals(files.getFile("in.txt").length() - 176, moved[0]);
	}

	@Test
	public void storedFilesAreFoundHashedAndDeleted() throws Exception {
		FileContainer files = signIn("d1");
		files.putFile(source("one"), "dir/one.txt");
		files.putFile(source("two"), "dir/two.txt");
		File one = files.getFile("dir/one.txt");
		assertEquals(new File(files.getFileBasePath(), "dir/one.txt"), one);
		// getFileMD5 hashes the stored, encrypted bytes, and a missing file gives null.
		assertEquals(md5(Files.readAllBytes(one.toPath())), files.getFileMD5("dir/one.txt"));
		assertNull(files.getFileMD5("dir/none.txt"));
		assertTrue(files.isExistFile("dir/one.txt"));
		// Lists the two files in the subdirectory; a directory that does not exist gives null.
		assertEquals(2, files.containsFiles("dir").length);
		assertNull(files.containsFiles("none"));

		assertTrue(files.deleteFile("dir/one.txt"));
		assertFalse(files.isExistFile("dir/one.txt"));
		assertEquals(Arrays.asList(files.getFile("dir/two.txt")), Arrays.asList(files.containsFiles("dir")));
		files.deleteAll();
		// deleteAll removes the base directory itself, not only its contents.
		assertFalse(new File(files.getFileBasePath()).exists());
	}

	@Test
	public void fileMd5StringIsTheHexMd5OfTheBytes() throws Exception {
		File file = source("hash me");
		// For a plain file the result equals the hex MD5 of its bytes.
		assertEquals(md5("hash me".getBytes()), EMMSandboxUtil.getFileMD5String(file));
	}

	@Test
	public void unreadableSourcesAndFilesGiveNothing() throws Exception {
		FileContainer files = signIn("d1");
		assertFalse(files.putFile("/no/such/file", "x.txt"));
		assertFalse(files.putFile(new File("/no/such/file"), "x.txt"));
		// A missing source gives false rather than throwing.
		assertFalse(CryptFileHead.copyFile("/no/such/file", files.getFile("x.txt").getPath()));

		// A file written without the head cannot be read back, so both reads give null.
		Files.write(files.getFile("plain.txt").toPath(), "not encrypted at all".getBytes());
		assertNull(files.getBytes("plain.txt"));
		assertNull(files.getStr("plain.txt"));

		files.putFile(source("under the first key"), "keyed.txt");
		// Signing in with device ID d2 instead of d1 changes the key, so the earlier file no
		// longer decrypts to its text.
		files = signIn("d2");
		assertNotEquals("under the first key", files.getStr("keyed.txt"));
	}
}
