/*
 * Stand-in for the Braroto cloud's open API (open.php) and its upload server, for trying and
 * testing the SDK on this machine. It is not the cloud: it keeps the uploaded bytes in memory.
 * Start: java stubs/CloudStandIn.java PORT USER_UNIQUE SECRET_KEY
 * It listens on 127.0.0.1:PORT; the SDK reaches http://api.braroto.com/open.php through it with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CloudStandIn {
	static String user;
	static String key;
	static String base;
	static Map<String, ByteArrayOutputStream> uploads = new ConcurrentHashMap<String, ByteArrayOutputStream>();

	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args[0]);
		user = args[1];
		key = args[2];
		base = "http://127.0.0.1:" + port;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/open.php", CloudStandIn::openApi);
		server.createContext("/upload", CloudStandIn::upload);
		server.createContext("/download", CloudStandIn::download);
		server.start();
		System.out.println("cloud stand-in listening on " + base);
	}

	static TreeMap<String, String> query(HttpExchange ex) throws IOException
	{
		TreeMap<String, String> args = new TreeMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				args.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
		}
		return args;
	}

	// the sign is md5 of every other parameter as key + value in key order, then the secret key
	static String sign(TreeMap<String, String> args) throws Exception
	{
		StringBuilder keyStr = new StringBuilder();
		for (Map.Entry<String, String> entry : args.entrySet())
			if (!entry.getKey().equals("sign"))
				keyStr.append(entry.getKey() + entry.getValue());
		keyStr.append(key);
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(keyStr.toString().getBytes("utf-8")))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	static void openApi(HttpExchange ex) throws IOException
	{
		try
		{
			TreeMap<String, String> args = query(ex);
			String api = args.get("api");
			String token = args.get("token");
			if (!user.equals(args.get("user_unique")))
				reply(ex, "{\"code\":10001,\"message\":\"unknown user_unique\"}");
			else if (!sign(args).equals(args.get("sign")))
				reply(ex, "{\"code\":10002,\"message\":\"sign error\"}");
			else if ("video.upload.init".equals(api))
			{
				token = UUID.randomUUID().toString().replace("-", "");
				uploads.put(token, new ByteArrayOutputStream());
				reply(ex, uploadInfo(token));
			}
			else if ("video.upload.resume".equals(api) && token != null && uploads.containsKey(token))
				reply(ex, uploadInfo(token));
			else if ("video.upload.resume".equals(api))
				reply(ex, "{\"code\":10003,\"message\":\"unknown token\"}");
			else
				reply(ex, "{\"code\":10004,\"message\":\"unknown api\"}");
		}
		catch (Exception e)
		{
			reply(ex, "{\"code\":10005,\"message\":\"bad request\"}");
		}
	}

	// the SDK cuts the last 10 characters ("&callback=") off upload_url and reads the token before the next '&'
	static String uploadInfo(String token)
	{
		return "{\"code\":0,\"message\":\"ok\",\"data\":{\"upload_url\":\"" + base + "/upload?token=" + token
				+ "&callback=\",\"upload_size\":" + uploads.get(token).size() + "}}";
	}

	// keeps the file part of a multipart post after what the token holds; a body cut short keeps what arrived
	static void upload(HttpExchange ex) throws IOException
	{
		String token = ex.getRequestURI().getQuery().replaceFirst("^token=", "");
		ByteArrayOutputStream held = uploads.get(token);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		boolean whole = true;
		try (InputStream in = ex.getRequestBody())
		{
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; )
				body.write(buffer, 0, n);
		}
		catch (IOException e)
		{
			whole = false;
		}
		if (held == null)
		{
			reply(ex, "{\"status\":404,\"msg\":\"unknown token\"}");
			return;
		}
		byte[] data = body.toByteArray();
		String text = new String(data, "ISO-8859-1");
		String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
		String end = "\r\n--" + boundary + "--\r\n";
		int start = text.indexOf("\r\n\r\n");
		if (start < 0)
			start = data.length;
		else
			start += 4;
		int stop = text.endsWith(end) ? data.length - end.length() : data.length;
		held.write(data, start, Math.max(stop - start, 0));
		if (whole)
			reply(ex, "{\"status\":200,\"msg\":\"ok\",\"downloadUrl\":\"" + base + "/download?token=" + token + "\"}");
	}

	static void download(HttpExchange ex) throws IOException
	{
		ByteArrayOutputStream held = uploads.get(ex.getRequestURI().getQuery().replaceFirst("^token=", ""));
		byte[] data = held == null ? new byte[0] : held.toByteArray();
		ex.sendResponseHeaders(held == null ? 404 : 200, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(data);
		}
	}

	static void reply(HttpExchange ex, String json) throws IOException
	{
		byte[] data = json.getBytes("utf-8");
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, data.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(data);
		}
	}
}
