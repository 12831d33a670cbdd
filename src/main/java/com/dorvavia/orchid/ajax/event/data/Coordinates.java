package com.dorvavia.orchid.ajax.event.data;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;

/**
 * A position on the page in pixels, as a bean so the Ajax bridge can pass it both ways.
 */
@PublicApi
public class Coordinates implements Serializable {
	private static final long serialVersionUID = 1L;

	private int x;
	private int y;

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
}
