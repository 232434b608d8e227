/*
 * Stand-in for the game, chat and stats server that the app talks to (www.gameserver.example:6667
 * and http://stats.example/). It is not the real server: it keeps users, rooms and results in
 * memory for as long as it runs. Lines are COMMAND~field~...\n, commands matched ignoring case.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=gameserver.GameServer -Dexec.classpathScope=test
 */
package gameserver;

import com.garnorix.battleship.EndBattleshipGame;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.iharder.Base64;

/**
 * Listens only on the loopback address: a line-based socket for play and chat, and an HTTP
 * endpoint for stats. Each connection runs as its own daemon Session thread that ignores
 * everything but LOGIN until a login succeeds. Chat sessions share one room for joins, broadcasts
 * and invites. Game sessions wait in a queue keyed by game code, and the second arrival is paired
 * with the first, which hosts; after that, GAMESTATE and CHAT lines go to the partner. ENDGAME
 * results are stored, and the stats handler ranks them 20 rows per page. The room, queue and
 * results are guarded by the server's lock, and messages are sent after it is released.
 */
public class GameServer {

	/** A game result as the app reported it, with the name of the user who sent it. */
	public static class Result {
		public final String userName;
		public final EndBattleshipGame game;

		Result(String userName, EndBattleshipGame game) {
			this.userName = userName;
			this.game = game;
		}
	}

	private final int gamePort;
	private final int statsPort;
	private ServerSocket serverSocket;
	private HttpServer http;
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, Integer> userIds = new HashMap<String, Integer>();
	private final List<Session> room = new ArrayList<Session>();
	private final List<Session> queue = new ArrayList<Session>();
	private final List<Result> results = new ArrayList<Result>();

	public GameServer(int gamePort, int statsPort) {
		this.gamePort = gamePort;
		this.statsPort = statsPort;
	}

	public static void main(String[] args) throws IOException {
		new GameServer(6667, 80).start();
	}

	public void start() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(loopback, gamePort));
		try {
			http = HttpServer.create(new InetSocketAddress(loopback, statsPort), 0);
		} catch (IOException e) {
			serverSocket.close();
			throw e;
		}
		http.createContext("/jumble/JumbleHighScores.svc/bstats", this::stats);
		http.start();
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					new Session(serverSocket.accept()).start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() {
		http.stop(0);
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		synchronized (this) {
			for (Session s : new ArrayList<Session>(room)) s.close();
			for (Session s : new ArrayList<Session>(queue)) s.close();
		}
	}

	public synchronized List<Result> results() {
		return new ArrayList<Result>(results);
	}

	/** Answers -1 for a wrong or empty password; registers a new name with its password. */
	private synchronized int login(String user, String password, boolean anonymousAllowed) {
		if (user.equalsIgnoreCase("Opponent") && password.isEmpty()) {
			return anonymousAllowed ? 0 : -1;
		}
		if (password.isEmpty()) return -1;
		String known = passwords.get(user.toLowerCase());
		if (known == null) {
			passwords.put(user.toLowerCase(), password);
			userIds.put(user.toLowerCase(), userIds.size() + 1);
		} else if (!known.equals(password)) {
			return -1;
		}
		return userIds.get(user.toLowerCase());
	}

	private class Session extends Thread {
		private final Socket socket;
		private final PrintWriter out;
		private String name;
		private boolean chat;
		private boolean joined;
		private String gameCode;
		private Session opponent;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			out = new PrintWriter(socket.getOutputStream(), true);
			setDaemon(true);
		}

		synchronized void send(String line) {
			out.print(line + "\n");
			out.flush();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					if (!handle(line)) break;
				}
			} catch (IOException e) {
				// dropped
			}
			leave();
			close();
		}

		private boolean handle(String line) {
			String[] f = line.split("~", -1);
			String cmd = f[0];
			if (cmd.equalsIgnoreCase("LOGIN") && f.length >= 3) {
				chat = f.length < 4 || !f[3].equalsIgnoreCase("GAME");
				int id = login(f[1], f[2], !chat);
				send("LOGGEDIN~" + id);
				if (id >= 0) {
					name = f[1];
					if (!chat) pair(f.length > 4 ? f[4] : "");
				}
			} else if (name == null) {
				// nothing but LOGIN before a successful login
			} else if (cmd.equalsIgnoreCase("QUIT")) {
				return false;
			} else if (chat) {
				handleChat(cmd, f, line);
			} else if (cmd.equalsIgnoreCase("GAMESTATE") || cmd.equalsIgnoreCase("CHAT")) {
				Session o = opponent;
				if (o != null) o.send(line);
			} else if (cmd.equalsIgnoreCase("ENDGAME") && f.length > 1) {
				try {
					EndBattleshipGame game = (EndBattleshipGame) Base64.decodeToObject(f[1]);
					synchronized (GameServer.this) {
						results.add(new Result(name, game));
					}
				} catch (IOException | ClassNotFoundException | ClassCastException e) {
					send("SERVER~bad result");
				}
			}
			return true;
		}

		private void handleChat(String cmd, String[] f, String line) {
			List<Session> everyone;
			if (cmd.equalsIgnoreCase("JOINBChat")) {
				synchronized (GameServer.this) {
					for (Session s : room) send("USERJOINED~" + s.name + "~x");
					if (!joined) room.add(this);
					joined = true;
					everyone = new ArrayList<Session>(room);
				}
				for (Session s : everyone) s.send("USERJOINED~" + name);
			} else if (cmd.equalsIgnoreCase("BChat") && f.length > 2) {
				synchronized (GameServer.this) {
					everyone = new ArrayList<Session>(room);
				}
				for (Session s : everyone) s.send("BCHAT~" + f[1] + "~" + f[2]);
			} else if (cmd.equalsIgnoreCase("BINVITE") && f.length > 3) {
				Session target = null;
				synchronized (GameServer.this) {
					for (Session s : room) {
						if (s.name.equalsIgnoreCase(f[1])) target = s;
					}
				}
				if (target != null) target.send(line);
			}
		}

		/** Pairs with a queued player who gave the same game code: the first to come hosts. */
		private void pair(String code) {
			Session host = null;
			synchronized (GameServer.this) {
				for (Session s : queue) {
					if (s.gameCode.equals(code)) host = s;
				}
				if (host == null) {
					gameCode = code;
					queue.add(this);
				} else {
					queue.remove(host);
					host.opponent = this;
					opponent = host;
				}
			}
			if (host == null) {
				send("QUEUED");
			} else {
				host.send("HOSTING~" + name);
				send("GUEST~" + host.name);
			}
		}

		private void leave() {
			List<Session> others;
			synchronized (GameServer.this) {
				queue.remove(this);
				boolean wasInRoom = room.remove(this);
				others = wasInRoom ? new ArrayList<Session>(room) : new ArrayList<Session>();
			}
			for (Session s : others) s.send("USERQUIT~" + name);
			Session o = opponent;
			if (o != null) {
				o.opponent = null;
				o.send("OPPDISCONNECT");
			}
		}
	}

	/** bstats?offset=N: at most 20 players from N, ranked by wins, then fewer losses. */
	private void stats(HttpExchange exchange) throws IOException {
		int offset = 0;
		String query = exchange.getRequestURI().getQuery();
		if (query != null) {
			for (String p : query.split("&")) {
				if (p.startsWith("offset=")) offset = Integer.parseInt(p.substring(7));
			}
		}
		List<Map<String, String>> page = new ArrayList<Map<String, String>>();
		List<Player> ranked = ranking();
		for (int i = offset; i < ranked.size() && i < offset + 20; i++) {
			Player p = ranked.get(i);
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("rank", Integer.toString(i + 1));
			row.put("userName", p.name);
			row.put("wins", Integer.toString(p.wins));
			row.put("losses", Integer.toString(p.losses));
			row.put("avgShots", String.format("%.1f", (float) p.shots / (p.wins + p.losses)));
			row.put("avgHits", String.format("%.1f", (float) p.hits / (p.wins + p.losses)));
			page.add(row);
		}
		byte[] body = new Gson().toJson(page).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static class Player {
		String name;
		int wins, losses, shots, hits;
	}

	private synchronized List<Player> ranking() {
		Map<String, Player> players = new LinkedHashMap<String, Player>();
		for (Result r : results) {
			Player p = players.computeIfAbsent(r.userName.toLowerCase(), k -> new Player());
			p.name = r.userName;
			if (r.game.win) p.wins++; else p.losses++;
			p.shots += r.game.shotsFired;
			p.hits += r.game.shotsHit;
		}
		List<Player> ranked = new ArrayList<Player>(players.values());
		ranked.sort(Comparator.comparingInt((Player p) -> -p.wins).thenComparingInt(p -> p.losses));
		return ranked;
	}
}
