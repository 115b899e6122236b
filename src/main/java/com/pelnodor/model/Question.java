/*
 * An immutable pair of a question id and its text, set once by the constructor.
 */
package com.pelnodor.model;

/**
 * A security question as the server lists it: its id and its text.
 */
public class Question {
	private int id;
	private String message;

	public Question(int id, String message) {
		super();
		this.id = id;
		this.message = message;
	}

	public int getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}
}
