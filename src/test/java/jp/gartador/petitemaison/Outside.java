package jp.gartador.petitemaison;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The internet, which this machine lacks, as a local HTTP proxy that every request to another
 * host than 127.0.0.1 goes through while the tests run: nothing leaves the machine and a
 * refused request fails at once. The static map service answers with a map-coloured PNG of the
 * size asked; every other request (Twitter) is refused as an unreachable host would be.
 */
class Outside implements Runnable {
	static final int MAP_COLOR = 0xCFE3C8;
	static final String[] KEYS = { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
			"http.nonProxyHosts" };

	final ServerSocket socket;
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	Outside() throws Exception {
		socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}

	static Outside start() throws Exception {
		Outside o = new Outside();
		String port = String.valueOf(o.socket.getLocalPort());
		// The values pair with KEYS by index. The non-proxy hosts keep the local backend's traffic
		// direct.
		String[] values = { "127.0.0.1", port, "127.0.0.1", port, "localhost|127.*" };
		for (int i = 0; i < KEYS.length; i++) {
			System.setProperty(KEYS[i], values[i]);
		}
		Thread thread = new Thread(o, "outside");
		// As a daemon, the accept loop never keeps the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		return o;
	}

	void stop() throws Exception {
		for (String key : KEYS) {
			System.clearProperty(key);
		}
		// Closing the socket makes accept throw, which ends run's loop.
		socket.close();
	}

	@Override
	public void run() {
		while (!socket.isClosed()) {
			try (Socket s = socket.accept()) {
				// ISO-8859-1 maps each byte to one char, so skipping Content-Length chars skips
				// that many bytes.
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				String line = in.readLine();
				requests.add(line);
				int length = 0;
				for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
					if (h.toLowerCase().startsWith("content-length:")) {
						// 15 is the length of "content-length:".
						length = Integer.parseInt(h.substring(15).trim());
					}
				}
				in.skip(length);
				OutputStream out = s.getOutputStream();
				Matcher size = Pattern.compile("size=(\\d+)x(\\d+)").matcher(line);
				// Proxied requests carry the absolute URL. HTTPS arrives as CONNECT and so gets
				// the 502.
				if (line.startsWith("POST http://maps.google.com/maps/api/staticmap?") && size.find()) {
					BufferedImage img = new BufferedImage(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)),
							BufferedImage.TYPE_INT_RGB);
					for (int x = 0; x < img.getWidth(); x++) {
						for (int y = 0; y < img.getHeight(); y++) {
							img.setRGB(x, y, MAP_COLOR);
						}
					}
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					ImageIO.write(img, "png", png);
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.size()
							+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					png.writeTo(out);
				} else {
					out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
							.getBytes(StandardCharsets.ISO_8859_1));
				}
				out.flush();
			} catch (Exception e) {
				// closed, or a client that went away
			}
		}
	}
}
