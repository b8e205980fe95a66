package app.scoring;

/**
 * Something a ComponentFactory hands out.
 */
public interface Component {
}
