/*
 * Keeps a dense real-valued grid with one axis per parameter, where a cell at 1.0 marks a
 * counterexample point. Callers pass positions in the parameters' own value ranges, and the
 * private offset helpers shift them to zero-based array indices before every array access. Single
 * points go in through setCE and whole boxes through setCEs. bestRectangleToGeneralize then reads
 * the grid back to pick, for each axis, which side of a given point holds the most marked cells.
 */
package beldeNix;

import beldeNix.automata.Parameter;

import java.util.List;

import org.shared.array.RealArray;

public class CEMatrix {
	/**
	 * Per-axis value subtracted from caller coordinates, e.g. a parameter with min 3 has offset 3,
	 * so value 5 maps to index 2.
	 */
	private int[] offsets;
	private int[] dims;
	private RealArray matrix;
	
	/**
	 * Each parameter spans min..max inclusive, so min 3 and max 7 give offset 3 and dimension 5.
	 */
	public CEMatrix(List<Parameter> toSynthesize) {
		offsets = new int[toSynthesize.size()];
		dims = new int[toSynthesize.size()];
		for (int i = 0; i < toSynthesize.size() ; i++) {
			Parameter p = toSynthesize.get(i);
			offsets[i] = p.getMin();
			dims[i] = p.getMax()-p.getMin()+1;
		}		
		matrix = new RealArray(dims);		
	}
	
	/**
	 * All offsets are zero, so callers address the grid directly by index.
	 */
	public CEMatrix(int ... dims) {
		offsets = new int[dims.length];
		this.dims = dims;
		for (int i = 0; i < dims.length ; i++) offsets[i] = 0;
		matrix = new RealArray(this.dims);
	}
	
	private int[] applyOffset(int ... pos) {
		int[] pos_minus_offset = new int[pos.length];
		for (int i = 0; i < pos.length ; i++) pos_minus_offset[i] = pos[i]-offsets[i];
		return pos_minus_offset;
	}
	
	/**
	 * Bounds come as (low, high) pairs, one pair per axis, so entries i and i+1 of a pair share
	 * offset i/2.
	 */
	private int[] applyOffsetToBounds(int ... bounds) {
		int[] bounds_minus_offset = new int[bounds.length];
		for (int i = 0; i < bounds.length ; i++) bounds_minus_offset[i] = bounds[i]-offsets[i/2];
		return bounds_minus_offset;		
	}
	
	/**
	 * Lengths are inclusive, e.g. bounds (15,18) give 4; a high below its low yields a length of
	 * zero or less and throws.
	 */
	private int[] computeLengthsFromBounds(int ... bounds) {
		int[] lengths = new int[bounds.length/2];
		for (int i = 0; i < lengths.length; i++) {
			lengths[i]=bounds[i*2+1]-bounds[i*2]+1;
			if (lengths[i] <= 0) throw new RuntimeException("bounds wrongly specified");
		}
		return lengths;
	}
	
	public void setCE(int ... pos) {
		matrix.set(1.0,applyOffset(pos));
	}
	
	/**
	 * Marks every cell in an inclusive box, e.g. (15,18,0,7) sets rows 15..18 and columns 0..7 to
	 * 1.0.
	 */
	public void setCEs(int ... bounds) {
		int[] normalizedbounds = applyOffsetToBounds(bounds);
		int[] lengths = computeLengthsFromBounds(normalizedbounds);
		RealArray ones = new RealArray(lengths);
		ones.uFill(1.0);
		// One triple per axis: 0 in the ones block, the normalized lower bound in the grid, and
		// the box length.
		int[] args = new int[lengths.length*3];
		for (int i = 0; i < lengths.length ; i++) {
			args[i*3]   = 0;
			args[i*3+1] = normalizedbounds[i*2];
			args[i*3+2] = lengths[i];
		}
		// The mapped result replaces the stored grid.
		matrix = ones.map(matrix, args);
	}
	
	/**
	 * Builds one candidate box per axis-side combination (2^n for n axes). On each axis the box
	 * either ends just past the point or starts at the point. It returns -1 or 1 per axis for the
	 * box with the highest mean cell value.
	 */
	public int[] bestRectangleToGeneralize(int ... ce) {
		int[] normalizedCE = applyOffset(ce);
		int[][] boundsToTry = new int[((int)Math.pow(2,dims.length))][];
		for (int i = 0; i < boundsToTry.length; i++) {
			boundsToTry[i] = new int[dims.length*2];
			for (int j = 0; j < dims.length ; j++) {
				// bit j of i selects the left or right side in dimension j
				int div = (int)Math.pow(2, j);
				int shifted = i/div;
				// With two axes, i=1 means left on axis 0 and right on axis 1.
				boolean isLeft = (shifted % 2) == 1;
				if (isLeft) {
					boundsToTry[i][j*2] = 0;
					boundsToTry[i][j*2+1] = normalizedCE[j]+1;
				}
				else {
					boundsToTry[i][j*2] = normalizedCE[j];
					boundsToTry[i][j*2+1] = dims[j];
				}
			}
		}
		// Strict comparison keeps the first candidate on ties, so equal means favour index 0,
		// which is right on every axis.
		double bestMean = -Double.MAX_VALUE;
		int bestIdx = -1;
		for (int i = 0; i < boundsToTry.length ; i++) {
			double currMean =matrix.subarray(boundsToTry[i]).aMean();
			if (currMean > bestMean) {
				bestMean = currMean;
				bestIdx = i;
			}
		}
		int[] returnVal = new int[dims.length];
		for (int j = 0; j < dims.length; j++) {
			if (((bestIdx/(int)Math.pow(2, j)) % 2) == 1) returnVal[j] = -1;
			else returnVal[j] = 1;
		}
		return returnVal;
	}
	
	
	@Override
	public String toString() {
		return matrix.toString();
	}

	/**
	 * Demo on a 20x20 grid: marks 40 random cells, then fills two boxes and prints the grid before
	 * and after.
	 */
	public static void main(String[] args) throws Exception {

		CEMatrix m = new CEMatrix(20,20);
		int nCEs = 40;
		for (int i = 0; i < nCEs ; i++) m.setCE((int)(Math.random()*20),(int)(Math.random()*20)); 
		System.out.println(m);
		m.setCEs(15,18,0,7);
		m.setCEs(17,19,12,19);
		System.out.println(m);

	}
	
	/**
	 * Exercises the array subarray, mean and map calls on fixed sizes and prints the results.
	 */
	public static void main1(String[]args) throws Exception { 
		RealArray m = new RealArray(200,200,200);
		m.set(1.0, 45,102,190);
		RealArray m1 = m.subarray(0,101,101,200,188,200);
		System.out.println(m1.aMean());
		
		RealArray ones = new RealArray(30,30,30);
		ones.uFill(1.0d);
		RealArray small = new RealArray(10,10);
		RealArray smallones = new RealArray(4,4);
		smallones.uFill(1.0d);
		small = smallones.map(small, 0,5,4,  0,5,4);
		System.out.println(small);
		System.out.println(small.aMean());
	}
}
