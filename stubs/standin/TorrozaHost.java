/*
 * Stand-in for the Torroza host(s): part of the stand-in server (see StandInServer). Not the real service.
 */
package standin;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;

public class TorrozaHost implements StandInServer.Host {

	@Override
	public boolean serves(String host) {
		return false;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		StandInServer.reply(ex, 404, "text/plain", "");
	}
}
