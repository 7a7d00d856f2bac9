package dalnovel.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Worker threads for the received frames. When all threads are busy and the queue is full, a
 * frame is dropped (the sender retries).
 */
public class ThreadPool {
	private static Logger logger = Logger.getLogger(ThreadPool.class);
	private static ThreadPool instance = new ThreadPool();
	private ThreadPoolExecutor executor;

	public static ThreadPool SharedInstance() {
		return instance;
	}

	public synchronized boolean Init(int coreNum, int maxNum, int queueSize) {
		if (coreNum <= 0 || maxNum < coreNum || queueSize <= 0)
			return false;
		if (executor == null)
			executor = new ThreadPoolExecutor(coreNum, maxNum, 60, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(queueSize));
		return true;
	}

	public boolean execute(Runnable task) {
		if (executor == null) {
			logger.error("ThreadPool not initialised");
			return false;
		}
		try {
			executor.execute(task);
			return true;
		} catch (RejectedExecutionException e) {
			logger.error("ThreadPool full, task dropped");
			return false;
		}
	}
}
