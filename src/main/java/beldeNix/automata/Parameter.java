/*
 * Models a parameter that is either fixed to a value or left free as a fresh solver constant,
 * bounded by a minimum and a maximum. Values are scaled by a time step: in real mode they become
 * rationals, otherwise they are divided by the step and rounded into constants.
 * getRangeConstraints yields bounds for free parameters only, and setValue switches between fixed
 * and free while keeping the original fresh constant so it can be restored.
 */
package beldeNix.automata;

import com.microsoft.z3.BitVecSort;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Z3Exception;

import beldeNix.SolverWrapper;
import beldeNix.Utils;

import java.util.ArrayList;

/**
 * Class representing parameter
 */
public class Parameter {

	/**
	 * Parameter name identifier
	 */
	private String name;

	/**
	 * Parameter's minimum value
	 */
	private int min;

	private int max;

	private Integer value;

	/**
	 * Holds either the fresh constant of a free parameter or the scaled constant of a fixed one.
	 */
	private Expr symbExpr;

	/**
	 * temporary keeps the old symbolic expression of the parameter when setting
	 * explicit value
	 */
	private Expr oldSymbExpr;

	private Expr lbExpr;

	private Expr ubExpr;

	private BitVecSort bvsort;

	private int timeStep;

	private SolverWrapper z3;

	/**
	 * Parameter constructor
	 * 
	 * @param name the parameter name
	 * @param min  the minimum value of the parameter
	 */
	public Parameter(String name, int min, int max, Integer value, SolverWrapper z3) throws Z3Exception {
		this(name, min, max, value, 1, z3);
	}

	/**
	 * Parameter constructor
	 * 
	 * @param name the parameter name
	 * @param min  the minimum value of the parameter
	 */
	public Parameter(String name, int min, int max, Integer value, int timeStep, SolverWrapper z3) throws Z3Exception {
		this.name = name;
		this.max = max;
		this.min = min;
		this.value = value;
		this.z3 = z3;
		this.bvsort = this.z3.getVariableValBVsort();
		this.timeStep = timeStep;
		// The check runs before any division by the step.
		if (timeStep < 1)
			throw new IllegalArgumentException("time step cannot be lower than 1");

		// The solver configuration decides the representation: real mode makes rationals from the
		// value and the step, while the other mode divides by the step and rounds, e.g. value 7
		// with step 2 gives 3.5 and then 4.
		if (this.z3.getConfig().isRealVars()) {
			if (this.value == null)
				this.symbExpr = this.z3.getCtx().mkFreshConst("param_" + this.name, this.z3.getCtx().mkRealSort());
			else
				this.symbExpr = Utils.MkRationalConst(this.z3, this.value, this.timeStep);
			this.lbExpr = Utils.MkRationalConst(this.z3, this.min, this.timeStep);
			this.ubExpr = Utils.MkRationalConst(this.z3, this.max, this.timeStep);
		} else {
			if (this.value == null)
				this.symbExpr = this.z3.getCtx().mkFreshConst("param_" + this.name, this.bvsort);
			else
				this.symbExpr = Utils.MkConst(this.z3, Math.round((float) this.value / this.timeStep));
			this.lbExpr = Utils.MkConst(this.z3, Math.round((float) this.min / this.timeStep));
			this.ubExpr = Utils.MkConst(this.z3, Math.round((float) this.max / this.timeStep));
		}
	}

	/*
	 * used for real-valued parameters
	 */
	public Parameter(String name, int minN, int minD, int maxN, int maxD, Integer valueN, Integer valueD, int timeStep,
			ArrayList<Expr> toExclude, SolverWrapper z3) throws Z3Exception {
		this.name = name;
		this.z3 = z3;
		// min and max are left at 0.
		this.bvsort = z3.getVariableValBVsort();
		this.timeStep = timeStep;
		if (timeStep < 1)
			throw new IllegalArgumentException("time step cannot be lower than 1");
		this.value = valueN;
		// valueN and valueD must be both present or both absent; the time step multiplies each
		// denominator passed to Utils.MkRationalConst, e.g. valueD 2 with step 4 passes 8.
		if ((value != null) != (valueD != null))
			throw new IllegalArgumentException("Rational values are either both null or both not null");
		// This constructor uses a real-sorted constant whatever the solver configuration.
		if (this.value == null)
			this.symbExpr = z3.getCtx().mkFreshConst("param_" + this.name, z3.getCtx().mkRealSort());
		else
			this.symbExpr = Utils.MkRationalConst(z3, this.value, this.timeStep * valueD);
		this.lbExpr = Utils.MkRationalConst(z3, minN, this.timeStep * minD);
		this.ubExpr = Utils.MkRationalConst(z3, maxN, this.timeStep * maxD);
	}

	public int getTimeStep() {
		return this.timeStep;
	}

	public BitVecSort getBVsort() {
		return bvsort;
	}

	public int getMin() {
		return this.min;
	}

	public int getMax() {
		return this.max;
	}

	public void setMin(int min) throws Z3Exception {
		this.min = min;
		// Only the matching bound expression is rebuilt, in the same representation the
		// constructor chose.
		if (this.z3.getConfig().isRealVars())
			this.lbExpr = Utils.MkRationalConst(this.z3, this.min, this.timeStep);
		else
			this.lbExpr = Utils.MkConst(this.z3, Math.round((float) this.min / this.timeStep));
	}

	public void setMax(int max) throws Z3Exception {
		this.max = max;
		if (this.z3.getConfig().isRealVars())
			this.ubExpr = Utils.MkRationalConst(this.z3, this.max, this.timeStep);
		else
			this.ubExpr = Utils.MkConst(this.z3, Math.round((float) this.max / this.timeStep));
	}

	public BoolExpr getRangeConstraints() throws Z3Exception {
		Context z3ctx = z3.getCtx();
		// A fixed parameter needs no bounds, so true is returned; a free one must lie between
		// lbExpr and ubExpr through Utils.LE and Utils.GE.
		if (this.value == null) {
			return z3ctx.mkAnd(new BoolExpr[] { Utils.LE(this.z3, this.symbExpr, this.ubExpr),
					Utils.GE(this.z3, this.symbExpr, this.lbExpr) });
		} else
			return z3ctx.mkTrue();
	}

	public Expr getSymbExpr() {
		return this.symbExpr;
	}

	public String getName() {
		return name;
	}

	public Integer getValue() {
		return value;
	}

	/**
	 * Sets an explicit value for the parameter
	 * 
	 * @param value the parameter value
	 * @throws Z3Exception
	 */
	public void setValue(Integer value) throws Z3Exception {
		// The fresh constant is saved only when leaving the free state, so fixing the value
		// several times and then passing null still restores the original constant rather than an
		// earlier fixed one.
		if (this.value == null)
			this.oldSymbExpr = this.symbExpr;
		this.value = value;
		if (this.value == null)
			this.symbExpr = this.oldSymbExpr;
		else if (this.z3.getConfig().isRealVars())
			this.symbExpr = Utils.MkRationalConst(this.z3, this.value, this.timeStep);
		else
			this.symbExpr = Utils.MkConst(this.z3, Math.round((float) this.value / this.timeStep));
	}

	@Override
	public String toString() {
		// With a step other than 1, the value and the bounds are printed as fractions over the
		// step.
		if (this.timeStep == 1)
			return "Name: " + this.name + "; Value: " + this.value
					+ " [" + this.min + ", " + this.max + "]; BV sort: "
					+ this.bvsort;
		else
			return "Name: " + this.name + "; Value: " + this.value
					+ "/" + this.timeStep + " [" + this.min + "/" + this.timeStep
					+ ", " + this.max + "/" + this.timeStep + "]; BV sort: "
					+ this.bvsort;
	}
}
