/*
 * Stand-in for the com.internationalnetwork.util.conf configuration library, which cannot be had
 * here: a small working replacement holding only the members TreeCopy calls.
 */
package com.internationalnetwork.util.conf;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * One directive ("Source") or block header ("<Copy>"): where it may stand, how many values it
 * takes and what each value must look like.
 */
public class Rule {

	/** The checks on one value position, from its type up to the next type. */
	private static class Position {
		String type;
		List<String> regex = new ArrayList<>();
		List<String> equal = new ArrayList<>();
		long[] range = null;
		String defaultValue = null;
		boolean requireExist = false;
	}

	final String name;
	private String scope = null;
	private int minElements = -1;
	private int maxElements = -1;
	private final List<Position> positions = new ArrayList<>();

	public Rule(final String name, final String... options) {
		this.name = name;
		for (String option : options) {
			String key = option.contains("=") ? option.substring(0, option.indexOf('=')) : option;
			String value = option.substring(key.length()).replaceFirst("^=", "");
			Position last = positions.isEmpty() ? null : positions.get(positions.size() - 1);
			switch (key) {
				case "scope" : scope = value; break;
				case "elements" :
					String[] bounds = value.split("\\.\\.");
					minElements = Integer.parseInt(bounds[0]);
					maxElements = Integer.parseInt(bounds[bounds.length - 1]);
					break;
				case "regex" : last.regex.add(value); break;
				case "equal" : last.equal.add(value); break;
				case "range" :
					String[] range = value.split("\\.\\.");
					last.range = new long[] { Long.parseLong(range[0]), Long.parseLong(range[1]) };
					break;
				case "default" : last.defaultValue = value; break;
				case "require" : last.requireExist = value.equals("exist"); break;
				default :
					Position position = new Position();
					position.type = key;
					positions.add(position);
			}
		}
		if (minElements < 0) {
			minElements = maxElements = positions.size();
		}
	}

	/** The default for value position i, or null. */
	String defaultValue(final int i) {
		return (i < positions.size()) ? positions.get(i).defaultValue : null;
	}

	/** Returns what is wrong with a line of this rule inside the named block, or null. */
	String check(final String block, final String[] values) {
		if (scope != null && !scope.equals(block)) {
			return name + " is allowed only inside <" + scope + ">";
		}
		if (values.length < minElements || values.length > maxElements) {
			return name + " takes " + minElements + (maxElements == minElements ? "" : ".." + maxElements) + " value(s), not " + values.length;
		}
		for (int i = 0; i < values.length; i++) {
			Position position = positions.get(Math.min(i, positions.size() - 1));
			String value = values[i];
			boolean valid;
			switch (position.type) {
				case "path" :
					try {
						Paths.get(value);
						valid = true;
					} catch (InvalidPathException e) {
						valid = false;
					}
					break;
				case "filename" : valid = !value.contains("/") && !value.contains("\\"); break;
				case "number" : valid = value.matches("\\d+"); break;
				case "email" : valid = value.matches("[^@\\s]+@[^@\\s]+"); break;
				case "hostname" : valid = value.matches("[a-zA-Z0-9]([a-zA-Z0-9.\\-]*[a-zA-Z0-9])?"); break;
				default : valid = true;
			}
			if (!valid) {
				return "not a valid " + position.type + ": " + value;
			}
			for (String regex : position.regex) {
				if (!value.matches(regex)) {
					return "\"" + value + "\" does not match " + regex;
				}
			}
			if (!position.equal.isEmpty() && !position.equal.contains(value)) {
				return "\"" + value + "\" is not one of " + position.equal;
			}
			if (position.range != null && (value.length() > 18 || Long.parseLong(value) < position.range[0] || Long.parseLong(value) > position.range[1])) {
				return value + " is outside " + position.range[0] + ".." + position.range[1];
			}
			if (position.requireExist && !Files.exists(Paths.get(value))) {
				return "does not exist: " + value;
			}
		}
		return null;
	}
}
