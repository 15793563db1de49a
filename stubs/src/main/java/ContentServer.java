import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the content servers the scenes link to (not a device API; plain Java, runs outside the emulator).
 * Usage: java -cp stubs/target/stubs.jar ContentServer PORT FOLDER
 * Listens on the loopback address only. GET /a/b.stz answers the file FOLDER/a/b.stz (404 if there is none); a
 * ";name=value" path parameter (a session id added by URL rewriting) is left out of the file name.
 * POST /a/b.stz with a form (multipart/form-data, as the scenes' action nodes send it, or urlencoded) appends one
 * line "/a/b.stz name=value" per field to FOLDER/posted.txt, then answers the file the path names, like GET.
 */
public class ContentServer implements HttpHandler
{
	protected final File folder;

	public ContentServer(File folder)
	{
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), new ContentServer(new File(args[1])));
		System.out.println("ContentServer on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + args[1]);
	}

	/** serves handler on the loopback address at port (0 = any free port) */
	public static HttpServer start(int port, HttpHandler handler) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath().replaceAll(";.*", "");
		if ("POST".equals(exchange.getRequestMethod()))
			keepFields(path, exchange.getRequestHeaders().getFirst("Content-Type"), readAll(exchange.getRequestBody()));
		File file = new File(folder, path);
		if (!file.isFile() || path.contains(".."))
			answer(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
		else
			answer(exchange, 200, path.endsWith(".stz") ? "application/octet-stream" : "text/plain", Files.readAllBytes(file.toPath()));
	}

	protected void keepFields(String path, String type, byte[] body) throws IOException
	{
		String text = new String(body, StandardCharsets.UTF_8);
		StringBuilder lines = new StringBuilder();
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b >= 0)
		{
			String[] parts = text.split("--" + type.substring(b + 9).trim());
			for (int i = 0; i < parts.length; i++)
			{
				int name = parts[i].indexOf("name=\"");
				int value = parts[i].indexOf("\r\n\r\n");
				if (name >= 0 && value > name)
					lines.append(path).append(' ').append(parts[i], name + 6, parts[i].indexOf('"', name + 6)).append('=')
							.append(decode(parts[i].substring(value + 4).replaceAll("\r\n$", ""))).append('\n');
			}
		}
		else
			for (String field : text.split("&"))
				if (field.length() > 0)
					lines.append(path).append(' ').append(decode(field)).append('\n');
		try (FileOutputStream out = new FileOutputStream(new File(folder, "posted.txt"), true))
		{
			out.write(lines.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	protected static String decode(String s) throws UnsupportedEncodingException
	{
		return URLDecoder.decode(s, "UTF-8");
	}

	protected static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) != -1;)
			out.write(chunk, 0, n);
		return out.toByteArray();
	}

	protected static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
