package beldeNix.properties;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Z3Exception;

import beldeNix.Path;
import beldeNix.SolverWrapper;
import beldeNix.State;
import beldeNix.Utils;
import beldeNix.automata.Network;

/*
	Define new operator to denote the duration of some expression.
	i.e. for how long (for which lb <= time <= ub) has the argument
	or subformula been true.

    The time should be atleast lb time units and atmost ub time units
*/

public class Duration extends Operator {
    /**
     * Time bounds kept as solver constants so they can be compared with symbolic times.
     */
    private Expr lb, ub;
    public Duration(Network net, Formula[] args, int lb, int ub, SolverWrapper z3) throws Z3Exception {
        super(net,args,z3); //assume only 1 argument
        // Only atomic propositions are accepted because getLastTrue is looked up per proposition
        // in the state.
        if (!(args[0] instanceof AtomicProposition))
            throw new IllegalArgumentException("At the moment, duration works only with atomic propositions");
        this.lb = Utils.MkConst(this.z3, lb);
        this.ub = Utils.MkConst(this.z3, ub);
    }
    
    @Override
    public BoolExpr SAT(Path p, int i) throws Z3Exception {
        State s = p.getState(i);
        Context z3 = this.z3.getCtx();
        AtomicProposition ap = (AtomicProposition) getArguments()[0];
        Expr lastTrue = s.getLastTrue(ap);
        Expr timeDiff = Utils.sub(this.z3, s.getGlobalTime(), lastTrue);
        // If less than lb has passed since the proposition was last true, it must be false now;
        // time since last true must never exceed ub.
        BoolExpr part1 = z3.mkImplies(Utils.LT(this.z3, timeDiff, lb), z3.mkNot(ap.SAT(p, i)));
        BoolExpr part2 = Utils.LE(this.z3, timeDiff, ub);
        return z3.mkAnd(part1, part2);
    }
}
