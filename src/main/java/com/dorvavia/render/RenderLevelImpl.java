/*
 * Tracks render nesting depth as a counter starting at zero, checked against a limit fixed at
 * construction.
 */
package com.dorvavia.render;

/**
 * Implementation of RenderLevel.
 */
public class RenderLevelImpl implements RenderLevel
{
    private int currentLevel = 0;
    private int levelLimit;

    public int getLevelLimit() {
        return levelLimit;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public RenderLevelImpl(int levelLimit)
    {
        this.levelLimit = levelLimit;
    }

    public void increaseLevel()
    {
        int currentLevel = getCurrentLevel();
        setCurrentLevel(currentLevel + 1);
    }

    public boolean isLevelLimitReached()
    {
        int currentLevel = getCurrentLevel();
        int levelLimit = getLevelLimit();

        // Strictly greater: with limit 3, depth 3 passes and depth 4 reports the limit as reached.
        if (currentLevel > levelLimit)
        {
            return true;
        }

        return false;
    }

    void setCurrentLevel(int currentLevel)
    {
        this.currentLevel = currentLevel;
    }

    /**
     * No lower bound is kept, so unmatched decreases make the level negative.
     */
    public void decreaseLevel()
    {
        int currentLevel = getCurrentLevel();
        setCurrentLevel(currentLevel - 1);
    }
}
