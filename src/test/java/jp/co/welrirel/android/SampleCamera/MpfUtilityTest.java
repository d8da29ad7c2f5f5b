/*
 * Checks that createMpfData joins several Exif JPEGs into one MPO by putting an APP2 "MPF" segment
 * right after each image's APP1, and writing an MP index into the first image's segment. The jpeg
 * helper builds minimal inputs of known length so that every offset can be worked out exactly.
 * intAt reads the little-endian fields of the MP data. The tests cover the byte layout, the index
 * entries for three images, and null, empty and non-Exif input.
 */
package jp.co.welrirel.android.SampleCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class MpfUtilityTest {

	/** SOI, an APP1 Exif segment of 18 bytes, the payload, EOI. */
	private static byte[] jpeg(int payload, int fill) {
		// Size is 2 for SOI, 18 for the APP1 (2 marker bytes plus the 16 its length field counts),
		// the payload, and 2 for EOI, so jpeg(100, …) gives 122 bytes.
		ByteBuffer b = ByteBuffer.allocate(2 + 18 + payload + 2);
		b.put(new byte[] { (byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xe1, 0x00, 0x10,
				'E', 'x', 'i', 'f', 0, 0, 'I', 'I', 0x2a, 0, 8, 0, 0, 0 });
		for (int i = 0; i < payload; i++) b.put((byte)fill);
		b.put((byte)0xff).put((byte)0xd9);
		return b.array();
	}

	private static int intAt(byte[] buff, int ofs) {
		return ByteBuffer.wrap(buff, ofs, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	@Test
	public void twoJpegsBecomeOneMpoWithAnApp2AfterEachApp1() {
		byte[] first = jpeg(100, 0x11), second = jpeg(50, 0x22);
		byte[] mpo = new MpfUtility().createMpfData(new byte[][] { first, second });

		// The first APP2 is 160 bytes and each later one 98, so inputs of 122 and 72 bytes give
		// 122 + 160 + 72 + 98 = 452.
		assertEquals(first.length + 160 + second.length + 98, mpo.length);
		// Image 0: its SOI and APP1, an APP2 "MPF" of 160 bytes, then the rest of its data.
		assertArrayEquals(Arrays.copyOf(first, 20), Arrays.copyOf(mpo, 20));
		// The length field counts the segment without its two marker bytes: 160 - 2 = 158.
		assertArrayEquals(new byte[] { (byte)0xff, (byte)0xe2, 0, (byte)158, 'M', 'P', 'F', 0 },
				Arrays.copyOfRange(mpo, 20, 28));
		// The rest of image 0 starts after its 20 copied bytes and the 160-byte APP2, at offset
		// 180.
		assertArrayEquals(Arrays.copyOfRange(first, 20, first.length),
				Arrays.copyOfRange(mpo, 180, 180 + first.length - 20));
		// Image 1 follows with its own APP2 of 98 bytes.
		int image1 = first.length + 160;
		assertArrayEquals(Arrays.copyOf(second, 20), Arrays.copyOfRange(mpo, image1, image1 + 20));
		assertArrayEquals(new byte[] { (byte)0xff, (byte)0xe2, 0, (byte)96, 'M', 'P', 'F', 0 },
				Arrays.copyOfRange(mpo, image1 + 20, image1 + 28));
		// Image 1's own data resumes after its 20 bytes and its 98-byte APP2, at image1 + 118.
		assertArrayEquals(Arrays.copyOfRange(second, 20, second.length),
				Arrays.copyOfRange(mpo, image1 + 118, mpo.length));
	}

	@Test
	public void indexIfdCountsImagesAndEntriesGiveLengthsAndOffsets() {
		byte[] first = jpeg(100, 0x11), second = jpeg(50, 0x22), third = jpeg(30, 0x33);
		byte[] mpo = new MpfUtility().createMpfData(new byte[][] { first, second, third });
		// MP offsets are measured from here: the first image's 20-byte start, then 8 bytes of APP2
		// marker, length and "MPF\0".
		int mpHeader = 20 + 8;
		// The first APP2 grows by 16 bytes per image: 8 + 8 + 42 + 48 + 70 = 176 for three,
		// against 160 for two.
		int app2Size = 8 + 8 + 42 + 16 * 3 + 70;
		// Two index fields are asserted: the image count at header + 30, and the size of the entry
		// table, 16 bytes per image, at header + 38.
		assertEquals(3, intAt(mpo, mpHeader + 8 + 22));
		assertEquals(16 * 3, intAt(mpo, mpHeader + 8 + 30));

		int entries = mpHeader + 8 + 42;
		int image1 = first.length + app2Size;
		int image2 = image1 + second.length + 98;
		// Only the first entry has the attribute word 0x20020002, and its offset is 0. Its size
		// includes its own larger APP2. Each later offset is the image's start in the MPO minus
		// the MP header's start.
		int[][] expected = {
				{ 0x20020002, first.length + app2Size, 0 },
				{ 0x00020002, second.length + 98, image1 - mpHeader },
				{ 0x00020002, third.length + 98, image2 - mpHeader },
		};
		for (int n = 0; n < 3; n++) {
			assertEquals(expected[n][0], intAt(mpo, entries + 16 * n));
			assertEquals(expected[n][1], intAt(mpo, entries + 16 * n + 4));
			assertEquals(expected[n][2], intAt(mpo, entries + 16 * n + 8));
		}
		// The third image's SOI lies exactly at its computed start.
		assertEquals((byte)0xd8, mpo[image2 + 1]);
		assertEquals(mpo.length, image2 + third.length + 98);
	}

	@Test
	public void nullOrEmptyInputGivesNullAndAJpegWithoutExifThrows() {
		assertNull(new MpfUtility().createMpfData(null));
		assertNull(new MpfUtility().createMpfData(new byte[0][]));

		// An APP0 in place of the APP1, then an APP1 whose format code is not "Exif".
		int[][] faults = { { 3, 0xe0 }, { 6, 'J' } };
		for (int[] fault : faults) {
			byte[] noExif = jpeg(10, 0);
			noExif[fault[0]] = (byte)fault[1];
			try {
				// The bad image is placed second, which shows that every input is checked, not
				// just the first.
				new MpfUtility().createMpfData(new byte[][] { jpeg(10, 0), noExif });
				fail();
			} catch (RuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid data : "));
			}
		}
	}
}
