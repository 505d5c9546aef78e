package beldeNix;

import static java.lang.Math.exp;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;
import com.microsoft.z3.Z3Exception;

import beldeNix.automata.Network;
import beldeNix.automata.Parameter;
import beldeNix.automata.Simulator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that performs global parameter synthesis using an evolutionary
 * strategy.
 */
public class EvoS {
	/**
	 * History map from parameter evaluations (as strings - we are assuming that
	 * two points corresponding to different values that belong to different
	 * intervals do not exist) to the results of the simulations.
	 */
	private Map<String, Double> simulatedParams;

	/**
	 * History map from parameter evaluations (as strings) to the result of
	 * their feasibility check.
	 */
	private Map<String, Integer> paramsCheckedForFeasibility;

	/**
	 * Current simulator.
	 */
	private Simulator simulator;

	/**
	 * Index of the simulation output used as objective function.
	 */
	private int objectiveFun;

	/**
	 * Time with respect to which simulation results should be obtained.
	 */
	private int timeBound;

	/**
	 * This array holds the result of the afore mentioned checking for
	 * feasibility. Each entry holds the status of an individual in the
	 * population: 0 if the individual corresponds to a feasible parameter
	 * valuation, 1 if the valuation is robust but violates safety, 2 if the
	 * valuation is not robust, 3 if the dominance relation is not satisfied.
	 */
	private int[] areFeasible;

	/**
	 * Number of parameters to be synthesized.
	 */
	private int numParams;

	/**
	 * Lower variable bounds. Respect the order of variables induced from
	 * {@code paramsToSynth}for coherence.
	 */
	private int[] lbs;

	/**
	 * Upper variable bounds. Respect the order of variables induced from
	 * {@code paramsToSynth}for coherence.
	 */
	private int[] ubs;

	/**
	 * Set of parameters to synthesize.
	 */
	private List<Parameter> paramsToSynth;

	/** Number of parents. */
	private int mu;

	/** Number of offsprings. */
	private int lambda;

	/**
	 * The initial mean step increment.
	 */
	private final int INIT_MEAN_STEP = 10;

	/** Upper iteration limit. */
	private int max_iterations;

	/**
	 * The target objective function value allows to implement a simple, yet
	 * efficient stopping criterion.
	 */
	private double targetObjective;

	/**
	 * Indices of the individuals in {@code x_tot}, sorted by fitness, best
	 * first.
	 */
	private Integer[] orderedIndices;

	/** Array of mutated parents. */
	private double[][] x_old;

	/** Array holding offsprings intermixing with old (mutated) parents. */
	private double[][] x_tot;

	/**
	 * Network for which the parameter synthesis has to be solved.
	 */
	private Network net;

	/**
	 * Delegates with 100 offspring, 50 parents, 50 iterations and a target of -Double.MAX_VALUE,
	 * so no objective value can stop the search early; the loop in solve ends on the iteration
	 * bounds.
	 */
	public EvoS(List<Parameter> paramsToSynth, Network net, Simulator simulator, int objectiveFun, int timeBound) {
		this(net, simulator, objectiveFun, timeBound, paramsToSynth, 100, 50, 50, -Double.MAX_VALUE);
	}

	/**
	 * EvoS constructor. Initializes class data structures and essential data.
	 * 
	 * @param net
	 *            The network for which the parameter synthesis has to be
	 *            solved.
	 * @param simulator
	 *            The simulator for the network.
	 * @param objectiveFun
	 *            The id of the objective output to be minimized.
	 * @param timeBound
	 *            The time bound for simulation.
	 * @param paramsToSynth
	 *            The set of parameters to be synthesized.
	 * @param numOffSpring
	 *            Population size for offsprings.
	 * @param numOfParents
	 *            Population size for parents.
	 * @param max_iterations
	 *            Number of iteration based stopping criterion.
	 * @param targetObjective
	 *            Objective stopping criterion.
	 */
	public EvoS(Network net, Simulator simulator, int objectiveFun, int timeBound, List<Parameter> paramsToSynth, int numOffSpring, int numOfParents,
			int max_iterations, double targetObjective) {
		this.simulator = simulator;
		this.objectiveFun = objectiveFun;
		this.timeBound = timeBound;
		this.simulatedParams = new HashMap<>();
		this.paramsCheckedForFeasibility = new HashMap<>();
		this.net = net;
		this.paramsToSynth = paramsToSynth;
		this.numParams = this.paramsToSynth.size();
		this.lambda = numOffSpring;
		this.mu = numOfParents;
		this.max_iterations = max_iterations;
		this.targetObjective = targetObjective;
		lbs = new int[numParams];
		ubs = new int[numParams];
		for (int i = 0; i < numParams; i++) {
			lbs[i] = this.paramsToSynth.get(i).getMin();
			ubs[i] = this.paramsToSynth.get(i).getMax();
		}
		// Each individual is 2 * numParams wide: the first numParams entries are the parameter
		// values, the second numParams are the mean step sizes used to mutate them.
		this.x_old = new double[mu][2 * numParams];
		// The first mu rows of x_tot receive the parents and the next lambda rows the offspring,
		// so sortIndices can rank both together.
		this.x_tot = new double[(lambda + mu)][2 * numParams];
		this.areFeasible = new int[lambda + mu];
		this.orderedIndices = new Integer[lambda + mu];
	}

	/**
	 * Valuations are keyed by their array text, so two Integer arrays with equal entries share one
	 * cache entry in both history maps.
	 */
	private String valToString(Integer[] valuation) {
		return Arrays.toString(Utils.toIntArray(valuation));
	}

	/**
	 * A parameter that is not being synthesized takes its fixed value from the network; otherwise
	 * its value comes from the valuation at the same position as in paramsToSynth.
	 */
	private int fetchParamEvaluation(Integer[] paramEvaluation, String paramName) {
		Parameter par = net.getParameter(paramName);
		int pos, ret;
		if ((pos = paramsToSynth.indexOf(par)) == -1) {
			ret = par.getValue();
		} else {
			ret = paramEvaluation[pos];
		}
		return ret;
	}

	/**
	 * Checks the feasibility of an instance of parameters via a call to the
	 * robust verifier and an SMT solver call. It maintains a history of past
	 * checks in the map {@link #paramsCheckedForFeasibility}.
	 * 
	 * @param paramEvaluation
	 *            The parameter valuation to be verified for feasibility.
	 * @param robuVerifier
	 *            The robust verifier to be called to verify relative
	 *            acceptable robustness.
	 * @param epsilon
	 *            The tolerance level
	 * @param solv
	 *            The SMT solver to be called to verify safety
	 * @param solverWrap
	 *            Wrapper class for the SMT solver call.
	 * @param negatedSafety
	 *            Negated safety formula.
	 * @return The value assigned for each parameter instance.
	 * @throws Z3Exception
	 *             Possible exception at the Z3 level while solving with the SMT
	 *             solver.
	 */
	private int checkFeasibility(Integer[] paramEvaluation, RobustVerifier robuVerifier, int epsilon, Solver solv, SolverWrapper solverWrap,
			Expr[] negatedSafety) throws Z3Exception {
		// A cached status is returned directly, so the robust verifier and the solver run at most
		// once per distinct valuation.
		Integer ret = paramsCheckedForFeasibility.get(valToString(paramEvaluation));
		if (ret == null) {
			// verify the intra-dependencies among parameters by hand
			try {
				int tlri = fetchParamEvaluation(paramEvaluation, "PM_TLRI");
				int turi = fetchParamEvaluation(paramEvaluation, "PM_TURI");
				int tvarp = fetchParamEvaluation(paramEvaluation, "PM_TPVARP");
				int tvrp = fetchParamEvaluation(paramEvaluation, "PM_TVRP");
				int tavi = fetchParamEvaluation(paramEvaluation, "PM_TAVI");
				// Status 3 is returned and cached before robustness is checked, so a valuation
				// that breaks these orderings never reaches the verifier or the solver.
				if (!(tlri >= tvrp && tlri >= tvarp && tlri >= turi && turi >= tvrp && turi >= tvarp && turi >= tavi)) {
					paramsCheckedForFeasibility.put(valToString(paramEvaluation), 3);
					return 3;
				}
			} catch (NullPointerException e) {
				// parameters missing from the network: skip this check
			}
			if (robuVerifier.isRobust(paramEvaluation, epsilon)) {
				// Push and Pop bracket the per-valuation bounds, so each check leaves the solver's
				// assertions as they were before; both branches must Pop.
				solv.push();
				for (int j = 0; j < paramsToSynth.size(); j++) {
					Expr par = paramsToSynth.get(j).getSymbExpr();
					// Each synthesized parameter is bounded to its value plus or minus epsilon;
					// for example a value of 500 with epsilon 2 allows 498 to 502.
					solv.add(solverWrap.getCtx().mkAnd(new BoolExpr[] {
							Utils.GE(solverWrap, par, Utils.MkConst(solverWrap, paramEvaluation[j] - epsilon)),
							Utils.LE(solverWrap, par, Utils.MkConst(solverWrap, paramEvaluation[j] + epsilon)) }));
				}
				// A satisfiable negated safety formula means some point in the box violates
				// safety, which gives status 1; unsatisfiable gives status 0.
				if (solv.check(negatedSafety) == Status.SATISFIABLE) {
					solv.pop();
					paramsCheckedForFeasibility.put(valToString(paramEvaluation), 1);
					ret = 1;
				} else {
					solv.pop();
					paramsCheckedForFeasibility.put(valToString(paramEvaluation), 0);
					ret = 0;
				}
			} else {
				paramsCheckedForFeasibility.put(valToString(paramEvaluation), 2);
				ret = 2;
			}
		}
		return ret;
	}

	/**
	 * Sorts the individuals in the population by fitness, best first, as
	 * illustrated in the declaration of {@link #orderedIndices}. Comparison
	 * between feasible individuals leverages on simulations.
	 * 
	 * @modifies {@link #orderedIndices} such that it holds the entries of all
	 *           individuals ordered by fitness, as illustrated when it is
	 *           declared.
	 */
	private void sortIndices() {
		// initialize the entries of the vector in increasing order
		for (int i = 0; i < (lambda + mu); i++) {
			orderedIndices[i] = i;
		}
		Arrays.sort(orderedIndices, new Comparator<Integer>() {
			@SuppressWarnings("boxing")
			/**
			 * Fitness based comparator, as explained in the declaration of
			 * {@link #orderedIndices}
			 */
			public int compare(Integer o1, Integer o2) {
				Integer feasible1 = areFeasible[o1];
				Integer feasible2 = areFeasible[o2];
				// Lower status sorts first, so feasible individuals (0) always come before
				// statuses 1, 2 and 3.
				int ret = feasible1.compareTo(feasible2);
				// Only two feasible individuals are compared by simulation; in every other case
				// the status order alone decides.
				if (feasible1 == 0 && feasible2 == 0) {
					// compare valuation based on simulation results
					Integer[] val1 = new Integer[numParams];
					Integer[] val2 = new Integer[numParams];
					for (int j = 0; j < numParams; j++) {
						val1[j] = (int) x_tot[o1][j];
						val2[j] = (int) x_tot[o2][j];
					}
					Double obj1 = null, obj2 = null;
					try {
						obj1 = simulate(val1);
						obj2 = simulate(val2);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// If simulate threw, obj1 or obj2 is still null here and this call throws a
					// NullPointerException.
					ret = obj1.compareTo(obj2);
				}
				return ret;
			}
		});
	}

	private Double simulate(Integer[] valuation) throws Exception {
		Double ret;
		// Results are cached by valuation, because the comparator may ask for the same individual
		// many times during one sort.
		ret = simulatedParams.get(valToString(valuation));
		if (ret == null) {
			double[] results = simulator.simulate(timeBound, paramsToSynth, valuation);
			ret = results[objectiveFun];
			simulatedParams.put(valToString(valuation), ret);
		}
		return ret;
	}

	private void objectiveFunction(RobustVerifier robuVerifier, int epsilon, SolverWrapper solvWrap, Solver solv, Expr[] negatedSafety)
			throws Exception {
		for (int i = 0; i < (lambda + mu); i++) {
			Integer[] valuation = new Integer[this.numParams];
			for (int j = 0; j < this.numParams; j++) {
				valuation[j] = (int) x_tot[i][j];
			}
			areFeasible[i] = checkFeasibility(valuation, robuVerifier, epsilon, solv, solvWrap, negatedSafety);
		}
	}

	public Valuation solve(RobustVerifier robuVerifier, int epsilon, SolverWrapper solvWrap, Solver solv, Expr[] negatedSafety) throws Exception {
		double[][] x_new = new double[lambda][2 * numParams];
		double[] p = new double[numParams];
		double sigma_gauss0, sigma_gauss, mean_step_scale;

		// With 4 parameters, sigma_gauss0 is 1 / sqrt(8) and sigma_gauss is 1 / sqrt(4), which is
		// 0.5.
		sigma_gauss0 = 1.0 / sqrt(2.0 * numParams);
		sigma_gauss = 1.0 / sqrt(2.0 * sqrt(numParams));

		/**
		 * Assumed to be characteristics of objective function evaluation:
		 * 
		 * 0 for a feasible individual, 1 for a robust individual that violates
		 * safety, 2 for an individual that is not robust, and 3 for an
		 * infeasible individual that does not satisfy the dominance relations.
		 */
		init();
		Double currentBestSolution = Double.MAX_VALUE;
		boolean isCurrentFeasible = false;
		Integer[] currentBestValuation = null;
		boolean resetMeanStep = false;
		// The loop runs at least max_iterations generations, and up to 2 * max_iterations while no
		// feasible best exists; once the best is feasible it also stops when it reaches
		// targetObjective.
		for (int i = 0; (!isCurrentFeasible || (i < max_iterations))
				&& (i < 2 * max_iterations && (!isCurrentFeasible || currentBestSolution > targetObjective)); i++) {
			System.out.println("Generation number: " + i);
			for (int k = 0; k < lambda; k++) {
				int index1 = Utils.random(mu);
				int index2 = Utils.random(mu);
				mean_step_scale = exp(Utils.scaled_normal(0.0, sigma_gauss0));

				// first, do mean step mutation:
				for (int j = numParams; j < 2 * numParams; j++) {
					if (Utils.drand_right() < 0.5) // first parent is used for
													// mean_step
					{
						// A pending reset applies only to the first parent's step and is cleared
						// after one use; the second-parent branch resets only at random.
						if (resetMeanStep || (Utils.drand_right() < 0.005)) {
							x_old[index1][j] = INIT_MEAN_STEP; // recalibrate
																// mean step
																// size
							resetMeanStep = false;
						}
						x_new[k][j] = mean_step_scale * x_old[index1][j] * exp(Utils.scaled_normal(0.0, sigma_gauss));
					}
					else // otherwise, second parent is used for mean_step
					{
						if (Utils.drand_right() < 0.005)
							x_old[index2][j] = INIT_MEAN_STEP; // recalibrate
																// mean step
																// size
						x_new[k][j] = mean_step_scale * x_old[index2][j] * exp(Utils.scaled_normal(0.0, sigma_gauss));
					}

					// Step sizes are kept at 1 or more so that p below stays in (0, 1).
					x_new[k][j] = max(1.0, x_new[k][j]);
					// p is the parameter of the geometric distributions below; larger steps give
					// smaller p and wider jumps. For example, step 10 with 2 parameters gives s =
					// 5 and p = 1 - 5 / (sqrt(26) + 1), about 0.18.
					p[j - numParams] = 1.0 - x_new[k][j] / numParams
							/ (sqrt(1.0 + x_new[k][j] / numParams * (x_new[k][j] / numParams)) + 1.0);
				} // mean step mutation completed
					// now, do variable mutations for one offspring:
				for (int j = 0; j < numParams; j++) {
					if (Utils.drand_right() < 0.5) {
						x_new[k][j] = x_old[index1][j];
					}
					else {
						x_new[k][j] = x_old[index2][j];
					}

					// The difference of two geometric samples is a symmetric integer jump centred
					// on 0.
					double aux = Utils.random_geometric(p[j]) - Utils.random_geometric(p[j]);

					// bounding check
					x_new[k][j] = x_new[k][j] + aux;
					// The value is clamped to [lbs[j], ubs[j]] after the jump, so offspring never
					// leave the parameter ranges.
					x_new[k][j] = max(lbs[j], x_new[k][j]);
					x_new[k][j] = min(ubs[j], x_new[k][j]);

					aux = Utils.random_geometric(p[j]) - Utils.random_geometric(p[j]);
					// This adds a second jump to the step size already set by the mean step
					// mutation above, and the result is kept at 1 or more.
					x_new[k][j + numParams] += aux;
					x_new[k][j + numParams] = max(x_new[k][j + numParams], 1.0);
				}
			} // for k

			// produce new generation
			// if parents cannot be improved, the best ones survive
			for (int k = 0; k < mu + lambda; k++) {
				if (k < mu)
					for (int j = 0; j < 2 * numParams; j++)
						x_tot[k][j] = x_old[k][j];
				else
					for (int j = 0; j < 2 * numParams; j++)
						x_tot[k][j] = x_new[k - mu][j];
			}

			System.out.print("Checking feasibility...");
			objectiveFunction(robuVerifier, epsilon, solvWrap, solv, negatedSafety);
			System.out.println("done");

			// sort by fitness, best first
			System.out.print("Sorting by fitness...");
			sortIndices();
			System.out.println("done");

			// The mu best of parents and offspring become the next parents, so a parent survives
			// as long as it still ranks among the best.
			for (int k = 0; k < mu; k++)
				for (int j = 0; j < 2 * numParams; j++)
					x_old[k][j] = x_tot[orderedIndices[k]][j];

			currentBestValuation = new Integer[numParams];
			for (int j = 0; j < numParams; j++)
				currentBestValuation[j] = (int) x_tot[orderedIndices[0]][j];

			// This is null when the best individual was never simulated, which is always the case
			// when it is infeasible, because only feasible pairs are simulated in the comparator.
			currentBestSolution = simulatedParams.get(valToString(currentBestValuation));
			isCurrentFeasible = areFeasible[orderedIndices[0]] == 0;
			System.out.println("Best solution found so far: " + currentBestSolution);
			System.out.println("Solution is " + ((!isCurrentFeasible) ? "not " : "") + "feasible");
			System.out.print("Corresponding valuation: ");
			for (int j = 0; j < numParams; j++)
				System.out.print(currentBestValuation[j] + ",");
			System.out.println();

			// the best valuation has not been simulated yet
			if (currentBestSolution == null) {
				if (isCurrentFeasible) {
					currentBestSolution = simulate(currentBestValuation);
				}
				else {
					currentBestSolution = Double.MAX_VALUE;
					// After every max_iterations generations without a feasible best, the next
					// mean step mutation restarts from INIT_MEAN_STEP.
					if ((i % max_iterations) == max_iterations - 1) {
						resetMeanStep = true;
					}
				}
			}
		}
		// This reads the cached objective again, so for an infeasible best it is null rather than
		// Double.MAX_VALUE.
		currentBestSolution = simulatedParams.get(valToString(currentBestValuation));
		if (!isCurrentFeasible) {
			// No valuation is returned when the final best is not feasible.
			currentBestValuation = null;
		}
		return new Valuation(currentBestValuation, currentBestSolution);
	}

	/**
	 * Creates mu initial parent individuals by sampling each variable
	 * uniformly from its range of values and setting the mean step size to
	 * {@link #INIT_MEAN_STEP}.
	 * 
	 * @modifies {@link #x_old} the entries corresponding to different parent
	 *           individuals.
	 */
	private void init() {
		Utils.randomize();
		for (int i = 0; i < mu; i++) {
			int j;
			for (j = 0; j < numParams; j++)
				// initialize variables
				x_old[i][j] = Math.floor(0.5 + (lbs[j] + Utils.random10() * (ubs[j] - lbs[j])));
			// j continues from numParams here, so this loop fills only the step-size half of the
			// row.
			for (; j < 2 * numParams; j++) {
				// initialize step size
				x_old[i][j] = INIT_MEAN_STEP;
			}
		}
	}
}
