package com.dorvavia.render;

/**
 * Encapsulates information and functionality for handling render levels.
 */
public interface RenderLevel
{
    /*
     * Increase level with one.
     */
    public void increaseLevel();

    /*
     * Decrease level with one.
     */
    public void decreaseLevel();

    /*
     * Has render reached current level limit?
     */
    public boolean isLevelLimitReached();

    /*
     * Get level limit.
     */
    public int getLevelLimit();

    /*
     * Get current level.
     */
    public int getCurrentLevel();
}
