/*
 * Stand-in for the com.internationalnetwork.util.conf configuration library, which cannot be had
 * here: a small working replacement holding only the members TreeCopy calls.
 */
package com.internationalnetwork.util.conf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a configuration file against a set of rules. One directive a line, its name then its
 * values split on white space ("quoted values" may hold spaces); "#" starts a comment line;
 * "<Name values>" opens a block and "</Name>" closes it.
 */
public class ConfigurationResource {

	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
	private final Map<String, Rule> rules = new HashMap<>();

	public ConfigurationResource(final Rule... rules) {
		for (Rule rule : rules) {
			this.rules.put(rule.name, rule);
		}
	}

	public ContainerRoot processStream(final String filename) throws IOException, ParseException {
		ContainerRoot root = new ContainerRoot(rules);
		Deque<ConfigurationDirective> open = new ArrayDeque<>();
		open.push(root);
		List<String> lines = Files.readAllLines(Paths.get(filename));
		for (int number = 1; number <= lines.size(); number++) {
			String line = lines.get(number - 1).trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			ConfigurationDirective block = open.peek();
			if (line.startsWith("</") && line.endsWith(">")) {
				String name = line.substring(2, line.length() - 1).trim();
				if (block == root || !block.name.equals(name)) {
					throw new ParseException("Line " + number + ": </" + name + "> closes no open <" + name + "> block", number);
				}
				open.pop();
				continue;
			}
			boolean header = line.startsWith("<") && line.endsWith(">");
			List<String> tokens = new ArrayList<>();
			Matcher matcher = TOKEN.matcher(header ? line.substring(1, line.length() - 1) : line);
			while (matcher.find()) {
				tokens.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
			}
			String name = header ? "<" + tokens.get(0) + ">" : tokens.get(0);
			String[] values = tokens.subList(1, tokens.size()).toArray(new String[0]);
			Rule rule = rules.get(name);
			String fault = (rule == null) ? "unknown directive " + name : rule.check(block.name, values);
			if (fault != null) {
				throw new ParseException("Line " + number + ": " + fault, number);
			}
			block.add(name, values);
			if (header) {
				ConfigurationDirective child = new ConfigurationDirective(tokens.get(0), rules);
				child.add(name, values);
				block.branches.add(child);
				open.push(child);
			}
		}
		if (open.size() > 1) {
			throw new ParseException("Line " + lines.size() + ": <" + open.peek().name + "> is not closed", lines.size());
		}
		return root;
	}
}
