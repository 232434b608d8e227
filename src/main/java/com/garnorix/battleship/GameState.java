/*
 * Carries one exchange between the two players as a serializable object: a command string, a fleet
 * array and a target cell. decode turns Base64 text back into a GameState through an
 * ObjectInputStream whose resolveClass accepts only the class names in PARTS. Any other class name
 * throws InvalidClassException before that class is resolved.
 */
package com.garnorix.battleship;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import net.iharder.Base64;

public class GameState implements Serializable {
	private static final long serialVersionUID = 1L;
	private Boat[] _boats = new Boat[5];
	private int _cell;
	private String _command;
	
	public void setCommand(String command) {
		_command = command;
	}
	
	public String getCommand() {
		return _command;
	}
	
	public void setBoats(Boat[] b) {
		_boats = b;
	}
	
	public Boat[] getBoats() {
		return _boats;
	}
	
	public void setCell(int cell) {
		_cell = cell;
	}
	
	public int getCell() {
		return _cell;
	}

	// The classes that a game state is made of: the other side may send nothing else
	private static final List<String> PARTS = Arrays.asList(GameState.class.getName(), Boat.class.getName(),
			"[L" + Boat.class.getName() + ";", "java.util.ArrayList", "java.lang.Integer", "java.lang.Number");

	/** Reads a game state that the other side sent in Base64, refusing any other class. */
	public static GameState decode(String text) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text))) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Names are checked as they appear in the stream. "[L...;" is the array form of
				// Boat, and Number is listed because Integer's class description carries its
				// superclass.
				if (!PARTS.contains(desc.getName()))
					throw new InvalidClassException(desc.getName(), "not part of a game state");
				return super.resolveClass(desc);
			}
		};
		try {
			// A stream whose top object is another allowed class, such as a Boat, fails this cast
			// with ClassCastException; the stream is closed either way.
			return (GameState) in.readObject();
		} finally {
			in.close();
		}
	}
}
