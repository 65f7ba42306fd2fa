/*
 * Listens on one TCP port for a single client and answers line-based requests. Keyword lines set
 * the kind of reply that is pending, or store parameters such as the count, a command string and
 * layout coordinates. A blank line then sends the pending reply through the shared writer. The
 * constructor calls start(), which first stops any earlier listener. Once a client connects, the
 * server socket is closed, so later clients are refused until a restart request starts a new
 * listener.
 */
package com.torvitix;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class CommandServer {

	ServerSocket server;
	private ListenerThread listener = null;
	Socket client;
	static BufferedReader reader;
	int port = 5540;
	String command;
	String target;
	/**
	 * Set by its own request line and echoed in every reply; stays 0 until a client sends it.
	 */
	int count = 0;
	/**
	 * Static, so it is shared with every instance; it is assigned only once a client has
	 * connected, and the send methods use it.
	 */
	static BufferedWriter out;
	/**
	 * Parsed from the command parameter by parseCoords and applied through LayoutControl when a
	 * status reply is sent.
	 */
	int col = 0, row = 0;
	static int sessionId = 1364972119;
	static String state;

	public CommandServer() {

		try {

			start();

		} catch (Exception e) {
			Log.e(R.insert("", 192), Strings.valueOf(244, "") + e);

		}

	}

	private final void sendStatus() {
		try {
			out.write(Strings.valueOf(53, ""));
			out.write(R.insert("", 146) + sessionId + R.insert("", 304)
					+ Strings.valueOf(975, ""));
			out.write(R.insert("", 110) + count + Strings.valueOf(385, ""));
			out.write(Strings.valueOf(6, ""));
			out.flush();
			Log.i(R.insert("", 6), R.insert("", 6));
			// Runs after the reply has been flushed, using the last coordinates parsed; any
			// exception it throws is caught by the same handler as write errors.
			LayoutControl.setLayout(col, row);

		} catch (Exception e) {
			Log.e(R.insert("", 1155), R.insert("", 212) + e);
		}

	}

	private final void sendAck() {

		try {

			out.write(R.insert("", 6));
			out.write(Strings.valueOf(31, ""));
			out.write(R.insert("", 12) + count + R.insert("", -64));
			out.write(R.insert("", 32));
			out.write(R.insert("", 268));
			out.flush();
			Log.i(Strings.valueOf(134, ""), R.insert("", 52));

		} catch (Exception e) {
			Log.e(R.insert("", 385), Strings.valueOf(94, "") + e);

		}

	}

	private final void sendReport() {
		try {

			// The body is built before any header is written, so that its length can go into a
			// header ahead of it.
			String body = Strings.valueOf(3, "") + sessionId + " " + sessionId
					+ R.insert("", -91) + "\n" + R.insert("", 35) + "\n"
					+ R.insert("", 3) + "\n" + R.insert("", 240) + "\n"
					+ R.insert("", -70) + "\n" + Strings.valueOf(6, "")
					+ "\n" + R.insert("", 3) + "\n" + R.insert("", 8) + "\n"
					+ R.insert("", 78) + Strings.valueOf(212, "") + "\n"
					+ Strings.valueOf(-94, "") + "\n" + Strings.valueOf(208, "") + "\n"
					+ R.insert("", 4) + "\n";

			out.write(R.insert("", 102));
			out.write(Strings.valueOf(268, ""));
			out.write(Strings.valueOf(255, "") + count + Strings.valueOf(45, ""));
			out.write(Strings.valueOf(315, "") + body.length() + Strings.valueOf(5, ""));
			out.write(Strings.valueOf(551, "") + new SimpleDateFormat(Strings.valueOf(120, ""))
					.format(new Date()) + Strings.valueOf(-23, ""));
			out.write(Strings.valueOf(465, "") + new SimpleDateFormat(Strings.valueOf(248, ""))
					.format(new Date()) + Strings.valueOf(371, ""));
			out.write(R.insert("", 3));
			out.write(R.insert("", 427));
			out.write(body);
			out.flush();
			Log.i(R.insert("", 23), Strings.valueOf(62, ""));

		} catch (Exception e) {
			Log.e(R.insert("", 5), R.insert("", 3) + e);
		}

	}

	private final void sendInfo() {
		try {
			state = Strings.valueOf(1701, "");
			System.out.println(R.insert("", 371) + command);
			out.write(Strings.valueOf(6, ""));
			out.write(R.insert("", 18)
					+ new SimpleDateFormat(R.insert("", 282)).format(new Date())
					+ R.insert("", 25));
			out.write(R.insert("", 1029) + command + Strings.valueOf(19, "")
					+ state + Strings.valueOf(169, "") + Strings.valueOf(3, ""));
			out.write(R.insert("", 114) + sessionId + R.insert("", 80));
			out.write(Strings.valueOf(-42, "")
					+ new SimpleDateFormat(R.insert("", 280))
							.format(new Date()) + Strings.valueOf(190, ""));
			out.write(R.insert("", 155) + count + R.insert("", 3));
			out.write(Strings.valueOf(260, ""));
			out.flush();
			Log.i(R.insert("", -109), Strings.valueOf(24, ""));
		} catch (Exception e) {
			Log.e(R.insert("", 1537), Strings.valueOf(186, "") + e);

		}

	}

	/**
	 * Only the first element that contains the marker is used. A piece that is not a number makes
	 * Integer.parseInt throw NumberFormatException, which is not caught here and reaches the
	 * listener's handler, ending that listener.
	 */
	private final void parseCoords(String command) {
		String[] sentence = command.split("");
		String substring[];

		for (int x = 0; x < sentence.length; x++) {
			if (sentence[x].contains(R.insert("", 264))) {

				substring = ((sentence[x].split(""))[1].split(""));
				col = Integer.parseInt(substring[0]);
				row = Integer.parseInt(substring[1]);

				break;
			}

		}
		Log.i(R.insert("", 208), R.insert("", 3) + col
				+ Strings.valueOf(46, "") + row);

	}
	private final void sendFeature() {
		try {

			out.write(Strings.valueOf(46, ""));
			out.write(R.insert("", 3245) + sessionId
					+ Strings.valueOf(91, "") + Strings.valueOf(6, ""));
			out.write(R.insert("", -107));
			out.write(R.insert("", 300) + count + Strings.valueOf(4, ""));
			out.write(Strings.valueOf(134, ""));
			out.write(R.insert("", 2695));
			out.flush();
			Log.i(R.insert("", 6), R.insert("", 5));
		} catch (Exception e) {

			Log.e(R.insert("", 60), Strings.valueOf(1595, "") + e);

		}

	}

	public int getCol() {

		return col;
	}

	class ListenerThread extends Thread {
		public ListenerThread() {
			super(R.insert("", 44) + port);
		}

		public void run() {
			try {
				// The socket is stored in the field so that stop() can close it; closing it
				// unblocks accept() with an exception, which is logged and ends the thread.
				ServerSocket ss = server = new ServerSocket(port);
				client = ss.accept();

				// Closing right after accept frees the port for a later restart, but no second
				// client is accepted on this listener.
				ss.close();
				reader = new BufferedReader(new InputStreamReader(client
						.getInputStream()));
				out = new BufferedWriter(new OutputStreamWriter(client
						.getOutputStream()));
				String str = null;
				int seq = -1;
				// readLine returns null once the client closes its side. The loop then ends and
				// the thread exits without accepting another client.
				while ((str = reader.readLine()) != null) {
					Log.i(Strings.valueOf(15, ""), R.insert("", 298)
							+ str);
					// A blank line ends a request; answer the last recognised one
					if (str.length() == 0) {
						Log.i(Strings.valueOf(62, ""), R.insert("",
								-33));
						// seq holds the last recognised request kind and is not cleared after a
						// reply, so a later blank line repeats the same reply.
						if (seq == 7)
							sendAck();
						if (seq == 8)
							sendReport();
						if (seq == 3)
							sendInfo();

						if (seq == 4)
							sendStatus();
						if (seq == 10)
							sendFeature();
						if (seq == 6) {
							LayoutControl.reset();
							// This starts a new listener on the same port. interrupt() does not
							// end this loop, so this thread keeps serving its client until that
							// client disconnects.
							CommandServer.this.start();

						}

						continue;
					}

					StringTokenizer st = new StringTokenizer(str);
					// Blank lines never get here, but a line of only whitespace makes nextToken
					// throw NoSuchElementException, which ends the listener.
					String command = st.nextToken();
					if (new String(command).compareTo(R.insert("", 5)) == 0)
						seq = 7;

					else if (new String(command).compareTo(Strings.valueOf(136, "")) == 0) {
						seq = 8;
						target = (st.nextToken());
					}

					else if (new String(command).compareTo(R.insert("", -21)) == 0) {
						seq = 4;
					} else if (new String(command).compareTo(R.insert("", 198)) == 0) {
						seq = 5;

					} else if (new String(command).compareTo(R.insert("", 25)) == 0) {
						seq = 6;
					} else if (new String(command).compareTo(R.insert("", 3)) == 0) {
						seq = 3;

					} else if (new String(command).compareTo(R.insert("", 238)) == 0) {
						// A missing or non-numeric value throws, which ends the listener through
						// the outer catch.
						count = Integer.parseInt((st.nextToken()));
					} else if (new String(command).compareTo(Strings.valueOf(294, "")) == 0) {
						CommandServer.this.command = st.nextToken();
						parseCoords(CommandServer.this.command);
					} else if (new String(command).compareTo(R.insert("", 1829)) == 0) {
						seq = 10;
					}

				}
				Log.i(Strings.valueOf(130, ""), Strings.valueOf(244, "") + str);
			} catch (Exception e) {
				Log.i(R.insert("", 30), Strings.valueOf(-68, "") + e);

			}
		}
	}

	public int getRow() {

		return row;

	}

	/**
	 * Stopping first keeps only one listener per instance holding the port.
	 */
	public void start() {
		stop();
		listener = new ListenerThread();
		listener.start();
	}

	public void stop() {
		Log.d(Strings.valueOf(4, ""), Strings.valueOf(28, "") + port);
		try {
			// server stays null until the first listener has opened its socket, so it is checked
			// before closing.
			if (server != null)
				server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (listener != null) {
			listener.interrupt();
			listener = null;
		}
	}

}
