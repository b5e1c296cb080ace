package game.core;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.mahjong.GameMIDlet;

/* High scores against the stand-in server of stubs/, started here on a free loopback port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest extends HostedGame {
	static int port;
	/**
	 * Null until startServer runs, which stopServer checks before destroying it.
	 */
	static Process server;

	@BeforeClass
	public static void boot() throws Exception {
		port = freePort();
		start(port);
	}

	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.destroy();
	}

	static void startServer() throws Exception {
		// Launches the server as a separate JVM running the single source file, with its output
		// going to target/pgserver.log.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PgServer.java",
				String.valueOf(port)).redirectErrorStream(true).redirectOutput(new File("target/pgserver.log")).start();
		// Polls until a TCP connect succeeds, so no request is sent before the new process has
		// bound the port.
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	/* a request from a second player, at 127.0.0.2; returns the answer after its length */
	static byte[] secondPlayer(int type, int... tail) throws Exception {
		// Builds the frame the server parses: marker bytes 5,5,5, a big-endian int length, then
		// the type, a zero byte, zedId and the tail. The 37 counts the type and zero byte plus 35
		// bytes of zedId, which the server skips as one block; five name letters give length 42.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.write(new byte[] { 5, 5, 5 });
		out.writeInt(37 + tail.length);
		out.write(new byte[] { (byte) type, 0 });
		out.write(HttpRequestTask.zedId.getBytes());
		for (int b : tail)
			out.writeByte(b);
		try (Socket socket = new Socket()) {
			socket.bind(new InetSocketAddress("127.0.0.2", 0));
			socket.connect(new InetSocketAddress("127.0.0.1", port));
			OutputStream os = socket.getOutputStream();
			// HTTP/1.0, so the server closes after one answer and readAllBytes returns at that
			// close.
			os.write(("POST /pg/mi HTTP/1.0\r\nContent-Length: " + body.size() + "\r\n\r\n").getBytes());
			os.write(body.toByteArray());
			byte[] reply = socket.getInputStream().readAllBytes();
			int i = 0;
			// Skips the HTTP headers by scanning for the marker; i + 7 then passes the three
			// marker bytes and the four-byte length, so element 0 of the result is the status
			// byte.
			while (reply[i] != 5 || reply[i + 1] != 5 || reply[i + 2] != 5)
				i++;
			return Arrays.copyOfRange(reply, i + 7, reply.length);
		}
	}

	static String typed() {
		// A dialog whose input field is non-null is a text-entry dialog; this waits for one and
		// returns what has been typed so far.
		waitFor(() -> game.dialog != null && field(game.dialog, "input") != null);
		return field(game.dialog, "input").toString();
	}

	static void waitForNewDialog(Object old) {
		// Compared by identity, so the same dialog still on screen does not count as new.
		waitFor(() -> game.dialog != null && game.dialog != old);
	}

	@Test
	public void a_withNoServerEachRequestEndsInTheErrorDialogWithRetry() throws Exception {
		home();
		// No server has been started yet, so the request fails and the error dialog offers a
		// retry.
		choose(3);
		key(FIRE);
		answer(1);
		waitFor(() -> dialogText().endsWith(MahjongScreen.highScoreLabels[14]));
		assertTrue(dialogText().startsWith("-5: " + MahjongScreen.highScoreLabels[7]));
		Object first = game.dialog;
		answer(1);
		waitForNewDialog(first);
		waitFor(() -> dialogText().endsWith(MahjongScreen.highScoreLabels[14]));
		// Once the server is up the retry succeeds; it has no name for this address, so the game
		// opens an empty name entry.
		startServer();
		answer(1);
		assertEquals("", typed());
		key(RIGHT_SOFT);
		waitFor(() -> game.dialog == null && game.screenState == 19 && game.subState == 0);
	}

	@Test
	public void b_highScoresAskANameOnceOfferATakenNamesSuggestionAndScroll() throws Exception {
		assertEquals(0, secondPlayer(1, 'A', 'L', 'I', 'C', 'E')[0]);
		// Posts eleven scores, 100 to 1100, as ALICE. After 0x21 and subtype 1 come message id 0
		// and a skipped byte, then the score int (1100 gives bytes 0,0,4,76), level 1 and 60
		// seconds as a long; the last 5 is never read.
		for (int score = 100; score <= 1100; score += 100)
			assertEquals(0, secondPlayer(8, 0x21, 1, 0, 1, 0, 0, (byte) (score >> 8), (byte) score, 0, 0, 0, 1,
					0, 0, 0, 0, 0, 0, 0, 60, 5)[0]);
		home();
		choose(3);
		key(FIRE);
		answer(1);
		typed();
		keys("2555");
		key(FIRE);
		assertEquals("AL", typed());
		keys("444222336789");
		// ALICEMPT shows that the final 9 added no ninth letter.
		assertEquals("ALICEMPT", typed());
		// Three presses take off T, P and M.
		key(RIGHT_SOFT);
		key(RIGHT_SOFT);
		key(RIGHT_SOFT);
		assertEquals("ALICE", typed());
		key(FIRE);
		waitFor(() -> game.dialog != null && field(game.dialog, "input") == null);
		assertTrue(dialogText().endsWith(" ALICE1"));
		answer(1);
		waitFor(() -> game.screenState == 19 && game.subState == 1 && game.dialog == null);
		assertEquals("ALICE1", GameMIDlet.playerName.toString());
		assertEquals("ALICE1", MahjongScreen.readRecord("Alias").readUTF());
		assertEquals(10, game.scores.length);
		// The table is sorted by score and holds ten rows, so 100 has dropped out; the top row is
		// 1100, and level 1 is written as "001".
		assertEquals(1100, game.scores[0].score);
		assertEquals("001", game.scores[0].code);
		key(DOWN);
		assertEquals(5, game.scrollOffset);
		key(FIRE);
		assertEquals(4, game.screenState);
		choose(3);
		key(DOWN);
		key(FIRE);
		waitFor(() -> game.screenState == 19 && game.subState == 1 && game.dialog == null);
		// The server's own ranking filters by name, and ALICE1 has posted no scores, so an empty
		// table comes back.
		assertEquals(0, game.scores.length);
	}

	@Test
	public void c_aLostGameSendsItsScoreAndShowsTheRankingWithTheOwnRowMarked() {
		playIntoADeadEnd();
		throughTheScore();
		answer(1);
		answer(1);
		waitFor(() -> game.screenState == 19 && game.subState == 1 && game.dialog == null);
		// With twelve scores stored, the lost game's score ranks twelfth, outside the ten rows
		// sent; the game still marks it in the last row, index 9, carrying index 12.
		assertEquals(12, game.scores[game.currentScoreRank].index);
		assertEquals(9, game.currentScoreRank);
		key(FIRE);
		assertEquals(4, game.screenState);
	}

	@Test
	public void d_aServerThatLostTheNameAsksForANewOne() throws Exception {
		server.destroy();
		// Waiting for the process to end frees the port before the new server binds it; the new
		// server starts with no names.
		server.waitFor();
		startServer();
		home();
		choose(3);
		key(FIRE);
		// Without a stored name the server answers the lookup with OK, and the game asks for a
		// name again.
		assertTrue(dialogText().startsWith(MahjongScreen.highScoreLabels[10]));
		answer(1);
		typed();
		keys("22666");
		sleep(1100);
		keys("22");
		assertEquals("BOB", typed());
		key(FIRE);
		waitFor(() -> game.dialog == null && "BOB".equals(GameMIDlet.playerName.toString()));
	}

	@Test
	public void e_aNameOf128BytesOrMoreIsReadWhole() {
		byte[] reply = new byte[201];
		reply[0] = (byte) 200;
		Arrays.fill(reply, 1, reply.length, (byte) 'A');
		// The length byte 200 is -56 as a signed byte; a 200-character result shows readString
		// reads it as unsigned.
		assertEquals(200, HttpRequestTask.readString(new ByteArrayInputStream(reply)).length());
	}
}
