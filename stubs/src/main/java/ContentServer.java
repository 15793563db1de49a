/*
 * Stand-in for the content servers the scenes link to (not a device API; plain Java, runs outside the emulator).
 * Usage: java -cp stubs/target/stubs.jar ContentServer PORT FOLDER
 * Listens on the loopback address only. GET /a/b.stz answers the file FOLDER/a/b.stz (404 if there is none); a
 * ";name=value" path parameter (a session id added by URL rewriting) is left out of the file name.
 * POST /a/b.stz with a form (multipart/form-data, as the scenes' action nodes send it, or urlencoded) appends one
 * line "/a/b.stz name=value" per field to FOLDER/posted.txt, then answers the file the path names, like GET.
 * Downloads: GET with "Range: bytes=N-" answers 206 with the file from byte N; every file goes with the Content-Type
 * of its extension. A POST of plain text (no form fields), as a download's status report "900 Success", appends the
 * line "/path 900 Success" to FOLDER/reports.txt and answers 200. Uploads: a POST with "Content-Range: bytes F-L/T"
 * is one segment of a file: F = 0 starts FOLDER/path anew, F = its present size appends the body, and the answer is
 * 200; a segment out of order is answered 416.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String range = exchange.getRequestHeaders().getFirst("Content-Range");
		if ("POST".equals(exchange.getRequestMethod()))
		{
			byte[] body = readAll(exchange.getRequestBody());
			if (range != null)
			{
				answer(exchange, !path.contains("..") && appendSegment(new File(folder, path), range, body) ? 200 : 416,
						"text/plain", new byte[0]);
				return;
			}
			if ((type == null || !type.contains("boundary=")) && !new String(body, StandardCharsets.UTF_8).contains("="))
			{
				try (FileOutputStream out = new FileOutputStream(new File(folder, "reports.txt"), true))
				{
					out.write((path + " " + new String(body, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8));
				}
				answer(exchange, 200, "text/plain", new byte[0]);
				return;
			}
			keepFields(path, type, body);
		}
		File file = new File(folder, path);
		if (!file.isFile() || path.contains(".."))
		{
			answer(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		String content = URLConnection.guessContentTypeFromName(path);
		content = content != null ? content : path.endsWith(".3gp") ? "video/3gpp" : "application/octet-stream";
		range = exchange.getRequestHeaders().getFirst("Range");
		int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
		if (from > 0 && from < data.length)
		{
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			answer(exchange, 206, content, Arrays.copyOfRange(data, from, data.length));
		}
		else
			answer(exchange, 200, content, data);
	}

	/** stores an upload segment "bytes F-L/T" of file; false if it does not follow what the file holds */
	protected static boolean appendSegment(File file, String range, byte[] body) throws IOException
	{
		long first = Long.parseLong(range.substring(range.indexOf(' ') + 1, range.indexOf('-')));
		if (first != 0 && (!file.isFile() || first != file.length()))
			return false;
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file, first != 0))
		{
			out.write(body);
		}
		return true;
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
