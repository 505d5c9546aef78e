/*
 * Builds the PVARP timed automaton from three locations, Idle, Asig and PVAB, five edges and a tau
 * edge, using the clock t_PVARP and the parameter PM_TPVARP. From Idle, Aget leads to Asig, whose
 * single edge emits AS and returns to Idle. VS or VP instead lead to PVAB and restart t_PVARP.
 * PVAB can only return to Idle through an output edge on the action void, enabled once t_PVARP
 * reaches PM_TPVARP.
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

public class PVARPAutomaton extends Automaton{

	public PVARPAutomaton(int id, Network net, int maxPriority) throws Exception {
		// Registers the automaton as PVARP; t_PVARP becomes a local clock, and only the PVAB exit
		// edge reads it.
		super(id, "PVARP", maxPriority, net);
		Clock localClock = net.getClock("t_PVARP");
		this.addLocalClock(localClock);
		
		final Parameter pm_tpvarp = net.getParameter("PM_TPVARP");
		
		final SolverWrapper z3wrap = this.z3;
		
		// All three locations have invariant true, so none forces a transition; the stay in PVAB
		// is bounded only from below by e4's guard.
		Location idleLoc = new Location(0, "Idle") {
			
			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};
		// Only Idle is added with the flag true; Asig and PVAB are added with false.
		addLocation(idleLoc, true);
		
		Location asigLoc = new Location(1, "Asig") {
			
			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};
		
		addLocation(asigLoc, false);
		
		Location pvabLoc = new Location(2, "PVAB") {
			
			@Override
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue(); 
			}
		};
		
		addLocation(pvabLoc, false);
		
		// Aget in Idle moves to Asig with no guard and no reset.
		Edge e0 = new Edge(0, "e_PVARP_0", z3) {
			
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
				return Utils.MkConst(z3wrap, 0);
			}
		};
		
		e0.setAction(net.getAction("Aget"));
		e0.setOutput(false);
		e0.setPriority(0);
		e0.setSrc(idleLoc);
		e0.setTrg(asigLoc);
		addEdge(e0);
		
		// VS in Idle enters PVAB and restarts t_PVARP, starting the period that e4's guard
		// measures. isReset being true only for t_PVARP matches getReset returning 0 for that
		// clock.
		Edge e1 = new Edge(1, "e_PVARP_1", z3) {
			
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if(clk.getName().equals("t_PVARP")){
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
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_PVARP"));
			}
			
			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}
		};
		
		e1.setAction(net.getAction("VS"));
		e1.setOutput(false);
		e1.setPriority(1);
		e1.setSrc(idleLoc);
		e1.setTrg(pvabLoc);
		addEdge(e1);
		
		// VP behaves exactly like e1 apart from its action and priority 2.
		Edge e2 = new Edge(2, "e_PVARP_2", z3) {
			
			@Override
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if(clk.getName().equals("t_PVARP")){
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
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_PVARP"));
			}
			
			@Override
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}
		};
		
		e2.setAction(net.getAction("VP"));
		e2.setOutput(false);
		e2.setPriority(2);
		e2.setSrc(idleLoc);
		e2.setTrg(pvabLoc);
		addEdge(e2);
		
		Edge e3 = new Edge(3, "e_PVARP_3", z3) {
			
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
				return Utils.MkConst(z3wrap, 0);
			}
		};
		
		e3.setAction(net.getAction("AS"));
		// The edges e3 and e4 are flagged as output; e0 to e2 are not.
		e3.setOutput(true);
		// Priority 0 is enough here because e3 is the only edge out of Asig, just as e4 is the
		// only edge out of PVAB.
		e3.setPriority(0);
		e3.setSrc(asigLoc);
		e3.setTrg(idleLoc);
		addEdge(e3);
		
		Edge e4 = new Edge(4, "e_PVARP_4", z3) {
			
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
				// The guard holds once t_PVARP reaches PM_TPVARP. The clock is not reset on this
				// edge, but e1 and e2 reset it every time PVAB is entered.
				return Utils.GE(z3wrap, s.getClockEval(localClock), pm_tpvarp.getSymbExpr()); 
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
				// This is the distance to the guard threshold: PM_TPVARP at 250 with t_PVARP at
				// 100 gives 150. It must match getGuard.
				return Utils.naturalSub(z3wrap, pm_tpvarp.getSymbExpr(), s.getClockEval(localClock)); 
			}
		};
		
		// Uses the network action named void.
		e4.setAction(net.getAction("void"));
		e4.setOutput(true);
		e4.setPriority(0);
		e4.setSrc(pvabLoc);
		e4.setTrg(idleLoc);
		addEdge(e4);
		
		// The tau edge takes id 5, the next id after e0 to e4.
		addTauEdge(5);
		
	}

}
