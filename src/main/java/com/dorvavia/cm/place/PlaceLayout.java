/*
 * Holds an immutable layout path with a width and height, set once in the constructor and read
 * through getters; toString renders them as, for example, PlaceLayout(/a/b, 300x200).
 */
package com.dorvavia.cm.place;

/**
 * The size of a place layout, given by its path within a domain.
 */
public class PlaceLayout
{
    private final String layoutPath;
    private final int width;
    private final int height;

    public PlaceLayout(String layoutPath, int width, int height)
    {
        this.layoutPath = layoutPath;
        this.width = width;
        this.height = height;
    }

    public String getLayoutPath()
    {
        return layoutPath;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public String toString()
    {
        return "PlaceLayout(" + layoutPath + ", " + width + "x" + height + ")";
    }
}
