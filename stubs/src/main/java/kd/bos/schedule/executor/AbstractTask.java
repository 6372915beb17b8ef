// Stand-in for the host platform, written from the callers.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A scheduled task; the scheduler calls execute. */
public abstract class AbstractTask {

	public abstract void execute(RequestContext requestContext, Map<String, Object> param) throws KDException;
}
