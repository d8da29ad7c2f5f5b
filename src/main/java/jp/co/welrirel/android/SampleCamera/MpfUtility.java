/*
 * Builds a Multi-Picture Format file by joining JPEG images end to end and inserting an APP2 "MPF"
 * segment directly after each image's leading APP1 Exif segment. createMpfData first sizes the
 * output exactly. For each image it then copies the bytes up to the end of APP1, writes an APP2
 * block, and copies the rest. The first image's APP2 holds the index IFD and one MP entry per
 * image. Each later image gets a smaller individual IFD and then goes back to fill its own entry
 * in the first image's table. The byte templates are instance fields patched in place before every
 * copy, so a value set for one image stays until it is overwritten.
 */
package jp.co.welrirel.android.SampleCamera;

import java.util.Arrays;

public class MpfUtility {

	private static final byte[] MARKER_SOI  = { (byte)0xff, (byte)0xd8 };													// パターン: MARKER_SOI
	private static final byte[] MARKER_APP1 = { (byte)0xff, (byte)0xe1 };													// パターン: MARKER_APP1
	private static final byte[] MARKER_APP2 = { (byte)0xff, (byte)0xe2 };													// パターン: MARKER_APP2
	private static final byte[] FORMAT_MPF = { (byte)'M', (byte)'P', (byte)'F', 0x0 };											// パターン: FORMAT_MPF
	private static final byte[] FORMAT_EXIF = { (byte)'E', (byte)'x', (byte)'i', (byte)'f', 0x0 };								// パターン: FORMAT_EXIF

	/**
	 * Offsets are counted from a segment's marker code: the two-byte length field follows the
	 * code, and the format identifier follows the length field.
	 */
	private static final int OFS_APPMARKER_CODE = 4;
	private static final int OFS_APPMARKER_LENGTH = 2;

	/**
	 * Eight bytes whose length field is rewritten by each APP2 writer once the segment size is
	 * known. The MP header starts right after it, so app2Offset + infoApp2Header.length is the
	 * origin of every MP offset.
	 */
	private final byte[] infoApp2Header = {
			(byte)0xff, (byte)0xe2,								// APP2 Marker Code
			0x00, 0x00,											// APP2 length (filled later)
			(byte)'M', (byte)'P', (byte)'F', 0x0,				// format code "MPF" + trailer
		};

	/**
	 * Every IFD offset written by this class counts from the first byte of this header, and
	 * setLongValue stores four-byte values in the same little-endian order.
	 */
	private final byte[] infoMpHeader = {
			0x49, 0x49, 0x2A, 0x00,								// byte-align for Intel
			0x08, 0x00, 0x00, 0x00,								// offset to IFD 0th
		};

	/**
	 * 42 bytes: the tag count, three 12-byte tags and the next-IFD link. The fixed MP entry offset
	 * at byte 34 equals 8 + 42 = 50, so resizing this table or infoMpHeader moves the entries away
	 * from where it points.
	 */
	private final byte[] infoMpIndexIfd = {
			0x03, 0x00,											// # of tag
			0x00, (byte)0xB0, 0x07, 0x00, 0x04, 0x00, 0x00, 0x00,		// MP format version
			0x30, 0x31, 0x30, 0x30,
			0x01, (byte)0xB0, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00,		// # of image
			0x00, 0x00, 0x00, 0x00,								// filled from other information
			0x02, (byte)0xB0, 0x07, 0x00, 0x00, 0x00, 0x00, 0x00,		// MP entry
			0x32, 0x00, 0x00, 0x00,								// offset to MP entry
			0x00, 0x00, 0x00, 0x00,								// offset to next IFD
			};
	/**
	 * Value fields patched per call: the image count, the MP entry tag's count in bytes (16 per
	 * image), and the next-IFD link, which points at the individual IFD that follows the entries.
	 */
	private static final int OFS_MPIDXIFD_IMAGES_COUNT = 22;
	private static final int OFS_MPIDXIFD_ENTRY_COUNT = 30;
	private static final int OFS_MPIDXIFD_NEXT_OFFSET = 38;
	
	/**
	 * 70 bytes: four tags and a next-IFD link, then 16 bytes that hold the convergence angle and
	 * base length values the last two tags point to.
	 */
	private final byte[] infoMpIndividualIfd0th = {
			0x04, 0x00,											// # of tag
			0x01, (byte)0xB1, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00,		// individual image No.
			0x00, 0x00, 0x00, 0x00,
			0x04, (byte)0xB2, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00,		// base viewpoint No.
			0x01, 0x00, 0x00, 0x00,
			0x05, (byte)0xB2, 0x0A, 0x00, 0x01, 0x00, 0x00, 0x00,		// convergence angle
			0x00, 0x00, 0x00, 0x00,
			0x06, (byte)0xB2, 0x05, 0x00, 0x01, 0x00, 0x00, 0x00,		// base length
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,								// offset to next IFD
			0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00,		// convergence angle value
			(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,		// base length value
			(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
		};
	/**
	 * Each is the value field of its tag, which is the tag start plus 8.
	 */
	private static final int OFS_MPINDIFD0_INDNUM_OFFSET = 10;
	private static final int OFS_MPINDIFD0_CONVANGLE_OFFSET = 34;
	private static final int OFS_MPINDIFD0_BASELENGTH_OFFSET = 46;

	/**
	 * The 0th layout with an MP format version tag in front, so it is 82 bytes and every patched
	 * field sits 12 bytes later.
	 */
	private final byte[] infoMpIndividualIfd = {
			0x05, 0x00,											// # of tag
			0x00, (byte)0xB0, 0x07, 0x00, 0x04, 0x00, 0x00, 0x00,		// MP format version
			0x30, 0x31, 0x30, 0x30,
			0x01, (byte)0xB1, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00,		// individual image No.
			0x00, 0x00, 0x00, 0x00,
			0x04, (byte)0xB2, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00,		// base viewpoint No.
			0x01, 0x00, 0x00, 0x00,
			0x05, (byte)0xB2, 0x0A, 0x00, 0x01, 0x00, 0x00, 0x00,		// convergence angle
			0x00, 0x00, 0x00, 0x00,
			0x06, (byte)0xB2, 0x05, 0x00, 0x01, 0x00, 0x00, 0x00,		// base length
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,								// offset to next IFD
			0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00,		// convergence angle value
			(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,		// base length value
			(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
		};
	private static final int OFS_MPINDIFD_INDNUM_OFFSET = 22;
	private static final int OFS_MPINDIFD_CONVANGLE_OFFSET = 46;
	private static final int OFS_MPINDIFD_BASELENGTH_OFFSET = 58;

	/**
	 * An entry is four little-endian words: kind, size of the image in the output, offset of the
	 * image from the first MP header, and a last word left at zero.
	 */
	private static final int LEN_MPENTRY = 16;
	private final byte[] infoMpEntry = new byte[LEN_MPENTRY];
	private static final int OFS_MPENTRY_KIND = 0;
	private static final int OFS_MPENTRY_LENGTH = 4;
	private static final int OFS_MPENTRY_OFFSET = 8;

	

	// JPEGデータからMPFデータを作成
	// jpeg[]には、マルチピクチャーを形成したい順にJPEGイメージを格納する
	public byte[] createMpfData(byte[][] jpeg) {
		byte[] outBuff;
		int num;

		// Returns null for a null or empty array. An image without SOI followed directly by an
		// APP1 Exif segment throws RuntimeException. A single image still produces a one-entry
		// file.
		if( jpeg==null ) return null;
		num = jpeg.length;
		if( num<1 ) return null;

		// 出力バッファのサイズを決める
		int outLength =   jpeg[0].length						// 第1画像
						+ infoApp2Header.length					// APP2ヘッダ
						+ infoMpHeader.length					// MPFヘッダ
						+ infoMpIndexIfd.length					// インデックスIFD
						+ LEN_MPENTRY * jpeg.length				// Number of MPEntry
						+ infoMpIndividualIfd0th.length			// 第1画像のIFD 
						;
		// The first image grows by 8 + 8 + 42 + 16*num + 70 bytes and each later one by 8 + 8 +
		// 82; inputs of 1000 and 900 bytes give 1160 + 998 = 2158.
		for( int i=1; i<num; i++ ) {
			outLength +=  jpeg[i].length						// 第nの画像
						+ infoApp2Header.length					// APP2ヘッダ
						+ infoMpHeader.length					// MPFヘッダ
						+ infoMpIndividualIfd.length			// 第nの画像のIFD 
						;
		}

		// 出力バッファの作成
		outBuff = new byte[outLength];

		// JPEGイメージをコピー
		for( int n=0, ofs=0; n<num; n++ ) {
			byte[] inBuff = jpeg[n];
			int inLength = inBuff.length;
			int exifOfsJpeg, exifLenJpeg;
			int[] work;
			
			// APP1(Exif)を含むか調査
			work = searchAppMarker(inBuff, 0, APP1_EXIF);
			// exifOfsJpeg + exifLenJpeg is the index just past APP1. Everything before it is
			// copied unchanged, the APP2 block goes there, and the rest follows.
			exifOfsJpeg = work[0];
			exifLenJpeg = work[1];

			// Both APP2 writers return an absolute position, so ofs is assigned from them rather
			// than incremented.
			if( n==0 ) {
				
				// APP1(Exif0)をコピー
				ofs += copyBuffer(
						inBuff, 0,
						outBuff, ofs,
						exifOfsJpeg + exifLenJpeg, "APP1-Exif0");

				// APP2インフォ追加
				ofs = addApp2Marker0th(
						outBuff, ofs,									// 出力バッファ
						num,											// 対象ファイル数
						inLength);										// 対象ファイルの格納サイズ
			}else {

				// APP1(Exifn)をコピー
				int topOffset = ofs;
				// Finds the first image's APP2 in the output written so far. This works only
				// because addApp2Marker0th placed it directly after that image's APP1, the one
				// place searchAppMarker looks; topOffset marks where image n begins.
				work = searchAppMarker(outBuff, 0, APP2_MPF);
				int app2Offset = work[0];
				ofs += copyBuffer(
						inBuff, 0,
						outBuff, ofs,
						exifOfsJpeg + exifLenJpeg, "APP1-Exif" + n);
				
				// APP2(MPF)追加
				ofs = addApp2Marker(
						outBuff, ofs,									// 出力バッファ
						n,												// ファイルNO
						inLength,										// 対象ファイルの格納サイズ
						app2Offset,										// 0thのAPP2マーカーのオフセット
						topOffset);										// 本画像の先頭オフセット
			}
			
			// APP1(Exifn)以降をコピー
			ofs += copyBuffer(
					inBuff, exifOfsJpeg+exifLenJpeg,
					outBuff, ofs,
					inLength - (exifOfsJpeg+exifLenJpeg), "jpeg" + n);
		}
		return outBuff;
	}
	
	
	
	/**
	 * Any kind other than these two passes the APP1 and APP2 checks and then throws.
	 */
	private static final int APP1_EXIF = 0;
	private static final int APP2_MPF = 1;
	private static final int LEN_VAL_SRATIONAL = 8;
	
	// marker検索
	private int[] searchAppMarker( byte[] buff, int ofs, int kind ) {
		// Expects SOI at ofs, APP1 Exif right after it and, for APP2_MPF, APP2 MPF right after
		// APP1; any other layout throws. For APP1_EXIF it returns {ofs, span from SOI to the end
		// of APP1}; for APP2_MPF it returns {APP2 marker position, segment length including the
		// marker code}.
		int[] ret;
		int appLength;

		if( !containsMarker( buff, ofs, MARKER_SOI, "SOI" ) )
			 throw new RuntimeException("Invalid data : not found SOI");
		ofs += MARKER_SOI.length;
		if( !containsMarker( buff, ofs, MARKER_APP1, "APP1" ) )
			throw new RuntimeException("Invalid data : not found APP1 marker");
		if( !containsMarker( buff, ofs+OFS_APPMARKER_CODE, FORMAT_EXIF, "APP1 format" ) )
			throw new RuntimeException("Invalid data : not found APP1 format code");
		ofs += OFS_APPMARKER_LENGTH;
		// Segment lengths are big-endian and count the length field but not the marker code, so
		// 0x0100 means 258 bytes from the marker.
		appLength = ((buff[ofs]<<8) & 0xFF00) + (buff[ofs+1]&0xFF);
		if( kind==APP1_EXIF ) {
			ret = new int[] { ofs-OFS_APPMARKER_LENGTH-MARKER_SOI.length,
					appLength + OFS_APPMARKER_LENGTH + MARKER_SOI.length };
		}else {
			// Steps from APP1's length field to the byte after APP1, where APP2 must begin.
			ofs += appLength;
			if( !containsMarker( buff, ofs, MARKER_APP2, "APP2" ) )
				throw new RuntimeException("Invalid data : not found APP2 marker");
			if( !containsMarker( buff, ofs+OFS_APPMARKER_CODE, FORMAT_MPF, "APP2 format" ) )
				throw new RuntimeException("Invalid data : not found APP2 format code");
			ofs += OFS_APPMARKER_LENGTH;
			appLength = ((buff[ofs]<<8) & 0xFF00) + (buff[ofs+1]&0xFF);
			if( kind==APP2_MPF ) 
			{
				ret = new int[] { ofs-OFS_APPMARKER_LENGTH, appLength + OFS_APPMARKER_LENGTH };
			}else {
				throw new RuntimeException("Invalid argument : kind(" + kind + ")");
			}
		}
		return ret;
	}
	


	// 0thの画像にMPFヘッダマーカー情報を追加する。
	private int addApp2Marker0th( byte[] buff, int ofs, int num, int length ) {
		// Writes the first image's APP2 at ofs and returns the position after it. The header goes
		// out with a zero length and the entries as zeros, and both are written again over their
		// own slots once the totals are known.
		int ofsTop, ofsWork;
		ofsWork = ofsTop = ofs;
		
		// APP2マーカーヘッダ追加
		ofs += copyBuffer(
				infoApp2Header, 0,
				buff, ofs, "APP2 header");
		
		// MPHeader追加
		ofs += copyBuffer(
				infoMpHeader, 0,
				buff, ofs, "APP2 MPHeader");

		// インデックスIFD追加
		setLongValue(infoMpIndexIfd, OFS_MPIDXIFD_IMAGES_COUNT, num);			// 画像の数を設定
		// For two images the entry count is 32 bytes and the next-IFD link is 8 + 42 + 32 = 82,
		// the start of the 0th IFD relative to the MP header.
		setLongValue(infoMpIndexIfd, OFS_MPIDXIFD_ENTRY_COUNT, num*LEN_MPENTRY);	// エントリーサイズを設定
		setLongValue(infoMpIndexIfd,
				OFS_MPIDXIFD_NEXT_OFFSET,
				infoMpHeader.length	+ infoMpIndexIfd.length + num*LEN_MPENTRY);	// 第1画像のIFDまでのオフセット値を設定
		ofs += copyBuffer(
				infoMpIndexIfd, 0,
				buff, ofs, "APP2 MPIndexIFD");

		// MPエントリ追加
		Arrays.fill(infoMpEntry, (byte)0);
		// Zero placeholders keep the 0th IFD at its computed position; entry 0 is filled below and
		// entries 1 onward by addApp2Marker.
		for( int i=0; i<num; i++ )
			ofs += copyBuffer(
					infoMpEntry, 0,
					buff, ofs, "APP2 MPEntry-" + i);
		
		// 0thIFD追加
		setLongValue(infoMpIndividualIfd0th, OFS_MPINDIFD0_INDNUM_OFFSET, 1);						// 画像NOを設定
		// The two values sit in the IFD's last 16 bytes; for two images, 8 + 42 + 32 + 70 - 16 =
		// 136 for the angle and 144 for the base length.
		setLongValue(infoMpIndividualIfd0th, OFS_MPINDIFD0_CONVANGLE_OFFSET,
					infoMpHeader.length
					+ infoMpIndexIfd.length
					+ LEN_MPENTRY * num
					+ infoMpIndividualIfd0th.length
					- LEN_MPENTRY);																// 輻輳角(SRATIONAL)へのオフセットを設定(0th)
		setLongValue(infoMpIndividualIfd0th, OFS_MPINDIFD0_BASELENGTH_OFFSET,
					infoMpHeader.length
					+ infoMpIndexIfd.length
					+ LEN_MPENTRY * num
					+ infoMpIndividualIfd0th.length
					- LEN_MPENTRY + LEN_VAL_SRATIONAL);											// 基線長へのオフセットを設定(0th)
		ofs += copyBuffer(
				infoMpIndividualIfd0th, 0,
				buff, ofs, "APP2 MPIndividualIFD-0");

		// APP2マーカーヘッダにAPP2サイズを書き込み(ビッグエンディアン)
		ofsWork +=2;							// マーカーコード分を足す
		// Excludes the marker code: a 160-byte segment stores 158. Only the low 16 bits are stored,
		// the JPEG segment limit.
		int app2Length = ofs - ofsWork;
		// Big-endian, as JPEG segment lengths are, unlike the little-endian IFD values.
		infoApp2Header[OFS_APPMARKER_LENGTH+1] = (byte)(app2Length & 0xFF);
		infoApp2Header[OFS_APPMARKER_LENGTH] = (byte)((app2Length>>8) & 0xFF);
		copyBuffer(
				infoApp2Header, 0,
				buff, ofsWork-2, "APP2 marker");

		// 0th個別のMPエントリを設定
		setLongValue(infoMpEntry, OFS_MPENTRY_KIND, MPENTRY_KIND_MASTER);					// 属性
		// The size covers the inserted APP2 plus the whole input, which is this image's size in
		// the output: 160 + 1000 = 1160. The first image's offset is 0.
		setLongValue(infoMpEntry, OFS_MPENTRY_LENGTH, ofs-ofsTop + length);					// JPEGサイズ
		setLongValue(infoMpEntry, OFS_MPENTRY_OFFSET, 0);									// データオフセット
		copyBuffer(
				infoMpEntry, 0,
				buff, ofsTop + infoApp2Header.length + infoMpHeader.length + infoMpIndexIfd.length,
				"APP2 MPEntry-0");
		return ofs;
	}

	
	
	// 1th〜の画像にMPFヘッダマーカー情報を追加する。
	private int addApp2Marker( byte[] buff, int ofs, int n, int length, int app2Offset, int topOffset ) {
		// Writes the APP2 for image n (n >= 1) at ofs, which equals topOffset, and returns the
		// position after it. Entry n is then written into the first image's table, found through
		// app2Offset.
		int ofsTop, ofsWork;
		ofsWork = ofsTop = ofs;

		// APP2マーカーヘッダ追加
		ofs += copyBuffer(
				infoApp2Header, 0,
				buff, ofs, "APP2 header-" + n);
		
		// MPHeader追加
		ofs += copyBuffer(
				infoMpHeader, 0,
				buff, ofs, "APP2 MPHeader-" + n);

		// 個別のIFD追加
		setLongValue(infoMpIndividualIfd, OFS_MPINDIFD_INDNUM_OFFSET, n+1);						// 画像NOを設定
		// These offsets are relative to this image's own MP header: 8 + 82 - 16 = 74 for the angle
		// and 82 for the base length, whatever n is.
		setLongValue(infoMpIndividualIfd, OFS_MPINDIFD_CONVANGLE_OFFSET,
					infoMpHeader.length	+ infoMpIndividualIfd.length
					- LEN_MPENTRY);																	// 輻輳角(SRATIONAL)へのオフセットを設定
		setLongValue(infoMpIndividualIfd, OFS_MPINDIFD_BASELENGTH_OFFSET,
					infoMpHeader.length	+ infoMpIndividualIfd.length
					- LEN_MPENTRY + LEN_VAL_SRATIONAL);												// 基線長へのオフセットを設定
		ofs += copyBuffer(
				infoMpIndividualIfd, 0,
				buff, ofs, "APP2 MPIndividualIFD-" + n);

		// APP2マーカーヘッダにAPP2サイズを書き込み(ビッグエンディアン)
		ofsWork +=2;					// マーカーコード分を足す
		// A later image's APP2 is 98 bytes, so 96 is stored.
		int app2Length = ofs - ofsWork;
		infoApp2Header[OFS_APPMARKER_LENGTH+1] = (byte)(app2Length & 0xFF);
		infoApp2Header[OFS_APPMARKER_LENGTH] = (byte)((app2Length>>8) & 0xFF);
		copyBuffer(
				infoApp2Header, 0,
				buff, ofsWork-2, "APP2 marker");

		// n番目の個別のMPエントリを設定
		setLongValue(infoMpEntry, OFS_MPENTRY_KIND, MPENTRY_KIND_SLAVE);					// 属性
		// A 900-byte input gives 98 + 900 = 998.
		setLongValue(infoMpEntry, OFS_MPENTRY_LENGTH, ofs-ofsTop + length);					// JPEGサイズ
		// Offsets count from the first MP header at app2Offset + 8: with the first APP2 at 500
		// that header is at 508, so an image starting at 1160 gets 652.
		setLongValue(infoMpEntry, OFS_MPENTRY_OFFSET, topOffset-(app2Offset+infoApp2Header.length));
																							// データオフセット
		copyBuffer(infoMpEntry, 0,
				buff, app2Offset + infoApp2Header.length + infoMpHeader.length
						+ infoMpIndexIfd.length + infoMpEntry.length * n,
				"APP2 MPEntry-" + n);
		return ofs;
	}
	
	
	private static int copyBuffer( byte[] from, int ofsFrom, byte[] to, int ofsTo, String tag ) {
		return copyBuffer(from, ofsFrom, to, ofsTo, from.length, tag);
	}

	
	/**
	 * Checks both ranges before copying and throws RuntimeException naming the tag if either is
	 * short. It returns length so callers can advance with +=; the short form copies the whole
	 * source.
	 */
	private static int copyBuffer( byte[] from, int ofsFrom, byte[] to, int ofsTo, int length, String tag ) {
		if( from.length < ofsFrom + length )
			throw new RuntimeException("Invalid data : not enough length, " + tag);
		if( to.length < ofsTo + length )
			throw new RuntimeException("Invalid heap : not enough memory, " + tag);
		System.arraycopy(from, ofsFrom, to, ofsTo, length);
		return length;
	}


	/**
	 * Returns false rather than throwing when too few bytes remain, leaving the error to the
	 * caller.
	 */
	private static boolean containsMarker( byte[] from, int ofsFrom, byte[] marker, String tag ) {
		if( from.length < ofsFrom + marker.length )
			return false;
		for( int i=marker.length; i>0; i-- )
			if( from[ofsFrom+i-1]!=marker[i-1] )
				return false;
		return true;
	}
	

	private static final int MPENTRY_KIND_MASTER = 0x20020002;						// MPエントリ属性 ( 第1画像 )
	private static final int MPENTRY_KIND_SLAVE  = 0x00020002;						// MPエントリ属性 ( 第2画像以降 )


	// リトルエンディアンで4バイト値を書き込む
	private void setLongValue( byte[] buff, int ofs, int value ) {
		// Little-endian: 0x32 is written as 32 00 00 00.
		buff[ofs  ] = (byte)( value      & 0xFF);
		buff[ofs+1] = (byte)((value>>8)  & 0xFF);
		buff[ofs+2] = (byte)((value>>16) & 0xFF);
		buff[ofs+3] = (byte)((value>>24) & 0xFF);
	}

}
