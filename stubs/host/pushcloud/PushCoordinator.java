// Stand-in for the push coordinator, the push cloud's HTTP service that tells a device which broker host to use.
// GET /v1/push_notification/host.json?token=T answers {"hostname": "<broker host>"}, and 400 without a token.
// Run: java stubs/host/pushcloud/PushCoordinator.java PORT BROKER_HOST
package pushcloud;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PushCoordinator
{
	public static HttpServer start(int port, final String brokerHost) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1/push_notification/host.json", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String token = "";
				String query = exchange.getRequestURI().getQuery();
				for (String param : (query == null ? "" : query).split("&")) {
					if (param.startsWith("token=")) {
						token = param.substring("token=".length());
					}
				}
				boolean found = token.length() > 0;
				byte[] body = (found ? "{\"hostname\": \"" + brokerHost + "\"}" : "{\"error\": \"token is required\"}").getBytes("UTF-8");
				exchange.sendResponseHeaders(found ? 200 : 400, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Push coordinator on port " + args[0] + ", broker host " + args[1]);
	}
}
