/*
 * Emulates an STN/ELM327-style OBD-II adapter on an ODB2Connector by replaying CAN log lines. A
 * static map holds CANLog replayers keyed by log name, filled by setURL and by LOG commands. run
 * reads commands line by line and answers them through show. On STM it subscribes a client to the
 * current CANLog; the client queues each line in logLine and notifies the simulator's monitor. A
 * MessageStreamer thread drains that queue to the connection, and it ends when stopSTM clears
 * inSTM. setURL must run before run, which takes its first log from the map.
 */
package se.kth.csc.ev.http;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

/**
 * Client handler
 *
 *
 */
class ServerHandler implements Runnable {
	private BufferedReader in;
	private final Socket toClient;
	private final EVHttpServer server;

	ServerHandler(EVHttpServer server, Socket s) {
	   this.server = server;
	   toClient = s;
	}


	public void run() {
		//Zum speichern des erhaltenen pfads/Befehls
		String dokument = "";
		try {
			//Stream vom client lesen
			in = new BufferedReader(new InputStreamReader
					(toClient.getInputStream()), 128);
			while (true) {
				//String vom client lesen
				String eingabe = in.readLine();
				// A stream that closes before the blank line ends without a reply, and the socket
				// is neither closed nor removed from the client list.
				if (eingabe == null) {
					return;
				}
				eingabe = eingabe.trim();

				//Ende des Requests erreicht? --> Antwort senden
				if (eingabe.equals("")) {

					// %code% and %length% are placeholders; the header starts as 404 and becomes
					// 200 only if building the body throws nothing.
					String headerBase="HTTP/1.1 %code%\nServer: Bolutions/1\nContent-Length: %length%\nConnection: close\nContent-Type: text/html; charset=iso-8859-1\n\n";
					String header = headerBase.replace("%code%", "404 Not found");

					//Outputstream und Dokument
					BufferedOutputStream out = new BufferedOutputStream(toClient.getOutputStream(), 128);
					String s="";
					try {
					if ("all".equals(dokument)) 
						s += "<meta http-equiv=\"refresh\" content=\"1\">";
					if (server!=null && server.sys!=null) {
						if ("all".equals(dokument)) {
							ByteArrayOutputStream bao = new ByteArrayOutputStream(1024);
							PrintStream ps = new PrintStream(bao);
							server.sys.getStatus(ps, "<br/>");
							ps.flush();
							s += bao;
							for (String v : server.sys.getValueNames()) {
							  Object val = null;
							  // A value that throws shows its exception text instead, so one
							  // failing expression does not fail the whole page.
							  try {
							    val = server.sys.getExpressionValue(v);
                              } catch (Throwable t) {
                                val = t.toString();
                              }
							  s += "<h1>"+v+": "+val+"</h1>";
							}
						} else {
							s+= server.sys.getExpressionValue(dokument);
						}
					} else {
					   s+="No valid OBD-II data";
					}

					header = headerBase.replace("%code%", "200 OK");
                    } catch (Throwable t) {
                        t.printStackTrace(server.log);
                        // On failure the body is the exception text and the header keeps the 404
                        // status, because the 200 replacement above was skipped.
                        s = t.toString();
                    }
					// The length is filled in last from the finished body, whether it holds values
					// or an error text.
					header = header.replace("%length%", ""+s.length());
					out.write(header.getBytes());

					out.write(s.getBytes());
					out.flush();
					server.remove(toClient);
					toClient.close();
					return;
				}

				//Erste drei/vier Buchstaben des Strings darauf testen ob es sich um einen GET/POST handelt
				if ((eingabe.substring(0, 3).equals("GET")) || (eingabe.substring(0, 4).equals("POST"))) {

					//Pfad/gewünschtes Dokument holen
					int leerstelle = eingabe.indexOf(" HTTP/");
					//Anfrage bis zur Leerstelle kürzen
					dokument = eingabe.substring(5, leerstelle);
					//Alle Slashs vereinheitlichen
					dokument = dokument.replaceAll("[/]+", "/");
					//Nur den letzten Pfadteil als Dokumentenname behalten
					dokument = dokument.substring((dokument.lastIndexOf("/")+1));
				}
			}

		} catch (Exception e) {
			e.printStackTrace(server.log);
			// A failed client is still removed from the server's list and closed, so the list does
			// not keep dead sockets.
			server.remove(toClient);  // remove failed client socket
			try {
				toClient.close();
			} catch (Exception ex) {
			}
			return ;          //beenden
		}
	}
}
