/*
 * Builds a heart-and-pacemaker model as a network of eleven timed automata over one solver
 * wrapper. The constructor first registers the shared pieces: explicit functions, parameters,
 * variables, clocks and numbered actions. Only then does it create the automata, passing each the
 * network itself, so their setup can see everything registered earlier. The six heart automata
 * initialise their symbolic representation before the five pacemaker automata are created. All
 * eleven are then added and given sibling lists, and the timeStep field divides the time constants
 * used by every builder.
 */
package beldeNix.heartpacemakermodel;

import com.microsoft.z3.BitVecNum;
import com.microsoft.z3.BitVecSort;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Z3Exception;

import beldeNix.SolverWrapper;
import beldeNix.Utils;
import beldeNix.automata.Action;
import beldeNix.automata.Automaton;
import beldeNix.automata.Clock;
import beldeNix.automata.ExplicitFunction;
import beldeNix.automata.Network;
import beldeNix.automata.Parameter;
import beldeNix.automata.Variable;
import beldeNix.pacemakermodel.functions.ExplicitFunctionContinuous;
import beldeNix.pacemakermodel.functions.ModRefrAnteContFunction;
import beldeNix.pacemakermodel.functions.ModRefrAnteFunction;
import beldeNix.pacemakermodel.functions.ModRefrRetroContFunction;
import beldeNix.pacemakermodel.functions.ModRefrRetroFunction;

public class HeartPacemakerNetwork extends Network {

	/**
	 * Divisor applied to time constants in the function builders and handed to every Parameter and
	 * explicit function; it must be non-zero.
	 */
	private int timeStep;

	public HeartPacemakerNetwork(boolean realVars, int timeStep, SolverWrapper z3) throws Exception {
		// Delegates with SA rate bounds 50 and 200 and AVJOut delay bounds 0 and 10.
		this(realVars, timeStep, z3, 50, 200, 0, 10);
	}
	
	public HeartPacemakerNetwork(boolean realVars, int timeStep, SolverWrapper z3, int minSArate, int maxSArate, int minAVJDelayOutmin, int maxAVJDelayOutmin) throws Exception {
		super(z3);
		this.timeStep = timeStep;

		// realVars picks piecewise-linear functions read from files; otherwise the functions are
		// tables over the solver's clock bit-vector sort.
		if (realVars) {
			addExplicitFunctionContinuous();
		}
		else {
			addExplicitFunctionsDiscrete();
		}

		// Parameters, variables, clocks and actions are all registered before any automaton below
		// is constructed with this network.
		addParameters();
		addVarsAndClocks();
		addActions();

		// The first argument is a distinct index from 0 to 10 per automaton; the heart side takes
		// indices 0 to 5.
		Automaton atriumComp = new AtriumAutomaton(0, this, 3, minSArate, maxSArate);
		Automaton raComp = new RAAutomaton(1, this, 2);
		Automaton ventricleComp = new VentricleAutomaton(2, this, 3);
		Automaton rvComp = new RVAutomaton(3, this, 2);
		Automaton AVJcomp = new AVJAutomaton(4, this, 3);
		Automaton AVJOutcomp = new AVJOutAutomaton(5, this, 2, minAVJDelayOutmin, maxAVJDelayOutmin);

		atriumComp.initSymbolicRepresentation();
		raComp.initSymbolicRepresentation();
		ventricleComp.initSymbolicRepresentation();
		rvComp.initSymbolicRepresentation();
		AVJcomp.initSymbolicRepresentation();
		AVJOutcomp.initSymbolicRepresentation();

		// Pacemaker automata take indices 6 to 10, but they are added below in a different order
		// (AVI first).
		Automaton lriComp = new LRIAutomaton(6, this, 4);
		Automaton pvarpComp = new PVARPAutomaton(7, this, 3);
		Automaton uriComp = new URIAutomaton(8, this, 3);
		Automaton vrpComp = new VRPAutomaton(9, this, 2);
		Automaton aviComp = new AVIAutomaton(10, this, 3);

		aviComp.initSymbolicRepresentation();
		lriComp.initSymbolicRepresentation();
		pvarpComp.initSymbolicRepresentation();
		uriComp.initSymbolicRepresentation();
		vrpComp.initSymbolicRepresentation();

		addAutomaton(atriumComp);
		addAutomaton(raComp);
		addAutomaton(ventricleComp);
		addAutomaton(rvComp);
		addAutomaton(AVJcomp);
		addAutomaton(AVJOutcomp);
		addAutomaton(aviComp);
		addAutomaton(lriComp);
		addAutomaton(pvarpComp);
		addAutomaton(uriComp);
		addAutomaton(vrpComp);

		// Each automaton gets exactly one addSiblings call, and the lists are not symmetric:
		// AVJOut lists only AVJ, while RA and RV list AVJOut, and no list contains URI.
		addSiblings(atriumComp, raComp, lriComp);
		addSiblings(raComp, atriumComp, AVJOutcomp);
		addSiblings(ventricleComp, rvComp, aviComp);
		addSiblings(rvComp, ventricleComp, AVJOutcomp);
		addSiblings(AVJcomp, raComp, rvComp);
		addSiblings(AVJOutcomp, AVJcomp);
		addSiblings(lriComp, aviComp, pvarpComp, vrpComp);
		addSiblings(uriComp, aviComp, vrpComp);
		addSiblings(vrpComp, aviComp, ventricleComp);
		addSiblings(pvarpComp, aviComp, vrpComp, atriumComp);
		addSiblings(aviComp, lriComp, pvarpComp, vrpComp);

	}

	
	private void addExplicitFunctionContinuous() throws Exception {

		// Both refractory modulation functions get the same extra argument, 50, alongside
		// timeStep.
		ModRefrAnteContFunction refrAnte = new ModRefrAnteContFunction("modulateRefrAnte", timeStep, 50, z3);
		ModRefrRetroContFunction refrRetro = new ModRefrRetroContFunction("modulateRefrRetro", timeStep, 50, z3);
		
		addFunction(refrAnte);
		addFunction(refrRetro);
		
		// Coefficients and breakpoints are read from the two relative paths, so they must resolve
		// from the working directory.
		ExplicitFunctionContinuous avjdelay = new ExplicitFunctionContinuous("avjdelay", "PWLapprox/coeff_avjdelay.txt",
				"PWLapprox/points_avjdelay.txt", timeStep, z3);
		addFunction(avjdelay);

		ExplicitFunctionContinuous initRefrPeriod = new ExplicitFunctionContinuous("initRefrPeriod", "PWLapprox/coeff_initRefrPeriod.txt",
				"PWLapprox/points_initRefrPeriod.txt", timeStep, z3);
		addFunction(initRefrPeriod);

	}

	private void addExplicitFunctionsDiscrete() throws Z3Exception {
		BitVecSort clkSort = z3.getClockValBVsort();

		/*
		 * Adds avjdelay and, under over-approximation, its lower bound avjdelay_LB.
		 */
		final int avjXLimit = (int) Math.ceil(30 / timeStep); /* Scaling for timers */
		// The anonymous subclasses below take the solver context from this captured local.
		SolverWrapper z3Wrap = z3;
		// One clock-sorted input and a clock-sorted result; above avjXLimit the macro replaces the
		// tabulated value.
		ExplicitFunction avjdelay = new ExplicitFunction("avjdelay", new BitVecSort[] { clkSort }, clkSort, z3) {

			@Override
			public int explicitIntepretation(Integer[] args) throws Z3Exception {
				float AV_alpha = 15;
				float AV_tauC = 10;

				// Ceiling of 15·e^(−x·timeStep/10)/timeStep, e.g. timeStep 5: x=0 gives 3, x=2
				// gives ceil(1.10)=2, x=6 gives ceil(0.149)=1.
				return (int) Math.ceil(AV_alpha * Math.exp((-1 * args[0] * timeStep) / AV_tauC) / timeStep);

			}

			@Override
			public Expr macroDefinition(Expr[] args) throws Z3Exception {
				// Above the limit the macro returns the constant 1, which matches the last
				// tabulated ceiling (1 at x=6 for timeStep 5).
				BitVecNum thirty = z3Wrap.getCtx().mkBV(avjXLimit, getInputSorts()[0].getSize());
				BitVecNum one = z3Wrap.getCtx().mkBV(1, getInputSorts()[0].getSize());
				BoolExpr cond = Utils.GT(z3, args[0], thirty);
				Expr funAppl = this.getDeclaration().apply(args[0]);
				return z3Wrap.getCtx().mkITE(cond, one, funAppl);
			}
		};

		// Tabulates the single input from 0 to avjXLimit; inputs past that are covered only by the
		// ITE in macroDefinition.
		avjdelay.generateInterpretation(new int[] { 0 }, new int[] { avjXLimit });
		addFunction(avjdelay);

		// Lower-bound twins are registered only when the solver configuration asks for
		// over-approximation.
		if (z3.getConfig().isOverApproximation()) {
			ExplicitFunction avjdelay_LB = new ExplicitFunction("avjdelay_LB", new BitVecSort[] { clkSort }, clkSort, z3) {

				@Override
				public int explicitIntepretation(Integer[] args) throws Z3Exception {
					float AV_alpha = 15;
					float AV_tauC = 10;

					// Same curve as avjdelay but floored, so it never exceeds avjdelay; e.g.
					// timeStep 5, x=2 gives 1 against 2.
					return (int) Math.floor(AV_alpha * Math.exp((-1 * args[0] * timeStep) / AV_tauC) / timeStep);

				}

				@Override
				public Expr macroDefinition(Expr[] args) throws Z3Exception {
					BitVecNum thirty = z3Wrap.getCtx().mkBV(avjXLimit, getInputSorts()[0].getSize());
					BitVecNum zero = z3Wrap.getCtx().mkBV(0, getInputSorts()[0].getSize());
					BoolExpr cond = Utils.GT(z3, args[0], thirty);
					Expr funAppl = this.getDeclaration().apply(args[0]);
					// Beyond the limit the lower bound is 0, the floor at the limit (timeStep 5,
					// x=6: floor(0.149)=0).
					return z3Wrap.getCtx().mkITE(cond, zero, funAppl);
				}
			};

			avjdelay_LB.generateInterpretation(new int[] { 0 }, new int[] { avjXLimit });
			addFunction(avjdelay_LB);
		}

		// With timeStep 5 the limit is 34 ticks; BETA is the value the curve approaches.
		final int initRefrXLimit = (int) Math.ceil(170 / timeStep); /* Scaling for timers */
		final int BETA = 25;

		ExplicitFunction initRefrPeriod = new ExplicitFunction("initRefrPeriod", new BitVecSort[] { clkSort }, clkSort, z3) {

			@Override
			public int explicitIntepretation(Integer[] args) throws Z3Exception {
				float AV_tr = 50;
				// Ceiling of 25·(1−e^(−x·timeStep/50))/timeStep; e.g. timeStep 5, x=10 gives
				// ceil(3.16)=4, and x=34 gives ceil(4.83)=5.
				return (int) Math.ceil(BETA * (1 - Math.exp((-1 * args[0] * timeStep) / AV_tr)) / timeStep);
			}

			@Override
			public Expr macroDefinition(Expr[] args) throws Z3Exception {
				// The float cast keeps the division fractional; for timeStep 5 this is 5, the same
				// as the tabulated value at x=34.
				int BETA_scaled = (int) Math.ceil((float) BETA / timeStep);
				BitVecNum oneSevenOh = z3Wrap.getCtx().mkBV(initRefrXLimit, getInputSorts()[0].getSize());
				BitVecNum beta = z3Wrap.getCtx().mkBV(BETA_scaled, getInputSorts()[0].getSize());
				BoolExpr cond = Utils.GT(z3, args[0], oneSevenOh);
				Expr funAppl = this.getDeclaration().apply(args[0]);
				return z3Wrap.getCtx().mkITE(cond, beta, funAppl);
			}
		};

		// Table spans inputs 0 to initRefrXLimit; larger inputs fall to the constant branch of the
		// macro.
		initRefrPeriod.generateInterpretation(new int[] { 0 }, new int[] { initRefrXLimit });
		addFunction(initRefrPeriod);

		if (z3.getConfig().isOverApproximation()) {

			ExplicitFunction initRefrPeriod_LB = new ExplicitFunction("initRefrPeriod_LB", new BitVecSort[] { clkSort }, clkSort,
					z3) {

				@Override
				public int explicitIntepretation(Integer[] args) throws Z3Exception {
					float AV_tr = 50;

					// Floor of the same curve; for timeStep 5, x=10 gives 3 and x=34 gives 4.
					return (int) Math.floor((BETA * (1 - Math.exp((-1 * args[0] * timeStep) / AV_tr)) / timeStep));
				}

				@Override
				public Expr macroDefinition(Expr[] args) throws Z3Exception {
					// For timeStep 5 this gives 5, and the constant below is 5−1=4, equal to the
					// floored value at x=34.
					int BETA_scaled = (int) Math.floor(BETA / timeStep);
					BitVecNum oneSevenOh = z3Wrap.getCtx().mkBV(initRefrXLimit, getInputSorts()[0].getSize());
					BitVecNum beta = z3Wrap.getCtx().mkBV((BETA_scaled - 1), getInputSorts()[0].getSize());
					BoolExpr cond = Utils.GT(z3, args[0], oneSevenOh);
					Expr funAppl = this.getDeclaration().apply(args[0]);
					return z3Wrap.getCtx().mkITE(cond, beta, funAppl);
				}
			};

			initRefrPeriod_LB.generateInterpretation(new int[] { 0 }, new int[] { initRefrXLimit });

			addFunction(initRefrPeriod_LB);
		}

		/*
		 * Lower bounds of the refractory modulation functions are only added under over-approximation;
		 * the upper bounds are always added.
		 */
		if (this.z3.getConfig().isOverApproximation()) {
			// The boolean true builds the lower-bound variant; these tables come from the
			// no-argument generateInterpretation.
			ExplicitFunction modulateRefrAnte_LB = new ModRefrAnteFunction(timeStep, z3, true);
			modulateRefrAnte_LB.generateInterpretation();
			addFunction(modulateRefrAnte_LB);

			ExplicitFunction modulateRefrRetro_LB = new ModRefrRetroFunction(timeStep, z3, true);
			modulateRefrRetro_LB.generateInterpretation();
			addFunction(modulateRefrRetro_LB);
		}

		// Upper-bound modulation functions are registered whatever the over-approximation setting.
		ExplicitFunction modulateRefrAnte_UB = new ModRefrAnteFunction(timeStep, z3, false);
		modulateRefrAnte_UB.generateInterpretation();
		addFunction(modulateRefrAnte_UB);

		ExplicitFunction modulateRefrRetro_UB = new ModRefrRetroFunction(timeStep, z3, false);
		modulateRefrRetro_UB.generateInterpretation();
		addFunction(modulateRefrRetro_UB);

	}

	//take care of parameters
	private void addParameters() throws Z3Exception {
		// These five parameters get bounds 1 and 200 with null as the fourth argument; the fixed
		// parameters below repeat one number in all three slots.
		Integer lb = 1;
		Integer ub = 200;
		Parameter pm_tavi = new Parameter("PM_TAVI", lb, ub, null, timeStep, z3);
		Parameter tlri = new Parameter("PM_TLRI", lb, ub, null, timeStep, z3);
		Parameter pm_tpvarp = new Parameter("PM_TPVARP", lb, ub, null, timeStep, z3);
		Parameter pm_turi = new Parameter("PM_TURI", lb, ub, null, timeStep, z3);
		Parameter pm_tvrp = new Parameter("PM_TVRP", lb, ub,null, timeStep, z3);

		addParameter(pm_tvrp);
		addParameter(pm_turi);
		addParameter(pm_tpvarp);
		addParameter(tlri);
		addParameter(pm_tavi);

		Parameter SA_d = new Parameter("SA_d", 100, 100, 100, timeStep, z3);
		Parameter SA_d_min = new Parameter("SA_d_min", 50, 50, 50, timeStep, z3);
		Parameter SA_d_max = new Parameter("SA_d_max",200, 200, 200, timeStep, z3);
		Parameter Atr_refrD = new Parameter("Atr_refrD", 5, 5,5 , timeStep, z3);
		Parameter RA_anteD = new Parameter("RA_anteD", 3, 3, 3, timeStep, z3);
		Parameter RA_retroD = new Parameter("RA_retroD", 3, 3, 3, timeStep, z3);
		Parameter AV_anteDMin = new Parameter("AV_anteDMin", 5, 5, 5, timeStep, z3);
		Parameter AV_retroDMin = new Parameter("AV_retroDMin", 5, 5, 5, timeStep, z3);
		Parameter AV_refrDMin = new Parameter("AV_refrDMin", 5, 5, 5, timeStep, z3);
		Parameter RV_anteD = new Parameter("RV_anteD", 5, 5, 5, timeStep, z3);
		Parameter RV_retroD = new Parameter("RV_retroD", 5, 5, 5, timeStep, z3);
		Parameter VRG_d = new Parameter("VRG_d", 300, 300, 300, timeStep, z3);
		Parameter Vtr_refrD = new Parameter("Vtr_refrD", 20, 20, 20, timeStep, z3);

		addParameter(SA_d_min);
		addParameter(SA_d_max);
		addParameter(Atr_refrD);
		addParameter(RA_anteD);
		addParameter(RA_retroD);
		addParameter(AV_anteDMin);
		addParameter(AV_retroDMin);
		addParameter(AV_refrDMin);
		addParameter(RV_anteD);
		addParameter(RV_retroD);
		addParameter(VRG_d);
		addParameter(Vtr_refrD);
	}

	private void addActions() throws Z3Exception {
		// Each action gets a distinct integer code from 0 to 17, and they are added in ascending
		// code order.
		Action voidAct = new Action("void", 0, z3);
		Action as = new Action("AS", 1, z3);
		Action ap = new Action("AP", 2, z3);
		Action vs = new Action("VS", 3, z3);
		Action vp = new Action("VP", 4, z3);
		Action aget = new Action("Aget", 5, z3);
		Action vget = new Action("Vget", 6, z3);
		Action tau = new Action("tau", 7, z3);
		Action atrRetroReached = new Action("AtrRetroReached", 8, z3);
		Action avjAnteReached = new Action("AVJAnteReached", 9, z3);
		Action avjAnteExit = new Action("AVJAnteExit", 10, z3);
		Action avjRetroExit = new Action("AVJRetroExit", 11, z3);
		Action avjRetroReached = new Action("AVJRetroReached", 12, z3);
		Action vtrAnteReached = new Action("VtrAnteReached", 13, z3);
		Action anteAVJ = new Action("anteAVJ", 14, z3);
		Action retroAVJ = new Action("retroAVJ", 15, z3);
		Action arg = new Action("arg", 16, z3);
		Action vrg = new Action("vrg", 17, z3);

	

		addAction(voidAct);
		addAction(as);
		addAction(ap);
		addAction(vs);
		addAction(vp);
		addAction(aget);
		addAction(vget);
		addAction(tau);
		addAction(atrRetroReached);
		addAction(avjAnteReached);
		addAction(avjAnteExit);
		addAction(avjRetroExit);
		addAction(avjRetroReached);
		addAction(vtrAnteReached);

		addAction(anteAVJ);
		addAction(retroAVJ);
		addAction(arg);
		addAction(vrg);

	}

	private void addVarsAndClocks() throws Z3Exception {
		// Variables take indices 0 to 6; the false argument is passed to every variable and clock
		// here.
		Variable sharedPMVar = new Variable(0, "clk", false, z3);
		Variable avj_refr_init_Var = new Variable(1, "avj_refr_0", false, z3);
		Variable avj_tRec_Var = new Variable(2, "avj_tRec", false, z3);

		Variable ventr_period = new Variable(3, "ventr_period", false, z3);
		Variable sa_rate = new Variable(4, "sa_rate", false, z3);
		Variable ante_AV_delay = new Variable(5, "ante_AV_delay", false, z3);
		Variable retro_AV_delay = new Variable(6, "retro_AV_delay", false, z3);

		// Initial values: the first three start at 0, ventr_period and sa_rate at 100, and both AV
		// delays at 5.
		sharedPMVar.setInitEvaluation(0);
		avj_refr_init_Var.setInitEvaluation(0);
		avj_tRec_Var.setInitEvaluation(0);
		ventr_period.setInitEvaluation(100);

		sa_rate.setInitEvaluation(100);
		ante_AV_delay.setInitEvaluation(5);
		retro_AV_delay.setInitEvaluation(5);
		addVariable(sharedPMVar);
		addVariable(avj_refr_init_Var);
		addVariable(avj_tRec_Var);
		addVariable(ventr_period);
		addVariable(sa_rate);
		addVariable(ante_AV_delay);
		addVariable(retro_AV_delay);

		// Clock indices 0 to 10 follow pacemaker-first order, which differs from the automaton
		// indices (t_AVI is 0 while the AVI automaton is 10).
		Clock aviClock = new Clock(0, "t_AVI", false, z3);
		Clock lriClock = new Clock(1, "t_LRI", false, z3);
		Clock pvarpClock = new Clock(2, "t_PVARP", false, z3);
		Clock uriClock = new Clock(3, "t_URI", false, z3);
		Clock vrpClock = new Clock(4, "t_VRP", false, z3);
		Clock atriumClock = new Clock(5, "t_Atrium", false, z3);
		Clock raClock = new Clock(6, "t_RA", false, z3);
		Clock avjClock = new Clock(7, "t_AVJ", false, z3);
		Clock avjOutClock = new Clock(8, "t_AVJOut", false, z3);
		Clock rvClock = new Clock(9, "t_RV", false, z3);
		Clock ventricleClock = new Clock(10, "t_Ventricle", false, z3);

		// Every clock starts at zero.
		aviClock.setInitEvaluation(0);
		lriClock.setInitEvaluation(0);
		pvarpClock.setInitEvaluation(0);
		uriClock.setInitEvaluation(0);
		vrpClock.setInitEvaluation(0);
		atriumClock.setInitEvaluation(0);
		raClock.setInitEvaluation(0);
		avjClock.setInitEvaluation(0);
		avjOutClock.setInitEvaluation(0);
		rvClock.setInitEvaluation(0);
		ventricleClock.setInitEvaluation(0);

		addClock(aviClock);
		addClock(lriClock);
		addClock(pvarpClock);
		addClock(uriClock);
		addClock(vrpClock);
		addClock(atriumClock);
		addClock(raClock);
		addClock(avjClock);
		addClock(avjOutClock);
		addClock(rvClock);
		addClock(ventricleClock);
	}

}
