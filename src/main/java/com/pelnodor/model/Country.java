/*
 * Pairs a country's id with an optional display name. User stores only the id, so a Country read
 * from the database has no name.
 */
package com.pelnodor.model;

public class Country {
	/**
	 * The ISO code, which is what the server and the user row store.
	 */
	private String id;
	private String name;

	public Country(String id) {
		super();
		this.id = id;
	}

	public Country(String id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return id;
	}
}
