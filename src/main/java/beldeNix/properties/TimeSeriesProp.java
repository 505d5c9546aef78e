/*
 * Ties the Atrium and Ventricle automata to sampled time series. At a state where either automaton
 * fires one of its two listed edges, the moment of firing must equal the value the matching series
 * function gives for the current sample counter. The constructor looks up the functions, counter
 * variables and edge encodings by name once. SAT then builds the aget and vget implications for
 * one state and conjoins them.
 */
package beldeNix.properties;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BitVecNum;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Z3Exception;

import beldeNix.Path;
import beldeNix.SolverWrapper;
import beldeNix.State;
import beldeNix.Utils;
import beldeNix.automata.Automaton;
import beldeNix.automata.ExplicitFunction;
import beldeNix.automata.Network;
import beldeNix.automata.Variable;

// Suppose at a time t, a vget edge is taken at its i-th sample, then
// we must have t == vgetSeriesFun(vgets), likewise for agets.

// The functions agetSeriesFun and vgetSeriesFun give back the appropriate value
// for the current sample index, using macroDefinition.

public class TimeSeriesProp implements Formula {
    private Network net;
    private SolverWrapper solvWrap;
    /**
     * Symbolic encodings of the two edges for each automaton that count as an aget or a vget; each
     * is matched by equality with the fired edge.
     */
    private BitVecNum aGet1, aGet2, vGet1, vGet2;
    private ExplicitFunction agetFun, vgetFun;
    private Variable agets, vgets;

    public TimeSeriesProp(Network net, SolverWrapper solvWrap) throws Z3Exception {
        this.net = net;
        this.solvWrap = solvWrap;

        agetFun = net.getFunction("agetSeriesFun");
        vgetFun = net.getFunction("vgetSeriesFun");

        agets = net.getVariable("agets");
        vgets = net.getVariable("vgets");
        aGet1 = net.getAutomaton("Atrium").getEdge("e_Atrium_1").getSymbExpr();
        aGet2 = net.getAutomaton("Atrium").getEdge("e_Atrium_2").getSymbExpr();
        vGet1 = net.getAutomaton("Ventricle").getEdge("e_Ventricle_1").getSymbExpr();
        vGet2 = net.getAutomaton("Ventricle").getEdge("e_Ventricle_2").getSymbExpr();
    }

    public BoolExpr SAT(Path p, int i) throws Z3Exception {
        State s = p.getState(i);
        Context ctx = solvWrap.getCtx();
        Automaton atrium = net.getAutomaton("Atrium");
        Automaton ventricle = net.getAutomaton("Ventricle");
        BitVecExpr atriumEdge = s.getFiredEdge(atrium);
        BitVecExpr ventricleEdge = s.getFiredEdge(ventricle);
        BoolExpr agetHappened = ctx.mkOr(ctx.mkEq(atriumEdge,aGet1),ctx.mkEq(atriumEdge,aGet2));
        BoolExpr vgetHappened = ctx.mkOr(ctx.mkEq(ventricleEdge,vGet1),ctx.mkEq(ventricleEdge,vGet2));
        // The state's own time is zero-extended to the clock width so it can be added to the
        // global time; their sum is the moment the fired edge is taken.
        Expr timeSpent = ctx.mkZeroExt(solvWrap.getClockValBVsort().getSize() - solvWrap.getSimTimeBVsort().getSize(), (BitVecExpr)s.getTime());
        Expr glblTime = Utils.add(solvWrap, timeSpent, s.getGlobalTime());
        // If no listed edge fires, the implication is true and the series places no constraint on
        // this state.
        BoolExpr agetCond = ctx.mkImplies(agetHappened, 
                            ctx.mkEq(glblTime, 
                            agetFun.macroDefinition(new Expr[]{s.getVariableEval(agets)})));
        BoolExpr vgetCond = ctx.mkImplies(vgetHappened, 
                            ctx.mkEq(glblTime, 
                            vgetFun.macroDefinition(new Expr[]{s.getVariableEval(vgets)})));
        return ctx.mkAnd(agetCond, vgetCond);
    } 
}
