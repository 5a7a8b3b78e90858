package chat;

import java.util.List;
import java.util.Map;

/** The test application "chat": channel "news" (base listener) and "stocks" (StockListener). */
public class Application {
	public String name = "chat";
	public List<Map<String, String>> wschannels = List.of(Map.of("name", "news"),
			Map.of("name", "stocks", "cfclistener", "StockListener"));

	public boolean onWSAuthenticate(String username, String password, Map connectionInfo) {
		return "ann".equals(username) && "secret".equals(password);
	}
}
