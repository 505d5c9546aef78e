/*
 * Static helpers for the solver code: a shared random generator with uniform, geometric and normal
 * samplers, seed and bit-width helpers, and Z3 builders. Each arithmetic and comparison builder
 * checks isRealVars and picks real arithmetic or bit-vectors to match. Both operands must already
 * have the matching sort, or the casts fail.
 */
package beldeNix;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.Z3Exception;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Utils {
	/**
	 * Shared by every sampler below. It stays null until randomize or another caller assigns it,
	 * so sampling before that throws NullPointerException.
	 */
	public static Random rng;

	/**
	 * Unboxes element by element, so a null entry throws NullPointerException.
	 */
	public static int[] toIntArray(Integer[] in) {
		int[] out = new int[in.length];
		for (int i = 0; i < in.length; i++)
			out[i] = in[i];
		return out;
	}
	
	public static void randomize() {
		Utils.rng = new Random();
	}
	
	public static int random(int max){
		return Utils.rng.nextInt(max);
	}
	
	public static double random10(){
		// nextInt returns 0 to MAX_VALUE - 1, and dividing by MAX_VALUE - 1 maps that onto [0, 1]
		// with both ends reachable.
		return Utils.rng.nextInt(Integer.MAX_VALUE) / ((double)Integer.MAX_VALUE - 1);
	}
	
	// uniform random value in (0, 1]
	public static double drand_left() {
		return (Utils.rng.nextInt(Integer.MAX_VALUE) + 1.0) / Integer.MAX_VALUE;
	}
	
	// uniform random value in [0, 1)
	public static double drand_right(){
		return Utils.rng.nextDouble();
	}
	
	// geometric distribution sampled by inverting its cumulative distribution function
	public static int random_geometric(double p){
		// Worked example: with p = 0.5 and a draw of 0.75, log(0.25) / log(0.5) = 2.
		return (int)(Math.log(1.0 - Utils.drand_right()) / Math.log(1.0 - p));
	}
	
	// standard normal value by the Box-Muller transform
	public static double random_normal(){
		// drand_left excludes zero, so the logarithm stays finite.
		return Math.sqrt(-2*Math.log(Utils.drand_left()))*Math.cos(2*Math.PI * Utils.drand_left());
	}
	
	// transform Gaussian distribution with mean 0 and variance 1 to Gaussian distribution with the given mean and standard deviation
	public static double scaled_normal(double mean, double std_dev){
		return mean + std_dev * Utils.random_normal();
	}
	
	public static int nBits(int numElements) {
		if (numElements <= 0)
			throw new IllegalArgumentException("Specify a positive value");
		// Gives the width needed for ids 0 to numElements - 1: for 5 elements, toBinaryString(4)
		// is "100", giving 3, and a single element still gives 1.
		return Integer.toBinaryString(numElements - 1).length();
	}
	
	public static List<Integer> generateSeeds(int parallelInstances, int range){
		List<Integer> seeds = new ArrayList<Integer>(parallelInstances);
		for(int i = 0; i < parallelInstances; i++) {
			int seed;
			// Redraws until the value is new, so the list holds distinct seeds from 0 to range;
			// asking for more than range + 1 seeds leaves this loop without an exit.
			do {
				seed = Math.round(((float)Math.random() * range));
			} while(seeds.contains(seed));
			seeds.add(seed);
		}
		return seeds;
	}
	
	public static String decodeExpr(Expr expr, Model m) throws Z3Exception {
		// Model completion is requested only for bit-vector expressions, so an unconstrained
		// bit-vector still gets a concrete value.
		return m.eval(expr, expr instanceof BitVecExpr).toString();
	}
	
	public static Expr add(SolverWrapper z3, Expr v1, Expr v2) throws Z3Exception {
		if (z3.getConfig().isRealVars())
			return z3.getCtx().mkAdd((ArithExpr) v1, (ArithExpr) v2);
		return z3.getCtx().mkBVAdd((BitVecExpr)v1, (BitVecExpr)v2);
	}
	
	public static Expr sub(SolverWrapper z3, Expr v1, Expr v2) throws Z3Exception {
		if (z3.getConfig().isRealVars())
			return z3.getCtx().mkSub((ArithExpr) v1, (ArithExpr) v2);
		return z3.getCtx().mkBVSub((BitVecExpr)v1, (BitVecExpr)v2);
	}
	
	public static BoolExpr GE(SolverWrapper z3, Expr v1, Expr v2) throws Z3Exception {
		if (z3.getConfig().isRealVars())
			return z3.getCtx().mkGe((ArithExpr) v1, (ArithExpr) v2);
		// In bit-vector mode this comparison is unsigned, as are GT, LE and LT below.
		return z3.getCtx().mkBVUGE((BitVecExpr)v1, (BitVecExpr)v2);
	}
	
	public static BoolExpr GT(SolverWrapper z3, Expr v1, Expr v2) throws Z3Exception {
		if (z3.getConfig().isRealVars())
			return z3.getCtx().mkGt((ArithExpr) v1, (ArithExpr) v2);
		return z3.getCtx().mkBVUGT((BitVecExpr)v1, (BitVecExpr)v2);
	}
	
	public static BoolExpr LE(SolverWrapper z3, Expr v1, Expr v2) throws Z3Exception {
		if (z3.getConfig().isRealVars())
			return z3.getCtx().mkLe((ArithExpr) v1, (ArithExpr) v2);
		return z3.getCtx().mkBVULE((BitVecExpr)v1, (BitVecExpr)v2);
	}
	
	public static BoolExpr LT(SolverWrapper z3, Expr v1, Expr v2) throws Z3Exception {
		if (z3.getConfig().isRealVars())
			return z3.getCtx().mkLt((ArithExpr) v1, (ArithExpr) v2);
		return z3.getCtx().mkBVULT((BitVecExpr)v1, (BitVecExpr)v2);
	}
	
	public static Expr MkConst(SolverWrapper z3, int n) throws Z3Exception {
		if (z3.getConfig().isRealVars())
			return z3.getCtx().mkReal(n);
		// Bit-vector constants take the clock value sort's width.
		return z3.getCtx().mkBV(n, z3.getClockValBVsort().getSize());
	}
	
	public static Expr MkRationalConst(SolverWrapper z3, int n, int d) throws Z3Exception {
		if (!z3.getConfig().isRealVars())
			throw new Z3Exception("Rational numbers are allowed only with real variables.");
		return z3.getCtx().mkReal(n, d);
	}
	
	public static Expr MkReal(SolverWrapper z3, double d, int fracDigits) throws Z3Exception {
		if (!z3.getConfig().isRealVars())
			throw new Z3Exception("Supported only with real variables.");
		// Fixed-point conversion: d = 1.25 with fracDigits = 2 gives den = 100 and num = 125, the
		// rational 125/100.
		int den = (int) Math.pow(10, fracDigits);
		int num = (int) Math.round(d * den);
		return z3.getCtx().mkReal(num, den);
	}
	
	public static Expr naturalSub(SolverWrapper z3, Expr v1, Expr v2) throws Z3Exception {
		BoolExpr cond = Utils.GE(z3, v2, v1);
		Expr zero = Utils.MkConst(z3, 0);
		Expr sub = Utils.sub(z3, v1, v2);
		// Truncated subtraction: v1 = 5, v2 = 3 gives 2, while v1 = 3, v2 = 5 gives 0 instead of a
		// negative real or an unsigned wrap-around.
		return z3.getCtx().mkITE(cond, zero, sub);
	}
	
	public static Expr distance(SolverWrapper z3, Expr v1, Expr v2) throws Z3Exception {
		BoolExpr cond = Utils.GE(z3, v1, v2);
		Expr thenC = Utils.sub(z3, v1, v2);
		Expr elseC = Utils.sub(z3, v2, v1);
		// Absolute difference: the smaller value is subtracted from the larger, so 3 and 5 give 2
		// in either order.
		return z3.getCtx().mkITE(cond, thenC, elseC);
	}
}
