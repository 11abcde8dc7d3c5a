package hiro.yoshioka.sql.engine;

import static org.junit.Assert.assertTrue;

import hiro.yoshioka.sql.DataBaseFactory;
import hiro.yoshioka.sql.params.ConnectionProperties;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Puts a request to SQLServerThread as the programs do, and waits for its end.
 */
public class Requests {

	/**
	 * @return what the request handed to its listeners when done
	 */
	public static Object run(Request request) throws Exception {
		final Object[] result = new Object[1];
		final CountDownLatch done = new CountDownLatch(1);
		request.addListener(new RequestAdaptor() {
			@Override
			public void called_done(Request r, SQLOperationType operation,
					ConnectionProperties p, Object value) {
				result[0] = value;
				done.countDown();
			}
		});
		SQLServerThread.putRequest(request);
		assertTrue("request done", done.await(30, TimeUnit.SECONDS));
		return result[0];
	}

	/**
	 * Connects to an in-process HSQLDB database, as the connection a new setup starts with.
	 */
	public static ConnectionProperties connectHsql(String url) throws Exception {
		ConnectionProperties p = DataBaseFactory.createHSQLInistialItem();
		p.setURLString(url);
		p.setCaptureWithColumnInfo(true);
		p.setCaptureWithViewInfo(true);
		run(new Request(SQLOperationType.CONNECT, p));
		return p;
	}
}
