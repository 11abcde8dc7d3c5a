package hiro.yoshioka.sql.engine;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The requests waiting for SQLServerThread, oldest first.
 */
class RequestQueue {

	private final LinkedBlockingQueue<Request> fQueue = new LinkedBlockingQueue<Request>();

	void putRequest(Request request) {
		fQueue.add(request);
	}

	/**
	 * Waits until a request arrives.
	 *
	 * @return the oldest request, never null
	 */
	Request getRequest() {
		while (true) {
			try {
				return fQueue.take();
			} catch (InterruptedException e) {
				// wait again
			}
		}
	}

	int getSize() {
		return fQueue.size();
	}
}
