/*
 * Builds a three-location timed automaton, "AVJOut", whose edges produce Z3 expressions for a
 * symbolic state. From Empty, the non-output actions AVJAnteExit or AVJRetroExit reset the clock
 * t_AVJOut and store a delay in ante_AV_delay or retro_AV_delay. That delay is a value from the
 * constructor's min..max range plus avjdelay applied to avj_tRec. The output edges anteAVJ and
 * retroAVJ then return to Empty once the clock reaches the stored delay. Clocks, variables,
 * functions and actions are fetched from net by name, and the edges match resets by the same name
 * strings.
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
import beldeNix.automata.ExplicitFunction;
import beldeNix.automata.Location;
import beldeNix.automata.Network;
import beldeNix.automata.Variable;

public class AVJOutAutomaton extends Automaton {
	
	public AVJOutAutomaton(int id, Network net, int maxPriority, int minAVJDelayOutmin,int maxAVJDelayOutmin) throws Exception {
		
		super(id, "AVJOut", maxPriority, net);
		 
		// These names must match both the entries registered in net and the string comparisons
		// inside the edges, or resets silently stop applying.
		final Clock localClock = net.getClock("t_AVJOut");
		addLocalClock(localClock); 
		 
		final Variable avj_tRec   =  net.getVariable("avj_tRec");
		final ExplicitFunction avjdelay  =  net.getFunction("avjdelay");

		final Variable ante_AV_delay = net.getVariable("ante_AV_delay");
		addLocalVariable(ante_AV_delay);
		
		final Variable retro_AV_delay = net.getVariable("retro_AV_delay");
		addLocalVariable(retro_AV_delay);
		
		final int delayOutMin  = minAVJDelayOutmin ;
		final int delayOutMax  = maxAVJDelayOutmin ;
		final SolverWrapper z3wrap = z3;
		// Read once here, so the edges keep the mode that was configured when this automaton was
		// built.
		final boolean overapproximation  =  z3.getConfig().isOverApproximation();
		                 
		
		// Create and add locations
		Location emptyLoc = new Location(0, "Empty") {
		// All three locations have a true invariant, so only the edge guards constrain timing.
		public BoolExpr getInvariant(final State s) throws Z3Exception {
			return z3wrap.getCtx().mkTrue();
		}};
		// Empty is the only location added with the flag set to true.
		addLocation(emptyLoc, true);
		

	    Location anteLoc = new Location(1, "Ante") {
			public BoolExpr getInvariant(final State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};
		addLocation(anteLoc, false);
		
		Location retroLoc = new Location(2, "Retro") {
			public BoolExpr getInvariant(final State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
		};
		addLocation(retroLoc, false);
		
		// AVJAnteExit
		Edge e0 = new Edge(0, "e_AVJOut_0", z3) {
			public Expr getReset(final State s, final Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_AVJOut")) {
					return Utils.MkConst(z3wrap, 0);
				}
				return null;
			}
			public Expr getReset(final State s, final Variable var) throws Z3Exception {
				// The stored delay is the fixed part plus avjdelay(avj_tRec): with bounds 3..3 and
				// avjdelay giving 10, ante_AV_delay becomes 13.
				if (var.getName().equals("ante_AV_delay")) {
					
					Expr avAnteD_min; 
					// Equal bounds give a constant instead of a fresh nondeterministic variable,
					// so 3 and 3 yield the constant 3.
					if (delayOutMin == delayOutMax) 
					  avAnteD_min = Utils.MkConst(z3wrap, delayOutMin);
					else
					  avAnteD_min = s.generateNonDeterministicVar("avAnteD_min", delayOutMin, delayOutMax);
				    
					
				       Expr  avjDelayAppl =  avjdelay.macroDefinition(new Expr[] {s.getVariableEval(avj_tRec)});
					   
					   
					   Expr avOutDelay =  Utils.add(z3wrap , avAnteD_min, avjDelayAppl);
					   if (overapproximation) {
						    // Looked up on each call, and only in this mode; both sums share
						    // avAnteD_min, so the two bounds differ only in the avjdelay_LB term
						    // versus the avjdelay term.
						    ExplicitFunction avjdelay_LB  =  net.getFunction("avjdelay_LB");
						    Expr avjDelayAppl_LB =  avjdelay_LB.macroDefinition(new Expr[] {s.getVariableEval(avj_tRec)});
						    Expr  avOutDelay_LB  =  Utils.add(z3wrap, avAnteD_min, avjDelayAppl_LB );
						    return  s.generateNonDeterministicVar("avOutDelay_Ante", avOutDelay_LB , avOutDelay);
						} else{
							return avOutDelay;
						}				   
					   
				}
				return null;
			}
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
			// Must name the same variable and clock that getReset writes, or the two views of this
			// edge disagree.
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkBool(var.getName().equals("ante_AV_delay"));
			}
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_AVJOut"));
			}
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}
		};
		e0.setAction(net.getAction("AVJAnteExit"));
		e0.setOutput(false);
		e0.setPriority(0);
		e0.setSrc(emptyLoc);
		e0.setTrg(anteLoc);
		addEdge(e0);
		
		// AVJRetroExit
		Edge e1 = new Edge(1, "e_AVJOut_1", z3) {
			public Expr getReset(final State s, final Clock clk) throws Z3Exception {
				if (clk.getName().equals("t_AVJOut")) {
					return Utils.MkConst(z3wrap, 0);
				}
				return null;
			}
			// Mirrors e0 but writes retro_AV_delay and names its fresh variables avRetroD_min and
			// avOutDelay_retro.
			public Expr getReset(final State s, final Variable var) throws Z3Exception {
				if (var.getName().equals("retro_AV_delay")) {
					Expr avRetroD_min; 
					   if (delayOutMin == delayOutMax) 
						   avRetroD_min = Utils.MkConst(z3wrap, delayOutMin);
					   else
						   avRetroD_min = s.generateNonDeterministicVar("avRetroD_min", delayOutMin, delayOutMax);
					   
					   Expr  avjDelayAppl =  avjdelay.macroDefinition(new Expr[] {s.getVariableEval(avj_tRec)});
					   
					   Expr avOutDelay =  Utils.add(z3wrap , avRetroD_min, avjDelayAppl);
					   if (overapproximation) {
							ExplicitFunction avjdelay_LB  =  net.getFunction("avjdelay_LB");
							Expr avjDelayAppl_LB =  avjdelay_LB.macroDefinition(new Expr[] {s.getVariableEval(avj_tRec)});
							Expr  avOutDelay_LB = 			
							Utils.add(z3wrap , avRetroD_min , avjDelayAppl_LB);
							return  s.generateNonDeterministicVar("avOutDelay_retro", avOutDelay_LB , avOutDelay);
					   } else{
						    return avOutDelay;
					   }
					   
					
				}
				return null;
			}
			public BoolExpr getGuard(State s) throws Z3Exception {
				return z3wrap.getCtx().mkTrue();
			}
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkBool(var.getName().equals("retro_AV_delay"));
			}
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkBool(clk.getName().equals("t_AVJOut"));
			}
			public Expr getZone(State s) throws Z3Exception {
				return Utils.MkConst(z3wrap, 0);
			}
		};
		
		e1.setAction(net.getAction("AVJRetroExit"));
		e1.setOutput(false);
		e1.setPriority(1);
		e1.setSrc(emptyLoc);
		e1.setTrg(retroLoc);
		addEdge(e1);
		// Ante
		Edge e2 = new Edge(2, "e_AVJOut_2", z3) {
			public Expr getReset(final State s, final Clock clk) throws Z3Exception {
				return null;
			}
			public Expr getReset(final State s, final Variable var) throws Z3Exception {
				return null;
			}
			public BoolExpr getGuard(State s) throws Z3Exception {
				// The clock was last reset on entering Ante and is not reset here, so this checks
				// the time spent in Ante against the stored delay.
				return Utils.GE(z3wrap, s.getClockEval(localClock),  s.getVariableEval(ante_AV_delay) );
			}
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			public Expr getZone(State s) throws Z3Exception {
				// The remaining wait is the delay minus the clock, computed by Utils.naturalSub;
				// for example, a delay of 13 with the clock at 5 gives 8.
				return Utils.naturalSub(z3wrap, s.getVariableEval(ante_AV_delay), s.getClockEval(localClock));
			}
		};
		e2.setAction(net.getAction("anteAVJ"));
		e2.setOutput(true);
		e2.setPriority(0);
		e2.setSrc(anteLoc);
		e2.setTrg(emptyLoc);
		addEdge(e2);
		// Retro
		Edge e3 = new Edge(3, "e_AVJOut_3", z3) {
			public Expr getReset(final State s, final Clock clk) throws Z3Exception {
				return null;
			}
			public Expr getReset(final State s, final Variable var) throws Z3Exception {
				return null;
			}
			public BoolExpr getGuard(State s) throws Z3Exception {
				// Same timing rule as e2, applied to the delay stored when entering Retro.
				return Utils.GE(z3wrap, s.getClockEval(localClock),  s.getVariableEval(retro_AV_delay) );
			}
			public BoolExpr isReset(Variable var) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			public BoolExpr isReset(Clock clk) throws Z3Exception {
				return z3wrap.getCtx().mkFalse();
			}
			public Expr getZone(State s) throws Z3Exception {
				return Utils.naturalSub(z3wrap, s.getVariableEval(retro_AV_delay), s.getClockEval(localClock));
			}
		};
		e3.setAction(net.getAction("retroAVJ"));
		e3.setOutput(true);
		e3.setPriority(0);
		e3.setSrc(retroLoc);
		e3.setTrg(emptyLoc);
		addEdge(e3);
		
		// Tau Edge
		addTauEdge(4);
		
	}
}
