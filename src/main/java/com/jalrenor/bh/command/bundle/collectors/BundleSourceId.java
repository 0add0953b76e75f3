package com.jalrenor.bh.command.bundle.collectors;

import lombok.Getter;

/**
 * Generates sequential ids for bundle sources.
 */
@Getter
public class BundleSourceId {

	private int id = 0;

	/**
	 * Ids start at 1 because the counter is incremented before it is returned.
	 */
	public int nextId() {
		return ++id;
	}

}
