package beldeNix;

import com.microsoft.z3.BitVecNum;
import com.microsoft.z3.Z3Exception;

import beldeNix.properties.AtomicProposition;

/**
 * Class for a path. A path holds a set of states that sequentially occur one
 * after another. In this sense, a path works as a meta-state of sort. Each
 * state is indeed populated, from left to right, with the state obtained at
 * that step in the sequence.
 */
public class Path {
	/**
	 * States along a path.
	 */
	private State[] states;

	/**
	 * Id of the path. For now, it coincides with the id of the underlying
	 * initial state over which it spans.
	 */
	private int id;

	/**
	 * Length of the path in terms of the amount of component states.
	 */
	private int length;

	/**
	 * Name of the path, defined as the name of the initial state.
	 */
	private String name;

	private SolverWrapper z3;

	/**
	 * Constructs a path of states from an original state in the HIOA.
	 * 
	 * @param id
	 *            The id of the state over which the path spans.
	 * @param length
	 *            The intended length of the path.
	 * @param name
	 *            The name of the underlying initial state.
	 * @param aps
	 *            The atomic propositions for which a value along the path has
	 *            to be determined.
	 * @param z3
	 *            The z3 solver in which symbolic expressions are determined for
	 *            the underlying states along the path.
	 * @throws Z3Exception
	 *             Exception at the z3 level.
	 */
	public Path(int id, int length, String name, AtomicProposition[] aps, SolverWrapper z3) throws Z3Exception {
		this.id = id;
		this.length = length;
		this.name = name;
		this.z3 = z3;
		// States are indexed 0 to length - 1, and each state receives its own position and this
		// path when it is built.
		states = new State[length];
		for (int i = 0; i < length; i++) {
			states[i] = new State(i, this, aps, z3);
		}
	}

	public State getState(int pos) {
		return states[pos];
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public State[] getStates() {
		return states;
	}

	public int getLength() {
		return length;
	}

	public BitVecNum getSymbExpr() throws Z3Exception {
		// The path id becomes a bit-vector constant as wide as the path-id sort, so the id must
		// fit in that many bits.
		return z3.getCtx().mkBV(this.id, this.z3.getPathIdBVsort().getSize());
	}
}
