/*
 * Declares one method, which returns this factory's components as an array.
 */
package app.scoring;

/**
 * Creates the components this factory provides.
 */
public interface ComponentFactory {

    Component[] createComponents();
}
