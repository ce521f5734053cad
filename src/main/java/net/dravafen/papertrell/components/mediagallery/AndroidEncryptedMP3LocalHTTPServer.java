/*
 * start binds a loopback socket on a free port, makes this instance the current one under a class
 * lock, publishes the port, and runs the accept loop on a daemon thread. Each accepted connection
 * is served on its own thread. serve reads the request line and headers and resolves the path. It
 * then writes either a 404 or a 200/206 response streaming the file from the requested offset, and
 * closes the connection in every case.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.Utils;

/**
 * The local server SongService streams a track through: http://127.0.0.1:port/<absolute file path>
 * answers with that file's bytes (with Range support, which MediaPlayer uses to seek), for files in
 * the books folder (PAPYRUS_BASE_DIRECTORY) only. Book media are
 * kept as plain copies (EncryptDecryptUtils only copies), so there is nothing to decrypt. Starting a
 * server closes the one before it, since every track reads the one static port.
 */
public class AndroidEncryptedMP3LocalHTTPServer implements Runnable {

	public static int port;
	private static AndroidEncryptedMP3LocalHTTPServer current;
	private ServerSocket serverSocket;

	public void start() {
		try {
			// Port 0 lets the system pick a free port; backlog is 8 and only the loopback address
			// accepts connections.
			serverSocket = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
			synchronized (AndroidEncryptedMP3LocalHTTPServer.class) {
				if (current != null) {
					// Closing the previous socket makes its blocked accept throw. Its loop then
					// ends, because isClosed is now true.
					current.serverSocket.close();
				}
				current = this;
				port = serverSocket.getLocalPort();
			}
			Thread thread = new Thread(this, "mp3server");
			thread.setDaemon(true);
			thread.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
		}
	}

	@Override
	public void run() {
		// An accept failure while the socket is still open is logged, and the loop tries again.
		while (!serverSocket.isClosed()) {
			try {
				final Socket client = serverSocket.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(client);
					}
				}, "mp3server-client").start();
			} catch (IOException e) {
				Utils.Logd("mp3server", "mp3server stopped: " + e.getMessage());
			}
		}
	}

	private void serve(Socket client) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
			// String.valueOf turns a null first line into the text null, giving a one-element
			// request, which falls to the 404 branch below.
			String[] request = String.valueOf(in.readLine()).split(" ");
			long from = 0;
			String header;
			while ((header = in.readLine()) != null && header.length() > 0) {
				String lower = header.toLowerCase(Locale.US);
				if (lower.startsWith("range:") && lower.contains("bytes=")) {
					// Only the range start is used: bytes=1000-1999 gives from 1000, yet the reply
					// still runs to the end of the file. A suffix range such as bytes=-500 has an
					// empty start and gives 0. A non-numeric start throws and is logged.
					String start = lower.substring(lower.indexOf("bytes=") + 6).split("-")[0].trim();
					from = start.length() > 0 ? Long.parseLong(start) : 0;
				}
			}
			OutputStream out = client.getOutputStream();
			// The query string is dropped and the rest URL-decoded, so /dir/a%20b.mp3?x=1 becomes
			// /dir/a b.mp3.
			File file = request.length > 1 ? new File(Uri.decode(request[1].split("\\?")[0])) : null;
			String books = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY).getCanonicalPath() + File.separator;
			// Canonical paths resolve dot segments and symbolic links before the prefix test. A
			// start at or past the end gets 404, except that an empty file with no range gets a
			// 200 with Content-Length 0.
			if (file == null || !file.isFile() || !file.getCanonicalPath().startsWith(books) || from >= Math.max(file.length(), 1)) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
			} else {
				long length = file.length();
				// Example: a 5000-byte file with from 1000 gives 206 with Content-Range bytes
				// 1000-4999/5000 and Content-Length 4000. With from 0 it gives 200 with
				// Content-Length 5000.
				String head = (from > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (length - 1) + "/" + length + "\r\n"
						: "HTTP/1.1 200 OK\r\n") + "Content-Type: audio/mpeg\r\nAccept-Ranges: bytes\r\nContent-Length: " + (length - from)
						+ "\r\nConnection: close\r\n\r\n";
				out.write(head.getBytes("ISO-8859-1"));
				// A HEAD request gets the same headers but no body.
				if (!"HEAD".equals(request[0])) {
					RandomAccessFile raf = new RandomAccessFile(file, "r");
					try {
						raf.seek(from);
						byte[] buffer = new byte[16 * 1024];
						int read;
						while ((read = raf.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}
					} finally {
						raf.close();
					}
				}
			}
			out.flush();
		} catch (Exception e) {
			Utils.Logd("mp3server", "mp3server request failed: " + e.getMessage());
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}
}
