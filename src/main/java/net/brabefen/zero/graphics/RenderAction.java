/*
 * Holds a reflective method, its target and its arguments so that a render call can be stored and
 * run later. invoke calls the method once or, when doubleRender is set, calls it and runs
 * Display.update twice, drawing it into two frames in a row. Reflection errors are printed and not
 * thrown again.
 */
package net.brabefen.zero.graphics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.lwjgl.opengl.Display;

/**
 * Represents a OpenGL render action.
 */
public class RenderAction<T> {

	private Method toInvoke;
	private Object[] arguments;
	private Object subject;
	private boolean doubleRender;

	public RenderAction(Method method, T subject, boolean doubleLayer, Object... objects) {
		arguments = objects;
		toInvoke = method;
		this.subject = subject;
		doubleRender = doubleLayer;
	}

	/**
	 * Runs the render action.
	 */
	public void invoke() {
		try {
			toInvoke.invoke(subject, arguments);
			if (doubleRender) {
				Display.update();
				toInvoke.invoke(subject, arguments);
				Display.update();
			}
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return toInvoke.getName();
	}

	@Override
	public String toString() {
		return getName();
	}

}
