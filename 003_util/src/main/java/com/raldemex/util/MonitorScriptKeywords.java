/*
 * Holds two fixed word sets, filled once by the static initializer when the class loads, and
 * answers whether a given string belongs to either one. Lookups match exact strings and are
 * case-sensitive, so uppercase spellings count only where they were added, which is in the
 * reserved set alone. The sets are never changed after the initializer, and the only way to query
 * them is isKeywordOrReserved; main just prints the first set.
 */
package com.raldemex.util;

import java.util.HashSet;

/** This is an internal class containing a list of monitorscript keywords.
 * 
 * @exclude
 */
class MonitorScriptKeywords {
	/**
	 * Words the language uses now; the order in which they are added has no effect, because a
	 * HashSet keeps no order.
	 */
	private static HashSet<String> keywordSet = new HashSet<String>();
	/**
	 * Words held back from use as names; some, such as "monitor" and "join", appear in both sets,
	 * which does not change any lookup result.
	 */
	private static HashSet<String> reservedWordSet = new HashSet<String>();
	
	static {
		keywordSet.add("unique");
		keywordSet.add("event");
		keywordSet.add("string");
		keywordSet.add("false");
		keywordSet.add("for");
		keywordSet.add("and");
		keywordSet.add("in");
		keywordSet.add("currentTime");
		keywordSet.add("stream");
		keywordSet.add("import");
		keywordSet.add("break");
		keywordSet.add("as");
		keywordSet.add("or");
		keywordSet.add("constant");
		keywordSet.add("bounded");
		keywordSet.add("xor");
		keywordSet.add("case");
		keywordSet.add("from");
		keywordSet.add("continue");
		keywordSet.add("throw");
		keywordSet.add("persistent");
		keywordSet.add("spawn");
		keywordSet.add("with");
		keywordSet.add("action");
		keywordSet.add("optional");
		keywordSet.add("then");
		keywordSet.add("ifpresent");
		keywordSet.add("switch");
		keywordSet.add("boolean");
		keywordSet.add("dictionary");
		keywordSet.add("catch");
		keywordSet.add("all");
		keywordSet.add("new");
		keywordSet.add("by");
		keywordSet.add("log");
		keywordSet.add("rstream");
		keywordSet.add("aggregate");
		keywordSet.add("decimal");
		keywordSet.add("every");
		keywordSet.add("using");
		keywordSet.add("equals");
		keywordSet.add("if");
		keywordSet.add("completed");
		keywordSet.add("any");
		keywordSet.add("within");
		keywordSet.add("unbounded");
		keywordSet.add("true");
		keywordSet.add("default");
		keywordSet.add("sequence");
		keywordSet.add("integer");
		keywordSet.add("package");
		keywordSet.add("on");
		keywordSet.add("at");
		keywordSet.add("join");
		keywordSet.add("unmatched");
		keywordSet.add("not");
		keywordSet.add("returns");
		keywordSet.add("try");
		keywordSet.add("select");
		keywordSet.add("route");
		keywordSet.add("send");
		keywordSet.add("else");
		keywordSet.add("float");
		keywordSet.add("static");
		keywordSet.add("group");
		keywordSet.add("while");
		keywordSet.add("emit");
		keywordSet.add("enqueue");
		keywordSet.add("having");
		keywordSet.add("die");
		keywordSet.add("return");
		keywordSet.add("print");
		keywordSet.add("monitor");
		keywordSet.add("where");
		keywordSet.add("to");
		keywordSet.add("wildcard");
		keywordSet.add("wait");
		keywordSet.add("retain");
		keywordSet.add("partition");	
		
		// Both lowercase and uppercase forms are listed where needed, because lookups match case
		// exactly: "and" is found in the keyword set and "AND" here, while "And" is in neither
		// set.
		reservedWordSet.add("implements");
		reservedWordSet.add("void");
		reservedWordSet.add("private");
		reservedWordSet.add("bignum");
		reservedWordSet.add("immutable");
		reservedWordSet.add("char");
		reservedWordSet.add("LARGEST");
		reservedWordSet.add("BY");
		reservedWordSet.add("largest");
		reservedWordSet.add("PARTITION");
		reservedWordSet.add("EVERY");
		reservedWordSet.add("UNIQUE");
		reservedWordSet.add("public");
		reservedWordSet.add("FALSE");
		reservedWordSet.add("WITH");
		reservedWordSet.add("otherwise");
		reservedWordSet.add("except");
		reservedWordSet.add("SMALLEST");
		reservedWordSet.add("runtime");
		reservedWordSet.add("window");
		reservedWordSet.add("RETAIN");
		reservedWordSet.add("EQUALS");
		reservedWordSet.add("ALL");
		reservedWordSet.add("sync");
		reservedWordSet.add("protected");
		reservedWordSet.add("NOT");
		reservedWordSet.add("OR");
		reservedWordSet.add("streamsource");
		reservedWordSet.add("IN");
		reservedWordSet.add("eval");
		reservedWordSet.add("native");
		reservedWordSet.add("TRUE");
		reservedWordSet.add("JOIN");
		reservedWordSet.add("null");
		reservedWordSet.add("sortedsequence");
		reservedWordSet.add("transient");
		reservedWordSet.add("AND");
		reservedWordSet.add("monitor");
		reservedWordSet.add("SYNC");
		reservedWordSet.add("byte");
		reservedWordSet.add("interface");
		reservedWordSet.add("SELECT");
		reservedWordSet.add("GROUP");
		reservedWordSet.add("WITHIN");
		reservedWordSet.add("table");
		reservedWordSet.add("await");
		reservedWordSet.add("RSTREAM");
		reservedWordSet.add("instanceof");
		reservedWordSet.add("HAVING");
		reservedWordSet.add("abstract");
		reservedWordSet.add("WHERE");
		reservedWordSet.add("synchronized");
		reservedWordSet.add("join");
		reservedWordSet.add("class");
		reservedWordSet.add("extends");
		reservedWordSet.add("finally");
		reservedWordSet.add("enum");
		reservedWordSet.add("super");
		reservedWordSet.add("volatile");
		reservedWordSet.add("FROM");
		reservedWordSet.add("smallest");
		reservedWordSet.add("throws");		
	}
	
	/**
	 * Private so that the class is used only through its static members.
	 */
	private MonitorScriptKeywords() {}
	
	/**
	 * Returns true if s is in either set, checking the keyword set first; for example "while"
	 * gives true, "While" gives false, and a null argument gives false because HashSet.contains
	 * accepts null.
	 */
	static boolean isKeywordOrReserved(String s) {
		return keywordSet.contains(s) || reservedWordSet.contains(s);
	}
	
	/**
	 * Prints only the keyword set, one word per line, in HashSet iteration order, which is
	 * unspecified; reserved words are not printed.
	 */
	public static void main(String args[]) {
		for(String s : keywordSet) {
			System.out.println(s);
		}
	}
}
