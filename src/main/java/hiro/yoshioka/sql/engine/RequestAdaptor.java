/*
 * Implements each IRequestListener callback with an empty body. A subclass then overrides only the
 * callbacks it needs, and every other callback does nothing.
 */
package hiro.yoshioka.sql.engine;

import hiro.yoshioka.sql.IRequestListener;
import hiro.yoshioka.sql.params.ConnectionProperties;

/**
 * A request listener that does nothing, to override what is wanted.
 */
public class RequestAdaptor implements IRequestListener {

	@Override
	public void called_pre(Request request, SQLOperationType operation) {
	}

	@Override
	public void begtinTask(String taskName, int row) {
	}

	@Override
	public void called_done(Request request, SQLOperationType operation,
			ConnectionProperties properties, Object result) {
	}

	@Override
	public void subTask(String taskName) {
	}

	@Override
	public void worked(int work) {
	}
}
