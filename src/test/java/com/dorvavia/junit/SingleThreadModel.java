package com.dorvavia.junit;

/**
 * Marks a test that must not run concurrently with other tests (it changes shared state such as files or
 * system properties).
 */
public interface SingleThreadModel
{
}
