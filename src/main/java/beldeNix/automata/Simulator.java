package beldeNix.automata;

import java.util.List;

/**
 * Interface used for simulators
 */
public interface Simulator {

	/**
	 * Runs with values[i] given to params.get(i) and returns the trace for the given length.
	 */
	double[] simulate(int length, List<Parameter> params, Integer[] values) throws Exception;

}
