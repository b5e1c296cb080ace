/*
 * A stand-in for the game's high-score server, which can't be had: it speaks
 * the game's binary protocol (HttpRequestTask) over HTTP POST on /pg/mi, on
 * loopback, and keeps players and scores in memory. JDK only:
 *   java stubs/PgServer.java [port]        (port 8080 by default, the JAD's pg_url)
 * Players are told apart by their address.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PgServer {
	static final int OK = 0, BAD_REQUEST = 1, NOT_REGISTERED = 2, NAME_TAKEN = 3, REGISTERED = 4;

	record Score(String name, int score, int level, long seconds) {
	}

	final Map<String, String> names = new HashMap<>();
	final List<Score> scores = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		PgServer pg = new PgServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/pg/mi", pg::handle);
		server.start();
		System.out.println("PgServer listening on " + port);
	}

	void handle(HttpExchange exchange) throws IOException {
		String player = exchange.getRemoteAddress().getAddress().getHostAddress();
		byte[] answer;
		try {
			answer = answer(player, new DataInputStream(exchange.getRequestBody()));
		} catch (IOException e) {
			answer = new byte[] { BAD_REQUEST };
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.write(new byte[] { 5, 5, 5 });
		out.writeInt(answer.length);
		out.write(answer);
		exchange.sendResponseHeaders(200, body.size());
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body.toByteArray());
		}
	}

	synchronized byte[] answer(String player, DataInputStream in) throws IOException {
		for (int i = 0; i < 3; i++)
			if (in.readByte() != 5)
				return new byte[] { BAD_REQUEST };
		byte[] rest = new byte[in.readInt()];
		in.readFully(rest);
		DataInputStream request = new DataInputStream(new java.io.ByteArrayInputStream(rest));
		int type = request.readByte();
		request.readByte();
		request.readFully(new byte[35]);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(reply);
		String name = names.get(player);
		if (type == 3) {
			if (name != null) {
				out.writeByte(REGISTERED);
				writeName(out, name);
			} else {
				out.writeByte(OK);
			}
		} else if (type == 1) {
			String wanted = new String(request.readAllBytes(), "ISO-8859-1").toUpperCase();
			String owner = findOwner(wanted);
			if (owner != null && !owner.equals(player)) {
				out.writeByte(NAME_TAKEN);
				writeName(out, suggest(wanted));
			} else {
				names.put(player, wanted);
				out.writeByte(OK);
			}
		} else if (type == 8) {
			if (request.readByte() != 0x21)
				return new byte[] { BAD_REQUEST };
			int subtype = request.readByte();
			if (name == null)
				return new byte[] { NOT_REGISTERED };
			out.writeByte(OK);
			if (subtype == 2) {
				int ranking = request.readByte();
				writeTable(out, name, ranking == 2);
			} else {
				int messageId = request.readByte();
				request.readByte();
				scores.add(new Score(name, request.readInt(), request.readInt(), request.readLong()));
				out.writeByte(messageId + 1);
				writeTable(out, name, false);
			}
		} else {
			return new byte[] { BAD_REQUEST };
		}
		return reply.toByteArray();
	}

	String findOwner(String wanted) {
		for (Map.Entry<String, String> e : names.entrySet())
			if (e.getValue().equals(wanted))
				return e.getKey();
		return null;
	}

	String suggest(String wanted) {
		String base = wanted.length() > 7 ? wanted.substring(0, 7) : wanted;
		for (int i = 1;; i++)
			if (findOwner(base + i) == null)
				return base + i;
	}

	// ranking 1: the ten best of all; ranking 2 (own): the player's ten best
	void writeTable(DataOutputStream out, String name, boolean own) throws IOException {
		List<Score> list = new ArrayList<>();
		for (Score s : scores)
			if (!own || s.name().equals(name))
				list.add(s);
		list.sort((a, b) -> b.score() - a.score());
		int count = Math.min(10, list.size());
		out.writeByte(count);
		if (count == 0)
			return;
		int rank = 0;
		for (int i = 0; i < list.size() && rank == 0; i++)
			if (list.get(i).name().equals(name))
				rank = i + 1;
		out.writeInt(rank);
		for (Score s : list.subList(0, count)) {
			writeName(out, s.name());
			out.write(String.format("%03d", Math.min(s.level(), 999)).getBytes("ISO-8859-1"));
			out.writeInt(s.score());
			out.writeInt((int) s.seconds());
		}
	}

	static void writeName(DataOutputStream out, String name) throws IOException {
		byte[] bytes = name.getBytes("ISO-8859-1");
		out.writeByte(bytes.length);
		out.write(bytes);
	}
}
