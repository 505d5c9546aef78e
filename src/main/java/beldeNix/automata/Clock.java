/*
 * A clock is an Evaluable whose id and value use the solver's clock id and clock value sorts.
 */
package beldeNix.automata;

import com.microsoft.z3.Z3Exception;

import beldeNix.SolverWrapper;

public class Clock extends Evaluable {
	
	public Clock(int id, String name, boolean global, SolverWrapper z3) throws Z3Exception {
		super(id, name, global, z3.getClockIdBVsort(), z3.getClockValBVsort(), z3);
	}
}
