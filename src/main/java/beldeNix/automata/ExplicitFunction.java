/*
 * Represents a Z3 uninterpreted function whose values are given explicitly by subclasses, and
 * turns those values into a conjunction of equalities that pin the function on a finite set of
 * argument tuples. generateInterpretation either takes a preset keyset or builds one as the
 * cartesian product of per-argument bounds, then evaluates explicitIntepretation on every tuple
 * and caches the resulting formula. Once the formula is cached, later calls return it unchanged,
 * ignoring new bounds and keyset changes.
 */
package beldeNix.automata;

import com.microsoft.z3.BitVecSort;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.FuncDecl;
import com.microsoft.z3.Z3Exception;

import beldeNix.SolverWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ExplicitFunction {

	private FuncDecl declaration;

	private BitVecSort[] inputSorts;

	private BitVecSort outputSort;

	private BoolExpr interpretation;

	private String name;

	private int nArgs;

	private Set<List<Integer>> keyset;

	protected SolverWrapper z3;

	public ExplicitFunction(String name, BitVecSort[] inputSorts, BitVecSort outputSort, SolverWrapper z3)
			throws Z3Exception {
		this.name = name;
		this.inputSorts = inputSorts;
		this.outputSort = outputSort;
		this.nArgs = inputSorts.length;
		this.z3 = z3;
		if (outputSort != null)
			this.declaration = this.z3.getCtx().mkFuncDecl(name, inputSorts, outputSort);
	}

	public Set<List<Integer>> getKeyset() {
		return keyset;
	}

	public void setKeyset(Set<List<Integer>> keyset) {
		this.keyset = keyset;
	}

	public int getNumArgs() {
		return this.nArgs;
	}

	public FuncDecl getDeclaration() {
		return this.declaration;
	}

	public BitVecSort[] getInputSorts() {
		return this.inputSorts;
	}

	public BitVecSort getOutputSort() {
		return this.outputSort;
	}

	public BoolExpr getInterpretation() {
		return this.interpretation;
	}

	public String getName() {
		return name;
	}

	public abstract Expr macroDefinition(Expr[] args) throws Z3Exception;

	public abstract int explicitIntepretation(Integer[] args) throws Z3Exception;

	/**
	 * Each key list becomes one equality: the declaration applied to the key's values as
	 * bit-vectors of the input sorts equals the explicit result encoded at the output sort's
	 * width.
	 */
	private BoolExpr intepretationConstraints(Set<List<Integer>> keys) throws Z3Exception {
		List<BoolExpr> intrpArgs = new ArrayList<BoolExpr>();
		for (List<Integer> argsList : keys) {
			Integer[] argsArr = new Integer[argsList.size()];
			argsList.toArray(argsArr);
			Expr funcAppl = z3.getCtx().mkBV(this.explicitIntepretation(argsArr), this.outputSort.getSize());
			intrpArgs.add(z3.getCtx().mkEq(this.declaration.apply(this.explicitArgsToExprArray(argsList)), funcAppl));
		}
		BoolExpr[] args = new BoolExpr[intrpArgs.size()];
		intrpArgs.toArray(args);
		return z3.getCtx().mkAnd(args);
	}

	public BoolExpr generateInterpretation(int[] lbounds, int[] ubounds) throws Z3Exception {
		if (this.interpretation == null) {
			// The length check runs only on the first call; after the interpretation is cached,
			// the bounds are not examined at all.
			if (lbounds.length != this.nArgs || ubounds.length != this.nArgs) {
				throw new IllegalArgumentException("Number of bounds does not match number of arguments");
			}
			if (this.keyset == null) {
				// build the keyset as the cartesian product of the argument ranges
				this.keyset = new HashSet<List<Integer>>();
				// Starting from one empty tuple, each pass appends every value in the argument's
				// inclusive range to every tuple built so far; e.g. bounds {0,0} and {1,2} give 2
				// and then 6 tuples. With zero arguments the keyset is that single empty tuple.
				this.keyset.add(new ArrayList<Integer>());
				for (int arg = 0; arg < this.nArgs; arg++) {
					Set<List<Integer>> tmpKeySet = this.keyset;
					this.keyset = new HashSet<List<Integer>>();
					for (int i = lbounds[arg]; i <= ubounds[arg]; i++) {
						for (List<Integer> argsList : tmpKeySet) {
							List<Integer> argsListUpdated = new ArrayList<Integer>(argsList);
							argsListUpdated.add(i);
							this.keyset.add(argsListUpdated);
						}
					}
				}
			}
			this.interpretation = intepretationConstraints(this.keyset);
		}
		return this.interpretation;
	}

	private Expr[] explicitArgsToExprArray(List<Integer> args) throws Z3Exception {
		Expr[] retArgs = new Expr[args.size()];
		for (int i = 0; i < args.size(); i++) {
			retArgs[i] = this.z3.getCtx().mkBV(args.get(i), this.inputSorts[i].getSize());
		}
		return retArgs;
	}

	public BoolExpr generateInterpretation() throws Z3Exception {
		int[] lbounds = new int[this.nArgs];
		int[] ubounds = new int[this.nArgs];
		for (int i = 0; i < this.nArgs; i++) {
			lbounds[i] = 0;
			// Default bounds cover every unsigned value of the input sort, e.g. 0 to 7 for a 3-bit
			// argument.
			ubounds[i] = (int) Math.pow(2, this.inputSorts[i].getSize()) - 1;
		}
		return this.generateInterpretation(lbounds, ubounds);
	}

}
