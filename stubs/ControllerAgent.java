// Stands in for the host agent a remote CommLink talks to: a TCP server on 127.0.0.1 that hands
// each request to the shared ControllerStandIn. Frames are a 4-byte length and UTF-8 text; a
// request is "controller\naction\nrequest" (action "ControllerCount" asks for the number of
// controllers), the answer is the reply text.
// Start: java -cp target/classes ControllerAgent [port] [scenario]   (default 4242, the default scenario)
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class ControllerAgent implements Runnable {

	private ServerSocket server;
	private ArrayList clients = new ArrayList();

	public static void main(String[] args) throws IOException {
		if (args.length > 1)
			System.setProperty("standin.scenario", args[1]);
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4242;
		ControllerStandIn.get();
		start(port);
		System.out.println("ControllerAgent listening on 127.0.0.1:" + port);
	}

	public static ControllerAgent start(int port) throws IOException {
		ControllerAgent agent = new ControllerAgent();
		agent.server = new ServerSocket();
		agent.server.setReuseAddress(true);
		agent.server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		new Thread(agent, "ControllerAgent " + port).start();
		return agent;
	}

	// closes the server and every connection, as a stopped agent would
	public synchronized void stop() {
		try {
			server.close();
			for (int i = 0; i < clients.size(); i++)
				((Socket) clients.get(i)).close();
		} catch (IOException e) {
		}
		clients.clear();
	}

	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				synchronized (this) {
					clients.add(socket);
				}
				Thread thread = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "ControllerAgent client");
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException e) {
			// server closed
		}
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				String[] parts = new String(frame, "UTF-8").split("\n", 3);
				String reply = parts[1].equals("ControllerCount") ? "" + ControllerStandIn.get().getControllerCount()
					: ControllerStandIn.get().handle(Integer.parseInt(parts[0]), parts[1], parts[2]);
				byte[] answer = reply.getBytes("UTF-8");
				out.writeInt(answer.length);
				out.write(answer);
				out.flush();
			}
		} catch (Exception e) {
			// the client went away or the agent was stopped
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
		synchronized (this) {
			clients.remove(socket);
		}
	}
}
