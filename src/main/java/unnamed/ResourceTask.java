/*
 * A unit of work whose execute call may fail with ResourceException.
 */
package unnamed;

interface ResourceTask {

	void execute() throws ResourceException;

}
