package androidx.lifecycle;

/**
 * The type of the controller's windowProcessingClient field, which nothing sets.
 */
public class x_2 {
}
