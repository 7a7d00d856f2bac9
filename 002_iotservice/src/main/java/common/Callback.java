package common;

/**
 * Completion of an asynchronous job: state is true when it succeeded.
 */
public interface Callback {
	void cb(boolean state);
}
