/*
 * Stand-in for the proxy server, which renders pages for the client and is not part of this
 * project. It accepts the client's connections on a port of this machine and prints each line it
 * receives; it answers nothing. Start: java stubs/ProxyStandIn.java 5999
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Listens on the loopback address only, defaulting to port 5999, and reads each connection on its
 * own thread until the client closes it or reading fails.
 */
public class ProxyStandIn {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "5999");
        try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on port " + port);
            while (true) {
                Socket client = server.accept();
                System.out.println("client connected");
                new Thread(() -> print(client)).start();
            }
        }
    }

    private static void print(Socket client) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println(line);
            }
        } catch (Exception e) {
            System.out.println("connection ended: " + e.getMessage());
        }
        System.out.println("client disconnected");
    }
}
