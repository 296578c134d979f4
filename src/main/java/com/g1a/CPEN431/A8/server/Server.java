package com.g1a.CPEN431.A8.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.tinylog.Logger;

// Generic UDP server that receives client requests and passes each one to the message handler
public class Server {
  private int localPort;
  private byte[] buf;

  public Server(int port) {
    localPort = port;
    // One receive buffer is shared by every packet, so each payload must be copied out before the
    // next receive overwrites it.
    buf = new byte[65508];
  }

  // Main loop, runs indefinitely unless the socket connection fails
  public void run() throws IOException {
    DatagramSocket socket = new DatagramSocket(localPort);
    Logger.info("Server listening on port: {}", localPort);
    while (true) {
      // A new packet is made on every pass because receive shrinks a packet's length to the
      // datagram it got, which would cut short later datagrams if the packet were reused.
      DatagramPacket packet = new DatagramPacket(buf, buf.length);
      socket.receive(packet);
      // copy client metadata and payload, send off to handler
      InetAddress address = packet.getAddress();
      int port = packet.getPort();
      // The copy is trimmed to getLength, so the handler sees only this datagram's bytes.
      MessageHandler.instance.handle(address, port, Arrays.copyOf(packet.getData(), packet.getLength()));
    }
  }
}
