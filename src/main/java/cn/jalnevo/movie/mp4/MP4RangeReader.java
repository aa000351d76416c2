/*
 * Decides whether the H.264 video in an MP4 stream is marked full range. The URL's stream is
 * walked box by box down to stsd, and that box's bytes are buffered. findAvcC scans those bytes
 * for the avcC box, and its first SPS is copied out. The SPS and its VUI are then parsed bit by
 * bit through BitBuffer until video_full_range_flag is reached. A missing box or missing VUI gives
 * false, while inconsistent sizes or nonzero reserved bits throw IllegalArgumentException.
 */
package cn.jalnevo.movie.mp4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * A simple reader to check if the video in MP4 format is full range.
 *
 */
public class MP4RangeReader {

	/**
	 * Only the segments between the leading empty one and the last two, moov through stsd, are
	 * searched in the stream; avcC is located later by a byte scan.
	 */
	private static final String AVCC_PATH = "/moov/trak/mdia/minf/stbl/stsd/avc1/avcC";

	private MP4RangeReader() {
	}

	/**
	 * Reads video range information from MP4 file and returns the result.
	 * 
	 * @param url
	 *          the URL of the MP4 file.
	 * @return
	 *          the result.
	 */
	public static boolean isVideoFullRange(URL url) throws IOException, IllegalArgumentException {
		// Null means no stsd box was reached along the path.
		ByteBuffer avc1Box = fetchAvc1(url);
		if (avc1Box == null)
			return false;
		ByteBuffer avcCBox = findAvcC(avc1Box);
		return avcCBox != null && isVideoFullRange(avcCBox);
	}

	/**
	 * Skips the six fixed avcC header bytes, then copies out only the first SPS, whose 16-bit
	 * length is read as unsigned; a length past the remaining bytes throws.
	 */
	private static boolean isVideoFullRange(ByteBuffer buffer) {
		buffer.get(); /* configurationVersion */
		buffer.get(); /* AVCProfileIndication */
		buffer.get(); /* profile_compatibility */
		buffer.get(); /* AVCLevelIndication */
		buffer.get(); /* reserved 6bits + lengthSizeMinusone 2bits */
		buffer.get(); /* reserved 3bits + numOfSequenceParameterSet 5bits */
		int nalLength = buffer.getShort() & 0xFFFF;
		if (buffer.remaining() < nalLength)
			throw new IllegalArgumentException();
		ByteBuffer nal = ByteBuffer.allocate(nalLength);
		buffer.get(nal.array());
		return readVideoFullRangeFlagFromSPS(nal);
	}

	/**
	 * Walks the SPS fields in stream order, because whether each optional field is present depends
	 * on earlier flags; only video_full_range_flag is kept, so without VUI the result stays false.
	 */
	private static boolean readVideoFullRangeFlagFromSPS(ByteBuffer byteBuffer) {
		boolean fullRange = false;
		BitBuffer buffer = BitBuffer.wrap(byteBuffer);

		int forbiddenZeroBit = (int) buffer.getUnsigned(1);
		if (forbiddenZeroBit != 0)
			throw new IllegalArgumentException();
		buffer.getUnsigned(2); /* nal_ref_idc */
		buffer.getUnsigned(5); /* nal_unit_type */

		int profileIDC = (int) buffer.getUnsigned(8);
		buffer.getUnsigned(1); /* constraint_set0_flag */
		buffer.getUnsigned(1); /* constraint_set1_flag */
		buffer.getUnsigned(1); /* constraint_set2_flag */
		buffer.getUnsigned(1); /* constraint_set3_flag */
		int reservedZero4bits = (int) buffer.getUnsigned(4);
		if (reservedZero4bits != 0)
			throw new IllegalArgumentException();
		buffer.getUnsigned(8); /* level_idc */
		buffer.getGolomb(); /* seq_parameter_set_id */

		boolean highProfile = false;
		// These profile values carry extra chroma and scaling-matrix fields before
		// log2_max_frame_num, so profile 100, for example, takes the skipHighProfileSpec branch;
		// any other value goes straight on.
		switch (profileIDC) {
		case 100:
		case 110:
		case 122:
		case 244:
		case 44:
		case 83:
		case 86:
		case 118:
		case 128:
		case 138:
			highProfile = true;
			break;
		}
		if (highProfile)
			skipHighProfileSpec(buffer);

		buffer.getGolomb(); /* log2_max_frame_num_minus4 */
		long pictureOrderCntType = buffer.getGolomb();
		if (pictureOrderCntType == 0) {
			buffer.getGolomb(); /* log2_max_pic_order_cnt_lsb_minus4 */
		} else if (pictureOrderCntType == 1) {
			buffer.getUnsigned(1); /* delta_pic_order_always_zero_flag */
			buffer.getGolomb(); /* offset_for_non_ref_pic */
			buffer.getGolomb(); /* offset_for_top_to_bottom_field */
			long numRefFramesInPicOrderCntCycle = buffer.getGolomb();
			// Each cycle entry is one signed Exp-Golomb value, which uses the same bits as an
			// unsigned one, so getGolomb skips it correctly.
			for (int i = 0; i < numRefFramesInPicOrderCntCycle; i++)
				buffer.getGolomb(); /* offset_for_ref_frame[i] */
		}
		buffer.getGolomb(); /* num_ref_frames */
		buffer.getUnsigned(1); /* gaps_in_frame_num_value_allowed_flag */
		buffer.getGolomb(); /* pic_width_in_mbs_minus1 */
		buffer.getGolomb(); /* pic_height_in_map_units_minus1 */
		boolean frameMbsOnlyFlag = (buffer.getUnsigned(1) != 0);
		if (!frameMbsOnlyFlag)
			buffer.getUnsigned(1); /* mb_adoptive_frame_field_flag */
		buffer.getUnsigned(1); /* direct_8x8_inference_flag */
		boolean frameCroppingFlag = (buffer.getUnsigned(1) != 0);
		if (frameCroppingFlag) {
			buffer.getGolomb(); /* frame_crop_left_offset */
			buffer.getGolomb(); /* frame_crop_right_offset */
			buffer.getGolomb(); /* frame_crop_top_offset */
			buffer.getGolomb(); /* frame_crop_bottom_offset */
		}
		boolean vuiParametersPresetFlag = (buffer.getUnsigned(1) != 0);
		if (vuiParametersPresetFlag)
			fullRange = readVideoFullRangeFlagFromVUI(buffer);

		// After the stop bit, every bit left up to the end of the copied NAL must be zero, so a
		// parse that has lost alignment on an earlier field is likely to throw here.
		buffer.getUnsigned(1); /* rbsp_stop_one_bit */
		while (byteBuffer.hasRemaining()) {
			if (buffer.getUnsigned(1) != 0)
				throw new IllegalArgumentException();
		}
		return fullRange;
	}

	/**
	 * Reads the VUI fields through the end of bitstream_restriction so that the caller is left at
	 * the SPS stop bit; returns video_full_range_flag, or false when video_signal_type is absent.
	 */
	private static boolean readVideoFullRangeFlagFromVUI(BitBuffer buffer) {
		boolean videoFullRangeFlag = false;
		boolean aspectRatioInfoPresentFlag = (buffer.getUnsigned(1) != 0);
		if (aspectRatioInfoPresentFlag) {
			int aspectRatioIDC = (int) buffer.getUnsigned(8);
			// Only this aspect code is followed by an explicit 16-bit width and height.
			final int EXTENDED_SAR = 255;
			if (aspectRatioIDC == EXTENDED_SAR) {
				buffer.getUnsigned(16); /* sar_width */
				buffer.getUnsigned(16); /* sar_height */
			}
		}
		boolean overScanInfoPresentFlag = (buffer.getUnsigned(1) != 0);
		if (overScanInfoPresentFlag)
			buffer.getUnsigned(1); /* overscan_apropriate_flag */
		boolean videoSignalTypePresentFlag = (buffer.getUnsigned(1) != 0);
		if (videoSignalTypePresentFlag) {
			buffer.getUnsigned(3); /* video_format */
			videoFullRangeFlag = (buffer.getUnsigned(1) != 0);
			boolean colorDescriptionPresentFlag = (buffer.getUnsigned(1) != 0);
			if (colorDescriptionPresentFlag) {
				buffer.getUnsigned(8); /* colour_primaries */
				buffer.getUnsigned(8); /* transfer_characteristics */
				buffer.getUnsigned(8); /* matrix_coefficients */

			}
		}
		boolean chromaLocInfoPresentFlag = (buffer.getUnsigned(1) != 0);
		if (chromaLocInfoPresentFlag) {
			buffer.getGolomb(); /* chroma_sample_loc_type_top_field */
			buffer.getGolomb(); /* chroma_sample_loc_type_bottom_field */
		}

		boolean timingInfoPresentFlag = (buffer.getUnsigned(1) != 0);
		if (timingInfoPresentFlag) {
			buffer.getUnsigned(32); /* num_units_in_tick */
			buffer.getUnsigned(32); /* time_scale */
			buffer.getUnsigned(1); /* fixed_frame_rate_flag */
		}
		boolean nalHRDParametersPresentFlag = (buffer.getUnsigned(1) != 0);
		if (nalHRDParametersPresentFlag) {
			skipHRD(buffer);
		}
		boolean vclHRDParametersPresentFlag = (buffer.getUnsigned(1) != 0);
		if (vclHRDParametersPresentFlag) {
			skipHRD(buffer);
		}
		// low_delay_hrd_flag exists only when at least one HRD block was present.
		if (nalHRDParametersPresentFlag || vclHRDParametersPresentFlag)
			buffer.getUnsigned(1); /* low_delay_hrd_flag */
		buffer.getUnsigned(1); /* pic_struct_present_flag */
		boolean bitstreamRestrictionFlag = (buffer.getUnsigned(1) != 0);
		if (bitstreamRestrictionFlag) {
			buffer.getUnsigned(1); /* motion_vectors_over_pic_boundaries_flag */
			buffer.getGolomb(); /* max_bytes_per_pic_denom */
			buffer.getGolomb(); /* max_bits_per_mb_dinom */
			buffer.getGolomb(); /* log2_max_mv_length_horizontal */
			buffer.getGolomb(); /* log2_max_mv_length_vertical */
			buffer.getGolomb(); /* max_num_reorder_frames */
			buffer.getGolomb(); /* max_dec_frame_buffering */
		}
		return videoFullRangeFlag;
	}

	/**
	 * Skips chroma_format_idc, the bit depths, the bypass flag and an optional scaling matrix;
	 * chroma format 3 adds separate_colour_plane_flag and raises the list count from 8 to 12.
	 */
	private static void skipHighProfileSpec(BitBuffer buffer) {
		long chromaFormatIdc = buffer.getGolomb();
		if (chromaFormatIdc == 3)
			buffer.getUnsigned(1); /* separate_colour_plane_flag */
		buffer.getGolomb(); /* bit_depth_luma_minus8 */
		buffer.getGolomb(); /* bit_depth_chroma_minus8 */
		buffer.getUnsigned(1); /* qpprime_y_zero_transform_bypass_flag */
		boolean seqScalingMatrixPresentFlag = (buffer.getUnsigned(1) != 0);
		if (seqScalingMatrixPresentFlag)
			skipScalingMatrix(buffer, chromaFormatIdc != 3 ? 8 : 12);
	}

	/**
	 * The first six lists are 4x4 with 16 coefficients; the rest are 8x8 with 64.
	 */
	private static void skipScalingMatrix(BitBuffer buffer, int size) {
		for (int i = 0; i < size; i++) {
			boolean seqScalingListPresentFlag = (buffer.getUnsigned(1) != 0);
			if (seqScalingListPresentFlag)
				skipScalingList(buffer, i < 6 ? 16 : 64);
		}
	}

	/**
	 * Deltas must be decoded, not just counted, because once nextScale reaches 0 no further deltas
	 * are coded: from lastScale 8, a delta of -8 gives (8-8+256)%256 = 0, and the remaining
	 * entries read no bits.
	 */
	private static void skipScalingList(BitBuffer buffer, int size) {
		long lastScale = 8;
		long nextScale = 8;
		for (int i = 0; i < size; i++) {
			if (nextScale != 0) {
				long deltaScale = buffer.getGolombs();
				nextScale = (lastScale + deltaScale + 256) % 256;
			}
			if (nextScale != 0)
				lastScale = nextScale;
		}
	}

	/**
	 * Skips hrd_parameters: cpb_cnt_minus1, the bit-rate and CPB-size scales, then cpb_cnt_minus1
	 * + 1 entries of two Exp-Golomb values and a CBR flag, then four 5-bit length fields.
	 */
	private static void skipHRD(BitBuffer buffer) {
		long cpbCntMinus1 = buffer.getGolomb();
		buffer.getUnsigned(4);
		buffer.getUnsigned(4);
		for (int i = 0; i <= cpbCntMinus1; i++) {
			buffer.getGolomb();
			buffer.getGolomb();
			buffer.getUnsigned(1);

		}
		buffer.getUnsigned(5);
		buffer.getUnsigned(5);
		buffer.getUnsigned(5);
		buffer.getUnsigned(5);
	}

	/**
	 * The stream is closed in the finally block whether the search returns or throws.
	 */
	private static ByteBuffer fetchAvc1(URL url) throws IOException {
		List<String> boxes = Arrays.asList(AVCC_PATH.split("/"));
		List<String> parentBoxes = boxes.subList(1, boxes.size() - 2);

		InputStream is = url.openStream();
		try {
			return find(is, Long.MAX_VALUE, parentBoxes);
		} finally {
			is.close();
		}
	}

	/**
	 * Walks sibling boxes within length bytes and descends into a matching box, passing the rest
	 * of the path and that box's body length as the new limit; at the last path element it returns
	 * the bytes read after that header.
	 */
	private static ByteBuffer find(InputStream is, long length, List<String> boxes) throws IOException {
		long idx = 0;
		while (idx < length) {
			// readBox keeps reading until the 8 bytes are in, as one read may return fewer.
			ByteBuffer header = readBox(is, 8);
			if (header == null || header.remaining() < 8)
				return null;
			// The 32-bit size is read as unsigned by masking, so bytes FF FF FF FF give 4294967295
			// rather than -1.
			long size = header.getInt() & 0xffffffffL;
			// A size below the 8-byte header or past the parent's limit is malformed; at top level
			// the limit is Long.MAX_VALUE, so in practice only the first check applies there.
			if (size < 8 || size > length - idx)
				throw new IllegalArgumentException();
			String type = new String(header.array(), 4, 4, Charset.forName("ISO-8859-1"));
			if (type.equals(boxes.get(0))) {
				if (boxes.size() > 1) {
					List<String> subBoxes = boxes.subList(1, boxes.size());
					ByteBuffer buffer = find(is, size - 8, subBoxes);
					if (buffer != null)
						return buffer;
					idx += size;
				} else {
					return readBox(is, size);
				}
			} else {
				// skip may skip fewer bytes than asked for, so it is repeated; a stream that ends first
				// yields null.
				long remaining = size - 8;
				while (remaining > 0) {
					long skipped = is.skip(remaining);
					if (skipped <= 0) {
						if (is.read() < 0)
							return null;
						skipped = 1;
					}
					remaining -= skipped;
				}
				idx += size;
			}
		}
		return null;
	}

	/**
	 * Collects up to size bytes in 8 KB chunks; at end of stream it returns null if nothing was
	 * read, and otherwise a shorter buffer, which callers see through remaining().
	 */
	private static ByteBuffer readBox(InputStream is, long size) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		long remaining = size;
		while (remaining > 0) {
			int n = is.read(chunk, 0, (int) Math.min(chunk.length, remaining));
			if (n < 0) {
				if (out.size() == 0)
					return null;
				break;
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return ByteBuffer.wrap(out.toByteArray());
	}

	/**
	 * Slides one byte at a time through the buffered bytes looking for the avcC type, so the
	 * sample-entry fields before it need not be parsed; on a match it returns a rewound copy of
	 * just the box body.
	 */
	private static ByteBuffer findAvcC(ByteBuffer buffer) {
		// A size and a type take 8 bytes, so fewer left can't hold an avcC box.
		while (buffer.remaining() >= 8) {
			buffer.mark();

			long size = buffer.getInt() & 0xffffffffL;

			byte[] type = new byte[4];
			buffer.get(type);
			if (!new String(type, Charset.forName("ISO-8859-1")).equals("avcC")) {
				buffer.reset();
				buffer.get();
				continue;
			}

			// The size is checked against the bytes left before it is cast to int and copied.
			if (size < 8 || size - 8 > buffer.remaining())
				throw new IllegalArgumentException();
			int contentLen = (int) size - 8;
			ByteBuffer buf = ByteBuffer.allocate(contentLen);
			buf.put(buffer.array(), buffer.position(), contentLen);
			buf.rewind();
			return buf;
		}
		return null;
	}
}
