package formulas;

import automata.RRnAutomaton;

import decision.TermVarMap;

import funs.Signature;

import java.util.List;

import trss.TRS;

/**
 * SN for all terms, variables included. A term reaching a cycle exists iff a term on a
 * cycle exists, so this is: every term has finitely many reducts and no term u has u ->+ u.
 */
public class SnAll extends Formula {

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		int t = TermVarMap.addMapping("t");
		int u = TermVarMap.addMapping("u");
		Formula fin = new Fin(new BinaryRelation(RelationType.RStar, -2, -1), t);
		return getAutomatonAllTerms(and(none(new Not(fin), t), none(new BinaryRelation(RelationType.RPlus, u, u), u)), trss, sig);
	}
}
