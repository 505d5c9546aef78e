/*
 * Base for operators over subformulas. It keeps the network, the argument array as it was passed
 * in, and the solver wrapper. Subclasses use the wrapper through the protected z3 field when
 * implementing SAT.
 */
package beldeNix.properties;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Z3Exception;

import beldeNix.Path;
import beldeNix.SolverWrapper;
import beldeNix.automata.Network;

public abstract class Operator implements Formula {
    private Network net;
    private Formula[] arguments;
    protected SolverWrapper z3; 

    public Operator(Network net, Formula[] arguments, SolverWrapper z3) {
        this.net = net;
        this.arguments = arguments;
        this.z3 = z3;
    }

    public Network getNet() {
        return net;
    }

    public Formula[] getArguments() {
        return arguments;
    }

    public abstract BoolExpr SAT(Path p, int i) throws Z3Exception ;
 
}
