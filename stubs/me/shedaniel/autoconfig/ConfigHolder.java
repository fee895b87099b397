// Stand-in for Cloth Config's holder of one registered config.
package me.shedaniel.autoconfig;

public interface ConfigHolder<T> {
    T getConfig();
}
