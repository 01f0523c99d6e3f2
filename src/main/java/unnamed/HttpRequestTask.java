/*
 * Runs one HTTP GET on its own thread and passes the outcome to the handler that
 * PasswordRecovery.getOwner returns for the stored owner. fetch stores the URL and starts a
 * thread, and run does the request. A 200 or unknown status reads the whole body and trims it. It
 * then removes a result or error wrapper and calls onResultReply or onErrorReply. Other statuses
 * and I/O or security errors go to onRequestFailed. When that handler is null, every outcome is
 * dropped. All callbacks run on the worker thread.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpRequestTask implements Runnable {
	public String url;
	private final PasswordRecovery owner;

	/**
	 * The second argument is ignored.
	 */
	public HttpRequestTask(PasswordRecovery owner, ContactGroup unused) {
		this(owner);
	}

	private HttpRequestTask(PasswordRecovery owner) {
		this.owner = owner;
	}

	public void run() {
		try {
			HttpConnection requestHandle = (HttpConnection) Connector
					.open(this.url);
			InputStream responseStream = requestHandle.openInputStream();
			try {
				switch (requestHandle.getResponseCode()) {
				case HttpConnection.HTTP_OK:
				// getResponseCode returns -1 when no HTTP status can be read, and such a reply is
				// treated like 200.
				case -1:
					// successful
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					// read the content of the stream
					byte[] buffer = new byte[255];
					int bytesRead = 0;
					while ((bytesRead = responseStream.read(buffer)) != -1) {
						// The whole body is decoded and trimmed once, so whitespace and characters
						// at chunk edges are kept.
						body.write(buffer, 0, bytesRead);
					}
					String content = new String(body.toByteArray()).trim();
					// strip the result or error wrapper
					if (PasswordRecovery.getOwner(this.owner) != null) {
						if (content.startsWith("<result>")) {
							// Cuts the 8-character opening tag and 9-character closing tag, so
							// "<result>ok</result>" yields "ok". A body with neither wrapper
							// reports nothing.
							content = content.substring(8, content.length() - 9);
							PasswordRecovery.getOwner(this.owner).onResultReply(content);
						} else if (content.startsWith("<error>")) {
							// Same cut for the 7- and 8-character error tags: "<error>bad</error>"
							// yields "bad".
							content = content.substring(7, content.length() - 8);
							PasswordRecovery.getOwner(this.owner).onErrorReply(content);
						}
					}
					break;
				default:
					// if statusCode is anything but HTTP_OK
					if (PasswordRecovery.getOwner(this.owner) != null) {
						PasswordRecovery.getOwner(this.owner).onRequestFailed(
								requestHandle.getResponseMessage());
					}
					break;
				}
			} finally {
				if (responseStream != null) {
					responseStream.close();
				}
				// The finally block closes the stream and the connection even when a handler
				// callback throws.
				requestHandle.close();
			}
		} catch (SecurityException e) {
			if (PasswordRecovery.getOwner(this.owner) != null) {
				// A security refusal is reported with a null message.
				PasswordRecovery.getOwner(this.owner).onRequestFailed(null);
			}
		} catch (IOException e) {
			if (PasswordRecovery.getOwner(this.owner) != null) {
				PasswordRecovery.getOwner(this.owner).onRequestFailed(e.getMessage());
			}
		} catch (OutOfMemoryError oome) {
			ChatController.gcAndNotify();
		}
	}

	public void fetch(String url) {
		this.url = url;
		// Each call starts a new thread that reads the url field set just before.
		new Thread(this).start();
	}
}
