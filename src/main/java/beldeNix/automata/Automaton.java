/*
 * Models one automaton of a network as locations and edges keyed by integer id, with a second
 * index of edges by name, and turns that structure into Z3 constraints. Locations and edges must
 * be added first. initSymbolicRepresentation then sizes the location, edge and priority bit-vector
 * sorts from the largest ids and declares this automaton's functions. Only after that can
 * getConstraints and the range constraints be called, since they read those sorts and functions.
 * The solver wrapper is taken from the network and shared with it.
 */
package beldeNix.automata;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BitVecSort;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.FuncDecl;
import com.microsoft.z3.Sort;
import com.microsoft.z3.Z3Exception;

import beldeNix.SolverWrapper;
import beldeNix.State;
import beldeNix.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Automaton {
	private int id;
	private int maxPriority;
	
	private String name;
	private BitVecSort bvsort;
	
	/**
	 * Edges by id, used for sort sizing and constraints; edgesByString indexes the same edges by
	 * name and enforces unique names.
	 */
	private Map<Integer, Edge> edges;
	private Map<String, Edge> edgesByString = new HashMap<String, Edge>();
	private Map<Integer, Location> locations;
	private List<Clock> localClocks;
	private List<Variable> localVariables;
	private Location initLocation;

	private Network net;
	/**
	 * Makes addTauEdge add its edge at most once per automaton.
	 */
	private boolean isTauAdded;

	private BitVecSort locationBVsort;
	private BitVecSort edgeBVsort;
	private BitVecSort priorityBVsort;

	/**
	 * These functions are null until initSymbolicRepresentation declares them, together with the
	 * three sorts above.
	 */
	private FuncDecl isClockResetFun;
	private FuncDecl outEdgeFun;
	private FuncDecl priorityFun;
	private FuncDecl targetFun;
	private FuncDecl sourceFun;
	private FuncDecl actionFun;
	private FuncDecl isVarResetFun;
	
	protected SolverWrapper z3;
	
	public Automaton(int id, String name, int maxPriority, Network net) throws Z3Exception {
		this.id = id;
		this.name = name;

		this.edges = new HashMap<Integer, Edge>();
		this.locations = new HashMap<Integer, Location>();
		this.localClocks = new ArrayList<Clock>();
		this.localVariables = new ArrayList<Variable>();

		this.maxPriority = maxPriority;
		this.net = net;
		this.isTauAdded = false;
		this.z3 = net.getSolverWrapper();
	}
	
	public void addTauEdge(int id) throws Exception {
		final SolverWrapper z3Wrap = this.z3;
		Edge e;
		// Only the first call adds an edge; later calls do nothing, even with another id.
		if (!this.isTauAdded) {
			// A silent edge: guard always true, no clock or variable resets, and zone constant 0.
			e = new Edge(id, "e_tau_" + this.name + "_" + id, z3Wrap) {
				
				@Override
				public Expr getReset(State s, Clock clk) throws Z3Exception {
					return null;
				}
				
				@Override
				public Expr getReset(State s, Variable var) throws Z3Exception {
					return null;
				}
				
				@Override
				public BoolExpr getGuard(State s) throws Z3Exception {
					return z3Wrap.getCtx().mkTrue();
				}
				
				@Override
				public BoolExpr isReset(Variable var) throws Z3Exception {
					return z3Wrap.getCtx().mkFalse();
				}
				
				@Override
				public BoolExpr isReset(Clock clk) throws Z3Exception {
					return z3Wrap.getCtx().mkFalse();
				}
				
				@Override
				public Expr getZone(State s) throws Z3Exception {
					return Utils.MkConst(z3Wrap, 0);
				}
			};
			// The action named "tau" is looked up in the network, and the priority is this
			// automaton's maximum.
			e.setAction(this.net.getAction("tau"));
			e.setOutput(true);
			e.setPriority(this.maxPriority);
			this.addEdge(e);
			this.isTauAdded = true;
		}
	}

	public int getMaxPriority() {
		return this.maxPriority;
	}

	public Network getNet() {
		return net;
	}

	public BitVecSort getLocationBVsort() {
		return locationBVsort;
	}

	public BitVecSort getEdgeBVsort() {
		return edgeBVsort;
	}

	public BitVecSort getPriorityBVsort() {
		return priorityBVsort;
	}

	public FuncDecl getIsClockResetFun() {
		return isClockResetFun;
	}

	public FuncDecl getOutEdgeFun() {
		return outEdgeFun;
	}

	public FuncDecl getPriorityFun() {
		return priorityFun;
	}

	public FuncDecl getTargetFun() {
		return targetFun;
	}

	public FuncDecl getSourceFun() {
		return sourceFun;
	}

	public FuncDecl getActionFun() {
		return actionFun;
	}

	public FuncDecl getIsVarResetFun() {
		return isVarResetFun;
	}

	public void initSymbolicRepresentation() throws Z3Exception {
		// Each width covers ids from 0 to the largest id; a largest location id of 4 gives
		// nBits(5) = 3 bits.
		int nbitsLocation = Utils.nBits(this.getMaxLocation() + 1);
		int nbitsEdge = Utils.nBits(this.getMaxEdge() + 1);
		int nbitsPriority = Utils.nBits(this.maxPriority + 1);
		
		Context z3ctx = z3.getCtx();
		
		BitVecSort actionBVsort = this.z3.getActionBVsort();
		BitVecSort variableBVsort = this.z3.getVariableIdBVsort();
		BitVecSort clockBVsort = this.z3.getClockIdBVsort();
		this.locationBVsort = this.z3.getCtx().mkBitVecSort(nbitsLocation);
		this.edgeBVsort = this.z3.getCtx().mkBitVecSort(nbitsEdge);
		this.priorityBVsort = this.z3.getCtx().mkBitVecSort(nbitsPriority);
		
		// Function names carry this automaton's name, so automata sharing one Z3 context get
		// distinct functions over edge ids.
		this.actionFun = z3ctx.mkFuncDecl("action_" + this.name, 
				this.edgeBVsort, 
				actionBVsort);
		this.sourceFun = z3ctx.mkFuncDecl("source_" + this.name, 
				this.edgeBVsort, 
				this.locationBVsort);
		this.targetFun = z3ctx.mkFuncDecl("target_" + this.name, 
				this.edgeBVsort, 
				this.locationBVsort);
		this.priorityFun = z3ctx.mkFuncDecl("priority_" + this.name, 
				this.edgeBVsort, 
				this.priorityBVsort);
		this.outEdgeFun = z3ctx.mkFuncDecl("outEdge_" + this.name, 
				this.edgeBVsort, 
				z3ctx.getBoolSort());
		
		this.isVarResetFun = z3ctx.mkFuncDecl("isVarReset_" + this.name, 
				new Sort[] { this.edgeBVsort, variableBVsort }, 
				z3ctx.getBoolSort());
		
		this.isClockResetFun = z3ctx.mkFuncDecl("isClockReset_" + this.name, 
				new Sort[] { this.edgeBVsort, clockBVsort }, 
				z3ctx.getBoolSort());
		
		// Locations and edges are initialised last, receiving this automaton once its sorts and
		// functions are set.
		for (Location l : this.locations.values())
			l.initSymbolicRepresentation(this);
		
		for (Edge e : this.edges.values())
			e.initSymbolicRepresentation(this);
	}

	public BoolExpr getConstraints() throws Z3Exception {
		Context z3ctx = z3.getCtx();
		List<BoolExpr> argsList = new ArrayList<BoolExpr>();
		Expr edgeId;
		BitVecExpr src, trg, act;
		for (Edge e : this.edges.values()) {
			edgeId = e.getSymbExpr();
			src = e.getSrcLocation();
			// A missing source only limits the source function to the range of location ids,
			// leaving the solver to choose it; target and action follow the same pattern.
			if (src != null)
				argsList.add(z3ctx.mkEq(this.sourceFun.apply(edgeId), src));
			else
				argsList.add(this.getLocationRangeConstraint((BitVecExpr) this.sourceFun.apply(edgeId)));
			
			trg = e.getTrgLocation();
			if (trg != null)
				argsList.add(z3ctx.mkEq(this.targetFun.apply(edgeId), trg));
			else
				argsList.add(this.getLocationRangeConstraint((BitVecExpr) this.targetFun.apply(edgeId)));
			
			act = e.getAction();
			if (act != null )
				argsList.add(z3ctx.mkEq(this.actionFun.apply(edgeId), act));
			else
				argsList.add(this.net.getActionRangeConstraint((BitVecExpr) this.actionFun.apply(edgeId)));
			
			try {
				// A NullPointerException while building this equation is taken as an edge without
				// a priority, and the equation is left out; the output flag and reset equations
				// below are handled the same way.
				argsList.add(z3ctx.mkEq(this.priorityFun.apply(edgeId), e.getPriority()));
			} catch (NullPointerException ex) {
				; // there is sometimes no priority
			}
			try {
				argsList.add(z3ctx.mkEq(this.outEdgeFun.apply(edgeId), e.getIsOutEdge()));
			} catch (NullPointerException ex) {
				; // there is sometimes no isOutEdge
			}
			// Reset equations cover every variable and clock of the network, not only this
			// automaton's local ones.
			for (Variable v : this.net.getVariables().values()) {
				try {
					argsList.add(z3ctx.mkEq(this.isVarResetFun.apply(edgeId, v.getSymbExpr()), e.isReset(v)));
				} catch (NullPointerException ex) {
					; // there is sometimes no isReset
				}
			}
			for (Clock c : this.net.getClocks().values()) {
				try {
					argsList.add(z3ctx.mkEq(this.isClockResetFun.apply(edgeId, c.getSymbExpr()), e.isReset(c)));
				} catch (NullPointerException ex) {
					; // there is sometimes no isReset
				}
			}
		}
		BoolExpr[] args = new BoolExpr[argsList.size()];
		argsList.toArray(args);
		
		return z3ctx.mkAnd(args);
	}

	public String getName() {
		return name;
	}

	public BitVecSort getBVsort() {
		return bvsort;
	}

	public Map<Integer, Edge> getEdges() {
		return edges;
	}

	public Map<Integer, Location> getLocations() {
		return locations;
	}

	public List<Clock> getLocalClocks() {
		return localClocks;
	}

	public List<Variable> getLocalVariables() {
		return localVariables;
	}

	public int getId() {
		return id;
	}

	public Edge addEdge(Edge e) throws Exception {
		// Names must be unique; the check runs before either map changes, so a rejected edge
		// leaves both untouched.
		if (this.edgesByString.containsKey(e.getName()))
			throw new Exception("Edge with the same name already exists");
		this.edgesByString.put(e.getName(), e);
		// Returns the edge previously stored under the same id, or null; an id clash replaces it
		// in the id map only.
		return this.edges.put(e.getId(), e);
	}

	public Location addLocation(Location l, boolean init) {
		// A later init location replaces an earlier one.
		if (init)
			this.initLocation = l;
		return this.locations.put(l.getId(), l);
	}
	
	public Edge getEdge(int e) {
		return this.edges.get(e);
	}

	public Edge getEdge(String e) {
		return this.edgesByString.get(e);
	}

	public Location getLocation(int l) {
		return this.locations.get(l);
	}

	public void addLocalClock(Clock c) {
		this.localClocks.add(c);
	}

	public void addLocalVariable(Variable v) {
		this.localVariables.add(v);
	}

	public Location getInitLocation() {
		return initLocation;
	}

	@Override
	public String toString() {
		String retVal = "Id: " + this.id + "; Name: " + this.name + "\n";
		retVal += "Local Variables: ";
		for (Variable v : this.localVariables)
			retVal += v.getName() + "; ";
		retVal += "\nLocal Clocks: ";
		for (Clock c : this.localClocks)
			retVal += c.getName() + "; ";
		retVal += "\nInit Location: " + this.initLocation + "\n";
		retVal += "Locations: \n";
		for (Location l : this.locations.values())
			retVal += l + "\n";
		retVal += "Edges: \n";
		for (Edge e : this.edges.values())
			retVal += e + "\n";
		return retVal;
	}
	
	public BoolExpr getLocationRangeConstraint(BitVecExpr inLoc) throws Z3Exception {
		// Bounds are inclusive and unsigned: ids {1, 2, 5} allow any value from 1 to 5, with 3 and
		// 4 included.
		BitVecExpr maxLocation = this.z3.getCtx().mkBV(this.getMaxLocation(), this.locationBVsort.getSize());
		BitVecExpr minLocation = this.z3.getCtx().mkBV(this.getMinLocation(), this.locationBVsort.getSize());
		return this.z3.getCtx().mkAnd(
				this.z3.getCtx().mkBVUGE(inLoc, minLocation), 
				this.z3.getCtx().mkBVULE(inLoc, maxLocation));
	}
	
	public BoolExpr getEdgeRangeConstraint(BitVecExpr inEdge) throws Z3Exception {
		// Same inclusive range check over edge ids; it needs edgeBVsort from
		// initSymbolicRepresentation.
		BitVecExpr maxEdge = this.z3.getCtx().mkBV(this.getMaxEdge(), this.edgeBVsort.getSize());
		BitVecExpr minEdge = this.z3.getCtx().mkBV(this.getMinEdge(), this.edgeBVsort.getSize());
		return this.z3.getCtx().mkAnd(
				this.z3.getCtx().mkBVUGE(inEdge, minEdge), 
				this.z3.getCtx().mkBVULE(inEdge, maxEdge));
	}
	
	private int getMaxLocation() {
		Integer[] keys = this.locations.keySet().toArray(new Integer[0]);
		// Starting at 0 makes an empty map yield 0 and keeps the result at least 0.
		int max = 0;
		for (int key : keys)
			max = Math.max(key, max);
		return max;
	}

	private int getMinLocation() {
		Integer[] keys = this.locations.keySet().toArray(new Integer[0]);
		// An empty map yields Integer.MAX_VALUE.
		int min = Integer.MAX_VALUE;
		for (int key : keys)
			min = Math.min(key, min);
		return min;
	}

	private int getMaxEdge() {
		Integer[] keys = this.edges.keySet().toArray(new Integer[0]);
		// As for locations, an empty edge map yields 0.
		int max = 0;
		for (int key : keys)
			max = Math.max(key, max);
		return max;
	}

	private int getMinEdge() {
		Integer[] keys = this.edges.keySet().toArray(new Integer[0]);
		// An empty edge map yields Integer.MAX_VALUE.
		int min = Integer.MAX_VALUE;
		for (int key : keys)
			min = Math.min(key, min);
		return min;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Automaton other = (Automaton) obj;
		// Identity is the numeric id alone; name, edges and locations are not compared.
		if (id != other.id)
			return false;
		return true;
	}
}
