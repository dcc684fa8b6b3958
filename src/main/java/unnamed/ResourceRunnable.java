/*
 * A Runnable that declares no members of its own.
 */
package unnamed;

public interface ResourceRunnable extends Runnable{
}
