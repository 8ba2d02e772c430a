package cern.fesa.dms.pool;

/**
 * Thread spawned by JDCConnectionPool that periodically asks the pool
 * to reap its connections.
 */
class ConnectionReaper extends Thread {

	private JDCConnectionPool pool;
	private final long delay = 300000; // 5 minutes

	ConnectionReaper(JDCConnectionPool pool) {
		this.pool = pool;
	}

	public void run() {
		while (true) {
			try {
				// An interrupt only cuts the current sleep short; the loop still reaps and then
				// sleeps again, so interrupting never stops this thread.
				sleep(delay);
			} catch (InterruptedException e) {
				// ignore
			}
			pool.reapConnections();
		}
	}
}
