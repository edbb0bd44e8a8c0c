package mpayments.android.util;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Parses the nine-patch chunk of a bitmap into its x and y divisions, its
 * region colors and its padding rect.
 */
@SuppressWarnings("unused")
class NinePatchChunk {

	// Color value of a region that has no single color
	public static final int NO_COLOR = 0x00000001;

	// Color value of a fully transparent region
	public static final int TRANSPARENT_COLOR = 0x00000000;

	// An array containing the y's and x's which the nine patch is divided into
	public int[] xDivs;
	public int[] yDivs;

	// Color values of the nine patch regions
	public int[] colors;

	/**
	 * The padding rect describing the padding of the frame which the surface
	 * should render in
	 */
	public Rect padding = new Rect();

	/**
	 * Raises a RuntimeException unless the division count is non-zero and
	 * even.
	 */
	private static void validateDivisionSize(int size) {
		// The low-bit test rejects odd counts such as 3. Zero passes that test, so it is rejected
		// separately.
		if (size == 0 || (size & 0x1) != 0)
			throw new RuntimeException("invalid nine-patch: " + size);
	}

	/**
	 * Sets each index in <code>target</code> to the subsequent int values read
	 * from bb
	 * 
	 * @param target
	 * @param bb
	 */
	private static void readInts(int[] target, ByteBuffer bb) {
		for (int idx = 0, len = target.length; idx < len; ++idx)
			target[idx] = bb.getInt();
	}

	public static NinePatchChunk parse(byte[] chunk) {
		// The chunk's ints are read in the device's native byte order rather than ByteBuffer's
		// default big-endian.
		ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());

		// A zero first byte returns null instead of a chunk, so callers must handle null.
		if (buffer.get() == 0)
			return null;

		NinePatchChunk res = new NinePatchChunk();

		// Each count is a single signed byte. A value above 127 reads as negative, and new int[]
		// then throws NegativeArraySizeException.
		res.xDivs = new int[buffer.get()];
		res.yDivs = new int[buffer.get()];
		res.colors = new int[buffer.get()];

		// Both axes must be divided a non-zero, even number of times
		validateDivisionSize(res.xDivs.length);
		validateDivisionSize(res.yDivs.length);

		// These offsets only advance the buffer and are never used. The division arrays are read
		// as if they follow the padding and one skipped int.
		int skippedToPadding = buffer.getInt();
		int skippedToColors = buffer.getInt();

		// Padding
		res.padding.left = buffer.getInt();
		// The field order in the buffer is left, right, top, bottom.
		res.padding.right = buffer.getInt();
		res.padding.top = buffer.getInt();
		res.padding.bottom = buffer.getInt();

		// Skipped
		buffer.getInt();

		readInts(res.xDivs, buffer);
		readInts(res.yDivs, buffer);
		readInts(res.colors, buffer);

		return res;
	}
}
