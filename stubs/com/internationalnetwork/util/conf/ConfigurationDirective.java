/*
 * Stand-in for the com.internationalnetwork.util.conf configuration library, which cannot be had
 * here: a small working replacement holding only the members TreeCopy calls.
 */
package com.internationalnetwork.util.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One block of a configuration file: its lines in file order and the blocks directly inside it.
 * A block's header line is held as "<Name>" both in its parent and in the block itself.
 */
public class ConfigurationDirective {

	final String name;
	final Map<String, Rule> rules;
	final List<String> lineNames = new ArrayList<>();
	final List<String[]> lineValues = new ArrayList<>();
	final List<ConfigurationDirective> branches = new ArrayList<>();

	ConfigurationDirective(final String name, final Map<String, Rule> rules) {
		this.name = name;
		this.rules = rules;
	}

	void add(final String lineName, final String[] values) {
		lineNames.add(lineName);
		lineValues.add(values);
	}

	/** The blocks of that name directly inside this one, in file order. */
	public ConfigurationDirective[] getBranches(final String name) {
		return branches.stream().filter(b -> b.name.equals(name)).toArray(ConfigurationDirective[]::new);
	}

	/** Value i of the first line of that name, else the rule's default, else null. */
	public String getAtom(final String name, final int i) {
		int line = lineNames.indexOf(name);
		return value(name, (line < 0) ? new String[0] : lineValues.get(line), i);
	}

	/** Every line of that name, one row of values each. */
	public String[][] getAtoms(final String name) {
		List<String[]> rows = new ArrayList<>();
		for (int line = 0; line < lineNames.size(); line++) {
			if (lineNames.get(line).equals(name)) {
				rows.add(lineValues.get(line));
			}
		}
		return rows.toArray(new String[0][]);
	}

	/** Every line of that name, each row holding only the values at those positions. */
	public String[][] getAtoms(final String name, final int... positions) {
		String[][] rows = getAtoms(name);
		for (int row = 0; row < rows.length; row++) {
			String[] picked = new String[positions.length];
			for (int p = 0; p < positions.length; p++) {
				picked[p] = value(name, rows[row], positions[p]);
			}
			rows[row] = picked;
		}
		return rows;
	}

	/** Every value of every line of that name, in one array. */
	public String[] getAtomsCombined(final String name) {
		List<String> values = new ArrayList<>();
		for (String[] row : getAtoms(name)) {
			values.addAll(List.of(row));
		}
		return values.toArray(new String[0]);
	}

	private String value(final String name, final String[] values, final int i) {
		if (i < values.length) {
			return values[i];
		}
		Rule rule = rules.get(name);
		return (rule == null) ? null : rule.defaultValue(i);
	}
}
