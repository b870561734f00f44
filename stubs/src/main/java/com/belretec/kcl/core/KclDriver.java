/*
 * Stand-in for the host IDE's Kconfig library: parses a plain subset of Kconfig (mainmenu,
 * menu/endmenu, config with bool/tristate/string/int, default, depends on, help, source) and reads
 * and writes the option values of a .config file.
 */
package com.belretec.kcl.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KclDriver {

	private static final Pattern VAR = Pattern.compile("\\$\\(?(\\w+)\\)?"); //$NON-NLS-1$
	private static final Pattern TOKEN = Pattern.compile("&&|\\|\\||!|\\(|\\)|[^\\s&|!()]+"); //$NON-NLS-1$
	private static final Pattern SET = Pattern.compile("CONFIG_(\\w+)=(.*)"); //$NON-NLS-1$
	private static final Pattern NOT_SET = Pattern.compile("# CONFIG_(\\w+) is not set"); //$NON-NLS-1$
	private static final String[] BOOL = { "n", "y" }; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String[] TRISTATE = { "n", "m", "y" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private final String fRootDir;
	private final Map<String, String> fEnv;
	private final ErrorHandler fErrors = new ErrorHandler();
	private final Map<String, Menu> fSymbols = new HashMap<String, Menu>();
	private KclMenuManager fMenuManager;

	public KclDriver(String rootDir, Map<String, String> env) {
		fRootDir = rootDir;
		fEnv = env;
	}

	public KclMenuManager getMenuManager() {
		return fMenuManager;
	}

	public ErrorHandler getErrorHandler() {
		return fErrors;
	}

	/** Parses the root Kconfig file and the files it sources; problems are kept as messages. */
	public void parse(String kconfigFile) throws IOException {
		Menu root = new Menu(null, null, null, kconfigFile, 0);
		fMenuManager = new KclMenuManager(root);
		parseFile(new File(kconfigFile), root);
	}

	private void parseFile(File file, Menu parent) throws IOException {
		List<String> lines = Files.readAllLines(file.toPath());
		String path = file.getPath();
		Deque<Menu> menus = new ArrayDeque<Menu>();
		menus.push(parent);
		Menu entry = null;
		for (int i = 0; i < lines.size(); i++) {
			String text = lines.get(i).trim();
			if (text.isEmpty() || text.startsWith("#")) //$NON-NLS-1$
				continue;
			String[] words = text.split("\\s+", 2); //$NON-NLS-1$
			String rest = words.length > 1 ? words[1].trim() : ""; //$NON-NLS-1$
			boolean option = entry != null && entry.fName != null;
			switch (words[0]) {
			case "mainmenu": //$NON-NLS-1$
				fMenuManager.getRoot().fPrompt = unquote(rest);
				break;
			case "menu": //$NON-NLS-1$
				menus.push(entry = new Menu(menus.peek(), null, unquote(rest), path, i + 1));
				break;
			case "endmenu": //$NON-NLS-1$
				entry = null;
				if (menus.size() > 1)
					menus.pop();
				else
					fErrors.add(ErrorHandler.ERROR, path, i + 1, "endmenu without menu"); //$NON-NLS-1$
				break;
			case "config": //$NON-NLS-1$
				fSymbols.put(rest, entry = new Menu(menus.peek(), rest, null, path, i + 1));
				break;
			case "bool": case "tristate": case "string": case "int": //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				if (!option) {
					fErrors.add(ErrorHandler.ERROR, path, i + 1, "type outside of a config entry"); //$NON-NLS-1$
					break;
				}
				entry.fType = words[0];
				if (!rest.isEmpty())
					entry.fPrompt = unquote(rest);
				break;
			case "default": //$NON-NLS-1$
				if (option)
					entry.fDefault = unquote(rest);
				break;
			case "depends": //$NON-NLS-1$
				if (entry != null && rest.startsWith("on ")) //$NON-NLS-1$
					entry.fDepends = (entry.fDepends == null ? "" : "(" + entry.fDepends + ") && ") + rest.substring(3); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				break;
			case "help": case "---help---": //$NON-NLS-1$ //$NON-NLS-2$
				i = readHelp(lines, i, option ? entry : null);
				break;
			case "source": //$NON-NLS-1$
				Matcher m = VAR.matcher(unquote(rest));
				StringBuffer name = new StringBuffer();
				while (m.find())
					m.appendReplacement(name, Matcher.quoteReplacement(fEnv.getOrDefault(m.group(1), ""))); //$NON-NLS-1$
				m.appendTail(name);
				File source = new File(fRootDir, name.toString());
				if (source.isFile())
					parseFile(source, menus.peek());
				else
					fErrors.add(ErrorHandler.ERROR, path, i + 1, "cannot open source file " + source); //$NON-NLS-1$
				break;
			default:
				fErrors.add(ErrorHandler.WARNING, path, i + 1, "unsupported line ignored: " + text); //$NON-NLS-1$
			}
		}
		if (menus.size() > 1)
			fErrors.add(ErrorHandler.ERROR, path, lines.size(), "menu without endmenu"); //$NON-NLS-1$
	}

	/** Reads the help text below line i into the entry; returns its last line. */
	private static int readHelp(List<String> lines, int i, Menu entry) {
		int indent = indent(lines.get(i)) + 1;
		StringBuilder help = new StringBuilder();
		for (; i + 1 < lines.size(); i++) {
			String line = lines.get(i + 1);
			if (!line.isBlank() && indent(line) < indent)
				break;
			help.append(line.trim()).append('\n');
		}
		if (entry != null)
			entry.fHelp = help.toString().trim();
		return i;
	}

	private static int indent(String line) {
		int n = 0;
		for (char c : line.toCharArray()) {
			if (c == '\t')
				n = (n / 8 + 1) * 8;
			else if (c == ' ')
				n++;
			else
				break;
		}
		return n;
	}

	private static String unquote(String s) {
		if (s.startsWith("\"")) { //$NON-NLS-1$
			int end = s.indexOf('"', 1);
			return s.substring(1, end < 0 ? s.length() : end);
		}
		return s.split("\\s+")[0]; //$NON-NLS-1$
	}

	/** Sets every option to its default, then to the values the .config file holds. */
	public void readConfig(File file, boolean report) throws IOException {
		for (Menu m : fSymbols.values())
			m.fValue = m.fDefault != null ? m.fDefault : isBool(m) ? "n" : ""; //$NON-NLS-1$ //$NON-NLS-2$
		if (!file.isFile())
			return;
		List<String> lines = Files.readAllLines(file.toPath());
		for (int i = 0; i < lines.size(); i++) {
			Matcher set = SET.matcher(lines.get(i));
			boolean isSet = set.matches();
			Matcher notSet = isSet ? null : NOT_SET.matcher(lines.get(i));
			String name = isSet ? set.group(1) : notSet.matches() ? notSet.group(1) : null;
			if (name == null)
				continue;
			Menu m = fSymbols.get(name);
			if (m != null)
				m.fValue = isSet ? unquote(set.group(2)) : "n"; //$NON-NLS-1$
			else if (report)
				fErrors.add(ErrorHandler.INFO, file.getPath(), i + 1, "unknown option " + lines.get(i)); //$NON-NLS-1$
		}
	}

	/** Writes the values of the available options to the file. */
	public void writeConfig(File file) throws IOException {
		StringBuilder out = new StringBuilder("#\n# Kernel configuration\n#\n"); //$NON-NLS-1$
		write(fMenuManager.getRoot(), out);
		Files.writeString(file.toPath(), out);
	}

	private void write(Menu m, StringBuilder out) {
		if (m.fType != null && isAvailable(m)) {
			if (isBool(m) && "n".equals(m.fValue)) //$NON-NLS-1$
				out.append("# CONFIG_").append(m.fName).append(" is not set\n"); //$NON-NLS-1$ //$NON-NLS-2$
			else
				out.append("CONFIG_").append(m.fName).append('=') //$NON-NLS-1$
						.append("string".equals(m.fType) ? '"' + m.fValue + '"' : m.fValue).append('\n'); //$NON-NLS-1$
		}
		for (Menu child : m.fChildren)
			write(child, out);
	}

	/** Sets the option's value when its type allows it; false otherwise. */
	public boolean setValue(Menu m, String value) {
		String[] choices = choices(m);
		boolean valid = choices != null ? Arrays.asList(choices).contains(value)
				: "int".equals(m.fType) ? value.matches("-?\\d+") : m.fType != null; //$NON-NLS-1$ //$NON-NLS-2$
		if (valid)
			m.fValue = value;
		return valid;
	}

	public static boolean isBool(Menu m) {
		return choices(m) != null;
	}

	/** The values a bool or tristate option takes; null for other types. */
	public static String[] choices(Menu m) {
		return "bool".equals(m.fType) ? BOOL : "tristate".equals(m.fType) ? TRISTATE : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** An entry is available when its dependencies and those of the menus around it hold. */
	public boolean isAvailable(Menu m) {
		for (Menu e = m; e != null; e = e.fParent) {
			if (e.fDepends != null && eval(e.fDepends) == 0)
				return false;
		}
		return true;
	}

	/** The tristate value (0 n, 1 m, 2 y) of a dependency expression of symbols, !, &&, || and (). */
	private int eval(String expr) {
		List<String> tokens = new ArrayList<String>();
		Matcher m = TOKEN.matcher(expr);
		while (m.find())
			tokens.add(m.group());
		return or(tokens);
	}

	private int or(List<String> t) {
		int v = and(t);
		while (!t.isEmpty() && t.get(0).equals("||")) { //$NON-NLS-1$
			t.remove(0);
			v = Math.max(v, and(t));
		}
		return v;
	}

	private int and(List<String> t) {
		int v = unary(t);
		while (!t.isEmpty() && t.get(0).equals("&&")) { //$NON-NLS-1$
			t.remove(0);
			v = Math.min(v, unary(t));
		}
		return v;
	}

	private int unary(List<String> t) {
		if (t.isEmpty())
			return 0;
		String token = t.remove(0);
		if (token.equals("!")) //$NON-NLS-1$
			return 2 - unary(t);
		if (token.equals("(")) { //$NON-NLS-1$
			int v = or(t);
			if (!t.isEmpty())
				t.remove(0);
			return v;
		}
		Menu s = fSymbols.get(token);
		String value = s == null ? token : isBool(s) && isAvailable(s) ? s.fValue : "n"; //$NON-NLS-1$
		return value.length() == 1 ? Math.max(0, "nmy".indexOf(value)) : 0; //$NON-NLS-1$
	}
}
