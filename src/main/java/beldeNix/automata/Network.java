/*
 * Registry for a network of automata: it stores automata, clocks, variables, parameters, actions
 * and explicit functions in name-keyed maps sharing one SolverWrapper, with automata also indexed
 * by id. Most add methods overwrite an entry with the same key and return either the previous
 * entry or nothing, while addAutomaton throws on a repeated name or id. It also derives a solver
 * constraint from the registered actions and lists the parameters that still lack a value, along
 * with their bounds.
 */
package beldeNix.automata;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Z3Exception;

import beldeNix.SolverWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class representing network of automata
 */
public class Network {

	private Map<String, Automaton> automata;

	private Map<Integer, Automaton> automataId;

	/**
	 * Maps an automaton's name to the automata registered as its siblings through addSiblings.
	 */
	private Map<String, Automaton[]> siblings;

	private Map<String, Clock> clocks;

	private Map<String, Variable> variables;

	private Map<String, Parameter> parameters;

	private Map<String, Action> actions;

	private Map<String, ExplicitFunction> functions;

	protected SolverWrapper z3;

	public Network(SolverWrapper z3) {
		this.automata = new HashMap<String, Automaton>();
		this.automataId = new HashMap<Integer, Automaton>();
		this.clocks = new HashMap<String, Clock>();
		this.variables = new HashMap<String, Variable>();
		this.parameters = new HashMap<String, Parameter>();
		this.siblings = new HashMap<String, Automaton[]>();
		this.actions = new HashMap<String, Action>();
		this.functions = new HashMap<String, ExplicitFunction>();
		this.z3 = z3;
	}

	public SolverWrapper getSolverWrapper() {
		return this.z3;
	}

	public Map<String, ExplicitFunction> getFunctions() {
		return this.functions;
	}

	public Automaton[] getSiblings(Automaton a) {
		Automaton[] sibl = this.siblings.get(a.getName());
		// An automaton with no registered siblings yields an empty array rather than null.
		if (sibl == null)
			sibl = new Automaton[0];
		return sibl;
	}

	public Automaton[] addSiblings(Automaton a, Automaton... siblings) {
		// A second call for the same name replaces the whole sibling array and returns the earlier
		// one.
		return this.siblings.put(a.getName(), siblings);
	}

	public Map<String, Action> getActions() {
		return this.actions;
	}

	public Map<String, Clock> getClocks() {
		return this.clocks;
	}

	public Map<String, Variable> getVariables() {
		return this.variables;
	}

	public Map<String, Parameter> getParameters() {
		return this.parameters;
	}

	public Parameter getParameter(String p) {
		return this.parameters.get(p);
	}

	public void addParameter(Parameter p) {
		this.parameters.put(p.getName(), p);
	}

	public Map<String, Automaton> getAutomata() {
		return this.automata;
	}

	public Integer[] getAutomataIds() {
		// Ids come out in the hash map's iteration order, which is not sorted.
		Integer[] keys = new Integer[this.automataId.keySet().size()];
		this.automataId.keySet().toArray(keys);
		return keys;
	}

	public ExplicitFunction addFunction(ExplicitFunction f) {
		return this.functions.put(f.getName(), f);
	}

	public Automaton addAutomaton(Automaton a) {
		Automaton ret = this.automata.put(a.getName(), a);
		Automaton ret1 = this.automataId.put(a.getId(), a);
		// Both results are checked, so either a repeated name or a repeated id triggers the
		// exception; when no exception is thrown the returned value is null.
		if (ret != null || ret1 != null)
			throw new IllegalArgumentException("component with same id or name already added in the network");
		return ret;
	}

	public Automaton getAutomaton(String a) {
		return this.automata.get(a);
	}

	public Automaton getAutomaton(int a) {
		return this.automataId.get(a);
	}

	public Action addAction(Action act) {
		return this.actions.put(act.getLabel(), act);
	}

	public Action getAction(String act) {
		return this.actions.get(act);
	}

	public void addVariable(Variable v) {
		this.variables.put(v.getName(), v);
	}

	public void addClock(Clock c) {
		this.clocks.put(c.getName(), c);
	}

	public Clock getClock(String c) {
		return this.clocks.get(c);
	}

	public Variable getVariable(String v) {
		return this.variables.get(v);
	}

	public ExplicitFunction getFunction(String f) {
		return this.functions.get(f);
	}

	/**
	 * Restricts inAction to the unsigned interval between the smallest and the largest registered
	 * action id, inclusive; e.g. ids 2, 5 and 7 give 2 <= inAction <= 7, so an unused id inside
	 * the interval, such as 3, still satisfies it.
	 */
	public BoolExpr getActionRangeConstraint(BitVecExpr inAction) throws Z3Exception {
		BitVecExpr maxAction = getMaxAction();
		BitVecExpr minAction = getMinAction();
		return this.z3.getCtx().mkAnd(this.z3.getCtx().mkBVUGE(inAction, minAction),
				this.z3.getCtx().mkBVULE(inAction, maxAction));
	}

	private BitVecExpr getMaxAction() throws Z3Exception {
		// Starting at 0 keeps the maximum non-negative; the result uses the width of the solver's
		// action sort.
		int max = 0;
		for (Action act : this.actions.values()) {
			max = Math.max(act.getId(), max);
		}
		return this.z3.getCtx().mkBV(max, this.z3.getActionBVsort().getSize());
	}

	private BitVecExpr getMinAction() throws Z3Exception {
		int min = Integer.MAX_VALUE;
		for (Action act : this.actions.values()) {
			min = Math.min(act.getId(), min);
		}
		return this.z3.getCtx().mkBV(min, this.z3.getActionBVsort().getSize());
	}

	@Override
	public String toString() {
		String retVal;
		retVal = "***Parameters:***\n";
		for (Parameter p : this.parameters.values()) {
			retVal += p.toString() + "\n";
		}

		retVal += "***Actions:***\n";
		for (Action act : this.actions.values()) {
			retVal += act.toString() + "\n";
		}

		retVal += "***Clocks:***\n";
		for (Clock c : this.clocks.values()) {
			retVal += c.toString() + "\n";
		}
		retVal += "***Variables:***\n";
		for (Variable v : this.variables.values()) {
			retVal += v.toString() + "\n";
		}
		retVal += "***Components:***\n";
		for (Automaton a : this.automata.values()) {
			retVal += a.toString() + "\n";
		}
		return retVal;
	}

	public List<Parameter> getParamsToSynthesize() {
		List<Parameter> parametersToSynthesize = new ArrayList<Parameter>();
		for (Parameter par : this.getParameters().values()) {
			// A null value marks a parameter as free, that is, one the solver must choose.
			if (par.getValue() == null) {
				parametersToSynthesize.add(par);
			}
		}
		return parametersToSynthesize;
	}

	/**
	 * Index i of the result holds the maximum of params.get(i), so the array stays aligned with
	 * the list order.
	 */
	public static int[] getParametersUBs(List<Parameter> params) {
		int[] ubs = new int[params.size()];
		for (int i = 0; i < ubs.length; i++) {
			ubs[i] = params.get(i).getMax();
		}
		return ubs;

	}

	/**
	 * Same alignment as getParametersUBs, using each parameter's minimum instead.
	 */
	public static int[] getParametersLBs(List<Parameter> params) {
		int[] lbs = new int[params.size()];
		for (int i = 0; i < lbs.length; i++) {
			lbs[i] = params.get(i).getMin();
		}
		return lbs;
	}
}
