/*
 * Builds the LRI timed automaton from two locations, LRI and ASensed, six edges and a tau edge,
 * all expressed as Z3 terms over the network's clock t_LRI and the parameters PM_TLRI and PM_TAVI.
 * In LRI, VS, VP and AP restart t_LRI, while AS moves to ASensed without touching the clock. From
 * ASensed, VS or VP return to LRI and restart the clock. Only the AP edge has a timing guard: it
 * is enabled once t_LRI reaches PM_TLRI minus PM_TAVI.
 */
package beldeNix.heartpacemakermodel;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Z3Exception;

import beldeNix.SolverWrapper;
import beldeNix.State;
import beldeNix.Utils;
import beldeNix.automata.Automaton;
import beldeNix.automata.Clock;
import beldeNix.automata.Edge;
import beldeNix.automata.Location;
import beldeNix.automata.Network;
import beldeNix.automata.Parameter;
import beldeNix.automata.Variable;

public class LRIAutomaton extends Automaton{
	
	//lower rate interval timer
	
	public LRIAutomaton(int id, Network net, int maxPriority) throws Exception {
		// Registers the automaton as LRI with the network's priority bound before any location or
		// edge is added. t_LRI is taken from the network and registered as local so that e3 can
		// read its value from a State.
		super(id, "LRI", maxPriority, net);
		Clock localClock = net.getClock("t_LRI");
		this.addLocalClock(localClock);
		
		// Both parameters are symbolic, and e3 uses them only as the difference PM_TLRI minus
		// PM_TAVI, so changing either one shifts when AP may fire.
		final Parameter tlri = net.getParameter("PM_TLRI");
		final Parameter tavi = net.getParameter("PM_TAVI");
		
		// This local reference to the solver wrapper is captured by every anonymous location and
		// edge below to build their Z3 terms.
		final SolverWrapper z3wrap = this.z3;
		
		Location lriLoc = new Location(0, "LRI") {
			
			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				// The invariant is constant true, so this location never forces time to stop; e3's
				// guard is the only timing constraint in the automaton.
				return z3wrap.getCtx().mkTrue(); 
			}
		};
		// Only LRI is added with the flag true; ASensed is added with false.
		addLocation(lriLoc, true);
		
		Location asensedLoc = new Location(1, "ASensed") {
			
			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue(); 
			}
		};
		addLocation(asensedLoc, false);
		
		// VS in LRI is an unguarded self-loop that restarts t_LRI. Each resetting edge keeps
		// getReset and isReset in step: getReset gives 0 for t_LRI and null for other clocks, and
		// isReset is true exactly for t_LRI.
		Edge e0 = new Edge(0, "e_LRI_0", z3) {
			
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if(clk.getName().equals("t_LRI")){
					return Utils.MkConst(z3wrap, 0); 
				}else{
					return null; //not used
				}
			}
			
			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null; //not used
			}
			
			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue(); 
			}
			
			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			
			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_LRI"));
			}
			
			@Override
			public Expr getZone(State s) throws Z3Exception {
				// Edges without a clock constraint report zone 0; only e3 returns a value that
				// depends on the clock.
				return Utils.MkConst(z3wrap, 0);
			}
		};
		
		e0.setAction(net.getAction("VS"));
		e0.setOutput(false);
		e0.setPriority(0);
		e0.setSrc(lriLoc);
		e0.setTrg(lriLoc);
		addEdge(e0);
		
		// AS in LRI moves to ASensed without resetting t_LRI, so the clock keeps running. Only VS
		// (e4) or VP (e5) lead back, and no AP edge leaves ASensed.
		Edge e1 = new Edge(1, "e_LRI_1", z3) {
			
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				return null; //not used
			}
			
			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null; //not used
			}
			
			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue(); 
			}
			
			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			
			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			
			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0); //not used in this automaton
			}
		};
		
		e1.setAction(net.getAction("AS"));
		e1.setOutput(false);
		e1.setPriority(1);
		e1.setSrc(lriLoc);
		e1.setTrg(asensedLoc);
		addEdge(e1);
		
		// VP restarts the timer just as VS does in e0; the two edges differ only in action and
		// priority.
		Edge e2 = new Edge(2, "e_LRI_2", z3) {
			
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if(clk.getName().equals("t_LRI")){
					return Utils.MkConst(z3wrap, 0); 
				}else{
					return null; //not used
				}
			}
			
			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null; //not used
			}
			
			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue(); 
			}
			
			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			
			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_LRI"));
			}
			
			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}
		};
		
		e2.setAction(net.getAction("VP"));
		e2.setOutput(false);
		e2.setPriority(2);
		e2.setSrc(lriLoc);
		e2.setTrg(lriLoc);
		addEdge(e2);
		
		// AP self-loop, the only edge here flagged as output: it is enabled once t_LRI reaches the
		// threshold and restarts t_LRI when it fires.
		Edge e3 = new Edge(3, "e_LRI_3", z3) {
			
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if(clk.getName().equals("t_LRI")){
					return Utils.MkConst(z3wrap, 0); 
				}else{
					return null; //not used
				}
			}
			
			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null; //not used
			}
			
			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				// With PM_TLRI at 1000 and PM_TAVI at 150, the threshold is 850, so the guard
				// holds for any t_LRI of 850 or more.
				Expr tlri_minus_tavi = Utils.naturalSub(z3wrap, tlri.getSymbExpr(), tavi.getSymbExpr());
				return Utils.GE(z3wrap, s.getClockEval(localClock), tlri_minus_tavi); 
			}
			
			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			
			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_LRI"));
			}
			
			@Override
			public Expr getZone(State s) throws Z3Exception {
				
				// This is the distance from the clock to the guard threshold: a threshold of 850
				// with t_LRI at 700 gives 150. The threshold is rebuilt here exactly as in
				// getGuard, so the two must change together.
				Expr tlri_minus_tavi = Utils.naturalSub(z3wrap, tlri.getSymbExpr(), tavi.getSymbExpr());
				return Utils.naturalSub(z3wrap, tlri_minus_tavi, s.getClockEval(localClock));
			}
		};
		
		e3.setAction(net.getAction("AP"));
		e3.setOutput(true);
		// Within LRI, priorities 0 to 3 order VS, AS, VP and AP, and all four are distinct.
		e3.setPriority(3);
		e3.setSrc(lriLoc);
		e3.setTrg(lriLoc);
		addEdge(e3);
		
		
		Edge e4 = new Edge(4, "e_LRI_4", z3) {
			
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if(clk.getName().equals("t_LRI")){
					return Utils.MkConst(z3wrap, 0); 
				}else{
					return null; //not used
				}
			}
			
			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null; //not used
			}
			
			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue(); 
			}
			
			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			
			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_LRI"));
			}
			
			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}
		};
		
		// Leaving ASensed on VS, or on VP in e5, restarts t_LRI, so an atrial sense followed by a
		// ventricular event starts the interval from zero.
		e4.setAction(net.getAction("VS"));
		e4.setOutput(false);
		e4.setPriority(0);
		e4.setSrc(asensedLoc);
		e4.setTrg(lriLoc);
		addEdge(e4);
		
		Edge e5 = new Edge(5, "e_LRI_5", z3) {
			
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if(clk.getName().equals("t_LRI")){
					return Utils.MkConst(z3wrap, 0); 
				}else{
					return null; //not used
				}
			}
			
			@Override
			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null; //not used
			}
			
			@Override
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue(); 
			}
			
			@Override
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			
			@Override
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_LRI"));
			}
			
			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}
		};
		e5.setAction(net.getAction("VP"));
		e5.setOutput(false);
		// Priorities restart at 0 for the edges leaving ASensed.
		e5.setPriority(1);
		e5.setSrc(asensedLoc);
		e5.setTrg(lriLoc);
		addEdge(e5);
		
		// The tau edge takes id 6, the next id after e0 to e5, so adding an edge means moving this
		// number.
		addTauEdge(6);
		
	}
	
}
