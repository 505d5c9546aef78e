/*
 * Stand-in for org.shared.array.RealArray, which no package registry serves. It holds only the
 * members that beldeNix.CEMatrix calls: a dense, row-major array of doubles of any rank.
 */
package org.shared.array;

public class RealArray {
	private final int[] dims;
	private final int[] strides;
	private final double[] values;

	/**
	 * Zero-filled array with the given size in each dimension.
	 */
	public RealArray(int... dims) {
		this.dims = dims.clone();
		this.strides = new int[dims.length];
		int size = 1;
		for (int i = dims.length - 1; i >= 0; i--) {
			strides[i] = size;
			size *= dims[i];
		}
		this.values = new double[size];
	}

	private int offset(int... index) {
		if (index.length != dims.length) throw new IllegalArgumentException("rank mismatch");
		int off = 0;
		for (int i = 0; i < dims.length; i++) {
			if (index[i] < 0 || index[i] >= dims[i]) throw new IndexOutOfBoundsException("index " + index[i] + " out of [0, " + dims[i] + ")");
			off += index[i] * strides[i];
		}
		return off;
	}

	public void set(double value, int... index) {
		values[offset(index)] = value;
	}

	public void uFill(double value) {
		java.util.Arrays.fill(values, value);
	}

	/**
	 * Copies a block of this array into dst and returns dst. Each dimension takes a triple: start
	 * in this array, start in dst, and length.
	 */
	public RealArray map(RealArray dst, int... triples) {
		if (triples.length != 3 * dims.length || dst.dims.length != dims.length) throw new IllegalArgumentException("one (source, destination, length) triple per dimension");
		int[] len = new int[dims.length];
		int[] src = new int[dims.length];
		int[] dest = new int[dims.length];
		int count = 1;
		for (int i = 0; i < dims.length; i++) {
			len[i] = triples[3 * i + 2];
			count *= len[i];
		}
		for (int n = 0; n < count; n++) {
			int rest = n;
			for (int i = dims.length - 1; i >= 0; i--) {
				int k = rest % len[i];
				rest /= len[i];
				src[i] = triples[3 * i] + k;
				dest[i] = triples[3 * i + 1] + k;
			}
			dst.values[dst.offset(dest)] = values[offset(src)];
		}
		return dst;
	}

	/**
	 * The block given by (low, high) pairs per dimension, high exclusive, as a new array.
	 */
	public RealArray subarray(int... bounds) {
		if (bounds.length != 2 * dims.length) throw new IllegalArgumentException("one (low, high) pair per dimension");
		int[] sub = new int[dims.length];
		int[] triples = new int[3 * dims.length];
		for (int i = 0; i < dims.length; i++) {
			sub[i] = bounds[2 * i + 1] - bounds[2 * i];
			triples[3 * i] = bounds[2 * i];
			triples[3 * i + 2] = sub[i];
		}
		return map(new RealArray(sub), triples);
	}

	/**
	 * Mean of all cells.
	 */
	public double aMean() {
		double sum = 0;
		for (double v : values) sum += v;
		return sum / values.length;
	}

	/**
	 * One line for each run along the last dimension, so a 2-D array prints as its rows.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int row = dims.length == 0 ? 1 : dims[dims.length - 1];
		for (int i = 0; i < values.length; i++) {
			sb.append(String.format("%5.2f", values[i]));
			sb.append((i + 1) % row == 0 ? "\n" : " ");
		}
		return sb.toString();
	}
}
