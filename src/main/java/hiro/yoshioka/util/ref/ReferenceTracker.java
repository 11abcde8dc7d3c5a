package hiro.yoshioka.util.ref;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Traces objects through weak references, so that it can be logged when they are collected. No
 * strong reference to a traced object is kept.
 */
public class ReferenceTracker {

	private static final Log fLogger = LogFactory.getLog(ReferenceTracker.class);

	private static final ReferenceQueue<Object> fQueue = new ReferenceQueue<Object>();

	private static final Map<Reference<?>, String> fTraced = new HashMap<Reference<?>, String>();

	/**
	 * Starts tracing the object, and logs the traced objects collected since the last call.
	 */
	public static synchronized void weakTrace(Object target) {
		Reference<?> collected;
		while ((collected = fQueue.poll()) != null) {
			fLogger.info("collected [" + fTraced.remove(collected) + "]");
		}
		fTraced.put(new WeakReference<Object>(target, fQueue), String.valueOf(target));
	}
}
