/*
 * Builds a timed automaton with three locations (Idle, AVI and WaitURI) plus a tau edge. Receiving
 * AS or AP moves it from Idle to AVI and resets clock t_AVI. From AVI it returns to Idle on input
 * VS. Once t_AVI reaches parameter PM_TAVI, it either emits VP back to Idle when the global
 * variable clk is 1, or moves to WaitURI with a void output when clk is 0. From WaitURI it returns
 * to Idle on input VS, or emits VP as soon as clk is 1.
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

public class AVIAutomaton extends Automaton {
	
	public AVIAutomaton (final int id, final Network net, final int maxPriority) throws Exception {
		// Automaton type: AVI
		super(id, "AVI", maxPriority, net);

		// =====================================================================
		// Gather Local/Global Clocks/Variables (AVI)
		// =====================================================================
		
		final Clock localClock = net.getClock("t_AVI");
		// clk is only read in guards and zones and is never reset here. Unlike t_AVI, it is not
		// added to this automaton as local.
		final Variable globalVar = net.getVariable("clk");
		addLocalClock(localClock);
		
		// PM_TAVI is a symbolic parameter, so every delay compared against it stays a Z3 term
		// rather than a fixed number.
		Parameter pm_tavi = net.getParameter("PM_TAVI");
		
		// =====================================================================
		// Locations (AVI)
		// =====================================================================
		final SolverWrapper z3wrap = super.z3;
		
		// Location: Idle (idx:0)
		Location idleLoc = new Location(0, "Idle"){
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};
		// Idle is the only location added with the flag true; AVI and WaitURI are added with
		// false.
		addLocation(idleLoc, true);
		
		// Location: AVI (idx:1)
				Location aviLoc = new Location(1, "AVI"){
					public BoolExpr getInvariant(State s) throws Z3Exception {
						return z3wrap.getCtx().mkTrue();
					}
				};
				addLocation(aviLoc, false);
				
		// Location: WaitURI (idx:2)
		Location waitURILoc = new Location(2, "WaitURI"){
			public BoolExpr getInvariant(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};
		addLocation(waitURILoc, false);
		
		// =====================================================================
		// Edges (AVI)
		// =====================================================================
		
		// Edge: e_AVI_0
		Edge e0 = new Edge(0, "e_AVI_0", z3){
			// Entering AVI on AS restarts t_AVI at 0, which is the point the PM_TAVI bound on
			// e_AVI_2 and e_AVI_4 measures from.
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_AVI")) {
					return Utils.MkConst(z3wrap, 0);
				} 
				return null;
			}

			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}

			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}

			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_AVI"));
			}

			// Input edges here report a zone of 0 and a true guard, so this automaton computes no
			// delay for them.
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}
		};
		e0.setAction(net.getAction("AS"));
		e0.setOutput(false);
		e0.setPriority(0);
		e0.setSrc(idleLoc);
		e0.setTrg(aviLoc);
		addEdge(e0);
		
		// Edge: e_AVI_1
		Edge e1 = new Edge(1, "e_AVI_1", z3){
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_AVI")) {
					return Utils.MkConst(z3wrap, 0);
				} 
				return null;
			}

			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}

			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}

			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_AVI"));
			}

			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}
		};
		e1.setAction(net.getAction("AP"));
		e1.setOutput(false);
		e1.setPriority(1);
		e1.setSrc(idleLoc);
		e1.setTrg(aviLoc);
		addEdge(e1);
		
		// Edge: e_AVI_2
		Edge e2 = new Edge(2, "e_AVI_2", z3){
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				return null;
			}

			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}

			// Enabled once t_AVI has reached PM_TAVI while clk is 0. Nothing is reset, so t_AVI
			// keeps running into WaitURI.
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkAnd(
						Utils.GE(z3wrap, s.getClockEval(localClock), pm_tavi.getSymbExpr()),
						z3wrap.getCtx().mkEq(s.getVariableEval(globalVar), Utils.MkConst(z3wrap,0)));
			}

			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			// If clk is not 0 the edge cannot fire, and the explicit maximum wait is returned.
			// Otherwise naturalSub(PM_TAVI, t_AVI) is returned; for example, with PM_TAVI at 150
			// and t_AVI at 100 the bound is 50 units away.
			public Expr getZone(State s) throws Z3Exception {
				Expr maxDelay = Utils.MkConst(z3wrap, z3wrap.getMaxWaitExplicit());
				BoolExpr cond1 = z3wrap.getCtx().mkEq(s.getVariableEval(globalVar), Utils.MkConst(z3wrap,0));
				return z3wrap.getCtx().mkITE(z3wrap.getCtx().mkNot(cond1), maxDelay,
						Utils.naturalSub(z3wrap, pm_tavi.getSymbExpr(), s.getClockEval(localClock)));
			}
		};
		e2.setAction(net.getAction("void"));
		e2.setOutput(true);
		e2.setPriority(0);
		e2.setSrc(aviLoc);
		e2.setTrg(waitURILoc);
		addEdge(e2);
		
		// Edge: e_AVI_3
				Edge e3 = new Edge(3, "e_AVI_3", z3){
					public Expr getReset(State s, Clock clk) throws Z3Exception {
						return null;
					}

					public Expr getReset(State s, Variable var) throws Z3Exception {
						return null;
					}

					public BoolExpr getGuard(State s) throws Z3Exception {
						return z3wrap.getCtx().mkTrue();
					}

					public BoolExpr isReset(Variable var) throws Z3Exception {
						return z3wrap.getCtx().mkFalse();
					}

					public BoolExpr isReset(Clock clk) throws Z3Exception {
						return z3wrap.getCtx().mkFalse();
					}

					public Expr getZone(State s) throws Z3Exception {
						return Utils.MkConst(z3wrap, 0);
					}
				};
				e3.setAction(net.getAction("VS"));
				e3.setOutput(false);
				e3.setPriority(1);
				e3.setSrc(aviLoc);
				e3.setTrg(idleLoc);
				addEdge(e3);
		
		// Edge: e_AVI_4
		Edge e4 = new Edge(4, "e_AVI_4", z3){
			public Expr getReset(State s, Clock clk) throws Z3Exception {
				return null;
			}

			public Expr getReset(State s, Variable var) throws Z3Exception {
				return null;
			}

			public BoolExpr getGuard(State s) throws Z3Exception{
				return z3wrap.getCtx().mkAnd(
						Utils.GE(z3wrap, s.getClockEval(localClock), pm_tavi.getSymbExpr()),
						z3wrap.getCtx().mkEq(s.getVariableEval(globalVar), Utils.MkConst(z3wrap,1)));
			}

			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}

			public Expr getZone(State s) throws Z3Exception {
				Expr maxDelay = Utils.MkConst(z3wrap, z3wrap.getMaxWaitExplicit());
				BoolExpr cond1 = z3wrap.getCtx().mkEq(s.getVariableEval(globalVar), Utils.MkConst(z3wrap,1));
				return z3wrap.getCtx().mkITE(z3wrap.getCtx().mkNot(cond1), maxDelay,
						Utils.naturalSub(z3wrap, pm_tavi.getSymbExpr(), s.getClockEval(localClock)));
			}
		};
		e4.setAction(net.getAction("VP"));
		e4.setOutput(true);
		e4.setPriority(2);
		e4.setSrc(aviLoc);
		e4.setTrg(idleLoc);
		addEdge(e4);
		
		// Edge: e_AVI_5
				Edge e5 = new Edge(5, "e_AVI_5", z3){
					public Expr getReset(State s, Clock clk) throws Z3Exception {
						return null;
					}

					public Expr getReset(State s, Variable var) throws Z3Exception {
						return null;
					}

					public BoolExpr getGuard(State s) throws Z3Exception {
						return z3wrap.getCtx().mkTrue();
					}

					public BoolExpr isReset(Variable var) throws Z3Exception {
						return z3wrap.getCtx().mkFalse();
					}

					public BoolExpr isReset(Clock clk) throws Z3Exception {
						return z3wrap.getCtx().mkFalse();
					}

					public Expr getZone(State s) throws Z3Exception {
						return Utils.MkConst(z3wrap, 0);
					}
				};
				e5.setAction(net.getAction("VS"));
				e5.setOutput(false);
				e5.setPriority(0);
				e5.setSrc(waitURILoc);
				e5.setTrg(idleLoc);
				addEdge(e5);
		
		// Edge: e_AVI_6
				Edge e6 = new Edge(6, "e_AVI_6", z3){
					public Expr getReset(State s, Clock clk) throws Z3Exception {
						return null;
					}

					public Expr getReset(State s, Variable var) throws Z3Exception {
						return null;
					}

					// There is no clock condition here. Of the edges built here, only e_AVI_2
					// targets WaitURI, and its guard already required t_AVI to reach PM_TAVI, so
					// this edge waits only for clk to equal 1.
					public BoolExpr getGuard(State s) throws Z3Exception {
						return z3wrap.getCtx().mkEq(
								s.getVariableEval(globalVar), Utils.MkConst(z3wrap,1));
					}

					public BoolExpr isReset(Variable var) throws Z3Exception {
						return z3wrap.getCtx().mkFalse();
					}

					public BoolExpr isReset(Clock clk) throws Z3Exception {
						return z3wrap.getCtx().mkFalse();
					}

					// The zone is 0 when clk is 1, meaning the edge can fire now, and the explicit
					// maximum wait otherwise, since no clock decides this edge.
					public Expr getZone(State s) throws Z3Exception {
						Expr maxDelay = Utils.MkConst(z3wrap, z3wrap.getMaxWaitExplicit());
						BoolExpr cond1 = z3wrap.getCtx().mkEq(s.getVariableEval(globalVar), Utils.MkConst(z3wrap,1));
						return z3wrap.getCtx().mkITE(cond1, Utils.MkConst(z3wrap,0), maxDelay);
					}
				};
				e6.setAction(net.getAction("VP"));
				e6.setOutput(true);
				e6.setPriority(1);
				e6.setSrc(waitURILoc);
				e6.setTrg(idleLoc);
				addEdge(e6);
		// The tau edge takes index 7, directly after the regular edges 0 to 6.
		addTauEdge(7);
		
	}

}
