package com.dorvavia.cm.servlet;

import java.util.Random;

/**
 * Creates a randomized value up to 10% and never less than the number
 */
class Randomizer {
    /*
     * The maximum input value, leaving room for the random increase of up to 10%.
     */
    final static int MAX_INPUT = 1932735283;
    private final Random _random = new Random();
    private final int _value;

    public Randomizer(int value) {
        _value = value;
    }

    public int getRandomizedValue() {
        int randomizedValue = 0;
        if (_value > 0) {
            if (_value < MAX_INPUT) {
                // Modify value up to 10% of input, with a random bound of at least 1
                randomizedValue = _random.nextInt(Math.max(1, _value / 10)) + _value;
            } else {
                // Failsafe
                randomizedValue = _value;
            }
        }
        return randomizedValue;
    }
}
