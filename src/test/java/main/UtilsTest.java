package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import funs.FunSymbol;
import funs.Signature;

import org.junit.Test;

import trss.FunTerm;
import trss.TRS;
import trss.Variable;

public class UtilsTest {

	@Test
	public void mostGeneralTyping() throws Exception {
		FunSymbol f = new FunSymbol("f", 1), g = new FunSymbol("g", 1), a = new FunSymbol("a", 0);
		Signature sig = new Signature();
		sig.addFun(f);
		sig.addFun(g);
		sig.addFun(a);
		Variable x = new Variable(0);
		// x under f and under g in one rule: both argument sorts are x's sort
		TRS trs = new TRS();
		trs.addRule(new FunTerm(f, x), new FunTerm(g, x));
		assertEquals(Utils.getMostGeneralMap(sig, trs).get("f"), Utils.getMostGeneralMap(sig, trs).get("g"));
		// in two rules, x stands for two variables, so the argument sorts stay apart
		trs = new TRS();
		trs.addRule(new FunTerm(f, x), new FunTerm(a));
		trs.addRule(new FunTerm(g, x), new FunTerm(a));
		assertNotEquals(Utils.getMostGeneralMap(sig, trs).get("f"), Utils.getMostGeneralMap(sig, trs).get("g"));
	}
}
