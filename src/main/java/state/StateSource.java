package state;

/**
 * A holder of one observable state value.
 */
public interface StateSource {
}
