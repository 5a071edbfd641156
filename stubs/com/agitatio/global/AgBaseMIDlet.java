/*
 * STAND-IN for the maker's base MIDlet, which no registry serves: it keeps the running instance in
 * loader, through which the game's classes read their resources.
 */
package com.agitatio.global;

import javax.microedition.midlet.MIDlet;

public abstract class AgBaseMIDlet extends MIDlet {

	public static AgBaseMIDlet loader;

	protected AgBaseMIDlet() {
		loader = this;
	}
}
