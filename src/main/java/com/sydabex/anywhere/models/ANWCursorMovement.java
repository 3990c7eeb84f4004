package com.sydabex.anywhere.models;

/**
 * Class to manage cursor movements
 *
 */
public class ANWCursorMovement {

	/**
	 * Immutable: the type and position are fixed at construction.
	 */
	private String cursorType;
	private int x;
	private int y;
	
	public ANWCursorMovement(String cursorType, int x, int y) {
		this.cursorType = cursorType;
		this.x = x;
		this.y = y;
	}
	
    /**
     * @return the cursorType
     */
    public String getCursorType() {
        return cursorType;
    }

    /**
     * @return the x
     */
    public int getX() {
        return x;
    }

    /**
     * @return the y
     */
    public int getY() {
        return y;
    } 
}
