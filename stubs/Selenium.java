// Stand-in for a Selenium server, for running processTool here: it is not Selenium. It only
// accepts and closes connections on 127.0.0.1, which is all the tool's Selenium check needs.
// Run: java stubs/Selenium.java [port]   (default 4444; stop it with Ctrl-C)

import java.net.InetAddress;
import java.net.ServerSocket;

public class Selenium {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4444;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Selenium stand-in listening on 127.0.0.1:" + port);
			while (true) {
				server.accept().close();
			}
		}
	}
}
