package com.garnorix.battleship;

import java.io.Serializable;

/**
 * Serializable payload of a command, boats and a cell. The setters keep the given references
 * without copying.
 */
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
}
