/*
 * Stand-in for the com.internationalnetwork.util.conf configuration library, which cannot be had
 * here: a small working replacement holding only the members TreeCopy calls.
 */
package com.internationalnetwork.util.conf;

import java.util.Map;

/** The root block of a configuration file. */
public class ContainerRoot extends ConfigurationDirective {

	ContainerRoot(final Map<String, Rule> rules) {
		super(null, rules);
	}
}
