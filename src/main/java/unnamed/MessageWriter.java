/*
 * Background thread that takes stanzas from a first-in, first-out queue one at a time and passes
 * each to the controller set by setHandler, along with its serialized byte length. The constructor
 * starts it; enqueue adds a stanza and wakes the loop. onError and onConnectFailed stop the loop
 * and pass the exception on to the handler.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class MessageWriter extends Thread {
	private Vector queue;
	private volatile boolean running;
	private ChatController handler;

	public MessageWriter() {
		handler = null;
		queue = new Vector();
		start();
	}

	public void setHandler(ChatController handler) {
		this.handler = handler;
	}

	public void enqueue(XmlElement stanza) {
		synchronized (queue) {
			queue.addElement(stanza);
			queue.notify();
		}
	}

	public void run() {
		try {
			running = true;
			while (running) {
				XmlElement item = null;
				synchronized (queue) {
					if (queue.size() > 0) {
						item = (XmlElement) queue.elementAt(0);
						queue.removeElementAt(0);
					} else {
						try {
							queue.wait();
						} catch (InterruptedException e) {
						}
					}
				}
				// A stanza taken while no handler is set is dropped.
				if (item != null && handler != null) {
					handler.handleStanza(item);
					handler.countReceived(item.toBytes().length);
				}
			}
		} catch (OutOfMemoryError e) {
			ChatController.gcAndNotify();
		}
	}

	public void onError(Exception e) {
		running = false;
		synchronized (queue) {
			queue.notify();
		}
		if (handler != null) {
			handler.notifyResult(e);
		}
	}

	public void onConnectFailed(Exception e) {
		running = false;
		synchronized (queue) {
			queue.notify();
		}
		if (handler != null) {
			handler.onFinished(e);
		}
	}

	public void deliverStreamHeader(Hashtable attrs) {
		if (handler != null) {
			handler.applyFrom(attrs);
		}
	}
}
