/*
 * Remaps incoming key codes through one translation table before handing them to overridable
 * upper-case hooks, so subclasses see one key code scheme. It also reports a fixed screen size.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
	
	// Maps Motorola key codes to the Nokia-style soft and navigation key codes.
	private int translateMotoKeyToNokiaFull(int keyCode) {
		// A code and its negation map alike, e.g. 21 or -21 gives -6; unlisted codes pass through
		// unchanged.
		switch(keyCode) {
		case -22:
		case 22:
			return -7;
		case -21:
		case 21:
			return -6;
		case -20:
		case 20:
			return -5;
		case -6:
		case 6:
			return -2;
		case -5:
		case 5:
			return -4;
		case -2:
		case 2:
			return -3;
		case -1:
		case 1:
			return -1;
		default:
			break;
		}

		return keyCode;
	}

	public void KEYPRESSED(int keyCode) {
	}

	/**
	 * Subclasses should override KEYPRESSED rather than this, to receive translated codes.
	 */
	public void keyPressed(int keyCode) {
		KEYPRESSED(translateMotoKeyToNokiaFull(keyCode));
	}

	public void KEYRELEASED(int keyCode) {
	}

	public void keyReleased(int keyCode) {
		KEYRELEASED(translateMotoKeyToNokiaFull(keyCode));
	}

	public void KEYREPEATED(int keyCode) {
	}

	public void keyRepeated(int keyCode) {
		KEYREPEATED(translateMotoKeyToNokiaFull(keyCode));
	}

	/**
	 * Yields Canvas FIRE, RIGHT, LEFT, DOWN or UP for translated codes or digit keys 5, 6, 4, 8,
	 * 2; anything else gives 0.
	 */
	public int getGameAction(int keyCode) {
		switch(keyCode) {
		case -5:
		case 53:
			return 8;
		case -4:
		case 54:
			return 5;
		case -3:
		case 52:
			return 2;
		case -2:
		case 56:
			return 6;
		case -1:
		case 50:
			return 1;
		default:
			return 0;
		}
	}

	/**
	 * Fixed size, whatever the device screen reports.
	 */
	public int getWidth() {
		return 176;
	}

	public int getHeight() {
		return 204;
	}

	protected FullCn() {
	}
}
