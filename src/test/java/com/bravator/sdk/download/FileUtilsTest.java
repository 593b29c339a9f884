/*
 * Pins the FileUtils helpers to the values they currently return: hex digests, first-line reading,
 * timestamp differences and asset bitmap loading, each checked on a normal input and an edge
 * input.
 */
package com.bravator.sdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	@Test
	public void hashesAsWritten() {
		assertEquals("900150983CD24FB0D6963F7D28E17F72", FileUtils.md5("abc"));
		// Digests are uppercase hex; empty input gives the text null for md5 but an empty string
		// for sha1, and null input to sha1 gives the text null.
		assertEquals("null", FileUtils.md5(""));
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", FileUtils.sha1("abc"));
		assertEquals("", FileUtils.sha1(""));
		assertEquals("null", FileUtils.sha1(null));
	}

	@Test
	public void readsFirstLineOrZero() throws Exception {
		File file = File.createTempFile("first", ".txt");
		Files.write(file.toPath(), "  v1.2 \nsecond\n".getBytes("UTF-8"));
		// The first line comes back trimmed, and a missing file yields 0 instead of an error.
		assertEquals("v1.2", FileUtils.readFirstLine(file.getPath()));
		assertEquals("0", FileUtils.readFirstLine(file.getPath() + ".missing"));
	}

	@Test
	public void timestampsAndTheirDifference() throws Exception {
		// From 23:59:00 to 00:00:30 the next day is 90 seconds, so 90000 ms; an unparseable date
		// such as yesterday gives 0.
		assertEquals(90000L, FileUtils.dateDiffMillis("2026-12-31 23:59:00", "2027-01-01 00:00:30"));
		assertEquals(0L, FileUtils.dateDiffMillis("yesterday", "2027-01-01 00:00:30"));
		long until2100 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2100-01-01 00:00:00").getTime() - System.currentTimeMillis();
		// Compares against a difference computed here, allowing 2000 ms for the time that passes
		// between the two clock reads.
		assertEquals(until2100, FileUtils.dateDiffMillis(FileUtils.currentTimestamp(), "2100-01-01 00:00:00"), 2000);
	}

	@Test
	public void loadsAssetBitmapOrNull() {
		// The asset is expected at 512 by 128 pixels, and a missing asset returns null.
		Bitmap bitmap = FileUtils.loadAssetBitmap(RuntimeEnvironment.getApplication(), "images/android-logo-mask.png");
		assertEquals(512, bitmap.getWidth());
		assertEquals(128, bitmap.getHeight());
		assertNull(FileUtils.loadAssetBitmap(RuntimeEnvironment.getApplication(), "images/none.png"));
	}
}
