/*
 * Bounded "always" over one subformula: SAT conjoins the subformula's encodings at positions
 * i+startIdx through i+endIdx, clipped to the end of the path. The one-argument constructor sets
 * endIdx to Integer.MAX_VALUE, which SAT treats as unbounded.
 */
package beldeNix.properties;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Z3Exception;

import beldeNix.Path;
import beldeNix.SolverWrapper;
import beldeNix.automata.Network;

public class Globally extends Operator {
    private int startIdx;
    private int endIdx;

    public Globally (Network net, Formula[] arguments, SolverWrapper z3) {
        super(net, arguments, z3);
        if (arguments.length > 1)
            throw new IllegalArgumentException("Globally operator is unary");
        this.startIdx = 0;
        this.endIdx = Integer.MAX_VALUE;
    }

    public Globally (Network net, Formula[] arguments, int startIdx, int endIdx, SolverWrapper z3) {
        super(net, arguments, z3);
        if (arguments.length > 1)
            throw new IllegalArgumentException("Globally operator is unary");
        this.startIdx = startIdx;
        this.endIdx = endIdx;

        if (startIdx > endIdx)
            throw new IllegalArgumentException("Start index cannot be larger than end index");
    }
    
    public BoolExpr SAT(Path p, int i) throws Z3Exception {
        // If index after i is higher than length, then return True 
        // Otherwise it means index exists of form i+startIdx to i+endIdx
        // Figure out where to stop iterating, save as finalLen 

        Formula phi = getArguments()[0];
        // A window that starts past the end of the path is vacuously true; for example, with
        // length 5, i 3 and startIdx 2, the start is 5, which is not below 5, so the result is
        // True.
        if (i+startIdx < p.getLength()) {
            int finalLen;
            // endIdx is inclusive, hence the +1; for example, i 1, endIdx 2 and length 10 give
            // finalLen 4, which covers positions up to 3.
            if (endIdx == Integer.MAX_VALUE)
                finalLen = p.getLength();
            else
                finalLen = Math.min(p.getLength(), i + endIdx + 1);
            BoolExpr[] retVals = new BoolExpr[finalLen - i - startIdx];
            for (int pos = i+startIdx; pos < finalLen; pos++) {
                retVals[pos-i-startIdx] = phi.SAT(p, pos);
            }
            return z3.getCtx().mkAnd(retVals);
        }
        else
            return z3.getCtx().mkTrue();
    }
}
