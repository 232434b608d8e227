package com.garnorix.battleship;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Ship state for one boat. Cells are indexed Y * 10 + X on a 10-wide board, so X = 3, Y = 1 is
 * cell 13.
 */
public class Boat implements Serializable {

    private static final long serialVersionUID = 1L;
    //What type of boat we have (0 = submarine, 1 = aircraft carrier, 2 = destroyer, 3 = battleship, 4 = patrol boat)
    public int boatType;

    //The amount of damage this boat can take before being sunk
    public int health;

    //Coordinates (top left corner)
    public int XCoordinate, YCoordinate;

    //The board cells the ship occupies (Y * 10 + X)
    public ArrayList<Integer> position;

    //Cells the ship would occupy, as computed by testMove
    public ArrayList<Integer> newposition = new ArrayList<Integer>();

    //Holds information on which direction the ship is pointed. if isHorizontal = true, the ship is sideways.
    public boolean isHorizontal = true;

    //Creates a boat object, whats needed to display a floating object in the water
    public Boat(int bType){
        boatType = bType;

        // Each type starts in its own spot, so the five boats never overlap: the destroyer (10-12)
        // and battleship (13-16) share row 1. Any other type leaves position null and health 0.
        switch(boatType){
            case Statics.SUB:
                health = 2;
                XCoordinate = 0;
                YCoordinate = 0;
                position = new ArrayList<Integer>( Arrays.asList(0,1));
                break;
            case Statics.AIRCRAFT:
                XCoordinate = 0;
                YCoordinate = 2;
                position = new ArrayList<Integer>( Arrays.asList(20,21,22,23,24));
                health = 5;
                break;
            case Statics.DESTROYER:
                XCoordinate = 0;
                YCoordinate = 1;
                position = new ArrayList<Integer>( Arrays.asList(10,11,12));
                health = 3;
                break;
            case Statics.BATTLESHIP:
                XCoordinate = 3;
                YCoordinate = 1;
                position = new ArrayList<Integer>( Arrays.asList(13,14,15,16));
                health = 4;
                break;
            case Statics.PATROL:
                XCoordinate = 2;
                YCoordinate = 0;
                position = new ArrayList<Integer>( Arrays.asList(2,3));
                health = 2;
                break;
        }
    }

    //Compares two boats by their type
    public boolean equals(Boat other){
        if (other.boatType == boatType){
            return true;
        } else {
            return false;
        }
    }

    //Gives us a user readable string of the name of the boat in question
    public String toString(){
        // Stays null for a type outside 0-4.
        String type = null;

        switch(boatType){
            case Statics.SUB: type = "submarine"; break;
            case Statics.AIRCRAFT: type = "aircraft carrier"; break;
            case Statics.DESTROYER: type = "destroyer"; break;
            case Statics.BATTLESHIP: type = "battleship"; break;
            case Statics.PATROL: type = "patrol boat"; break;
        }

        return type;
    }

    //Test if we've collided with location.
    public boolean isHit(int X, int Y){
        // X is reused to hold the cell index, for example X = 4, Y = 2 gives 24.
        X = Y * 10 + X;
        return position.contains(X);
    }

    //Overload of the isHit function, taking a cell index.
    public boolean isHit(int cell){
        return position.contains(cell);
    }

    //Rotates the boat 90 degrees around its top left cell.
    public void rotate(){
        // The length must be read before clear() empties the list.
        int size = position.size();
        position.clear();

        isHorizontal = !isHorizontal;

        // The cells are rebuilt from the stored corner, which stays fixed.
        if (isHorizontal){
            for(int i = 0; i < size; i++){
                position.add((XCoordinate + i) + (YCoordinate)*10);
            }
        } else {
            for(int i = 0; i < size; i++){
                position.add((XCoordinate) + (YCoordinate + i)*10);
            }
        }
    }

    //Computes into newposition the cells the boat would occupy at X, Y (rotated if flip is set), without moving it.
    public void testMove(boolean flip, int X, int Y){
        // newposition is shared and overwritten by every call; nothing is bounds checked here.
        newposition.clear();

        if (flip){
            // The orientation is flipped only to pick the layout and is restored below, so the
            // boat itself never turns.
            isHorizontal = !isHorizontal;
            if (isHorizontal){
                for(int i = 0; i < position.size(); i++){
                    newposition.add((X + i) + Y*10);
                }
            } else {
                for(int i = 0; i < position.size(); i++){
                    newposition.add(X + (Y + i)*10);
                }
            }
            isHorizontal = !isHorizontal;
        } else {

            //Check to see if the ship is horizontal
            if (isHorizontal){
                for(int i = 0; i < position.size(); i++){
                    newposition.add((X + i) + Y*10);
                }
            } else {
                for(int i = 0; i < position.size(); i++){
                    newposition.add(X + (Y + i)*10);
                }
            }
        }


    }

    //Moves the boat to X, Y, ignoring any coordinate that would put it off the game board.
    public void placeShip(int X, int Y){

        if (isHorizontal){

            // Each axis is checked on its own. A 4-long horizontal boat asked to go to X = 7 (7 +
            // 4 = 11 > 10) keeps its old X, but Y still moves.
            if (position.size() + X <= 10 && X >= 0) {
                XCoordinate = X;
            }

            if (Y >= 0 && Y < 10){
                YCoordinate = Y;
            }

            // The length must be read before clear() empties the list.
            int size = position.size();
            position.clear();

            for(int i = 0; i < size; i++){
                position.add((XCoordinate + i) + YCoordinate*10);
            }

        } else {

            if (position.size() + Y <= 10 && Y >= 0){
                YCoordinate = Y;
            }

            if(X >= 0 && X < 10){
                XCoordinate = X;
            }

            //Rebuild the occupied cells
            int size = position.size();
            position.clear();

            for(int i = 0; i < size; i++){
                position.add((XCoordinate) + (YCoordinate + i)*10);
            }
        }
    }
}
