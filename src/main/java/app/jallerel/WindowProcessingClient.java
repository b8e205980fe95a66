package app.jallerel;

/**
 * The type of the controller's windowProcessingClient field, which nothing sets.
 */
public class WindowProcessingClient {
}
