/*
 * Stand-in for the game's captcha server, on this machine only (127.0.0.1, a free port). The get
 * URL (/captcha/get) makes a new puzzle: a background with a dark gap at a random x and the
 * matching slider piece, named in {"flag":1,"success":{"a":"<background>","b":"<slider>"}}; the
 * images lie under /captcha/img/. The check URL (/captcha/check) answers {"success":{"a":1}} when
 * the posted x lies within a few pixels of the gap, else a:0.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class CaptchaServer {
    public static final int WIDTH = 300;
    public static final int HEIGHT = 150;
    public static final int PIECE = 40;
    public static final int TOLERANCE = 4;
    private static final Pattern X = Pattern.compile("\"x\"\\s*:\\s*(-?\\d+)");
    private final HttpServer mServer;
    private final Random mRandom = new Random();
    private final Map<String, byte[]> mImages = new ConcurrentHashMap<String, byte[]>();
    private volatile int mGapX = -1;
    private volatile String mLastCheck = "";
    private int mPuzzles = 0;

    public CaptchaServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/captcha/get", this::get);
        mServer.createContext("/captcha/img/", this::image);
        mServer.createContext("/captcha/check", this::check);
        mServer.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/captcha/";
    }

    /** The x of the current puzzle's gap. */
    public int getGapX() {
        return mGapX;
    }

    /** How many puzzles were asked for. */
    public synchronized int getPuzzleCount() {
        return mPuzzles;
    }

    /** The body of the last check. */
    public String getLastCheck() {
        return mLastCheck;
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void get(HttpExchange exchange) throws IOException {
        mPuzzles++;
        int gapX = PIECE + mRandom.nextInt(WIDTH - 2 * PIECE);
        BufferedImage bg = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bg.createGraphics();
        g.setColor(new Color(0x4a90d9));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(new Color(0x202020));
        g.fillRect(gapX, (HEIGHT - PIECE) / 2, PIECE, PIECE);
        BufferedImage slider = new BufferedImage(PIECE, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D s = slider.createGraphics();
        s.setColor(new Color(0xf5a623));
        s.fillRect(0, (HEIGHT - PIECE) / 2, PIECE, PIECE);
        String bgName = "bg" + mPuzzles + ".png";
        String sliderName = "slider" + mPuzzles + ".png";
        mImages.put(bgName, png(bg));
        mImages.put(sliderName, png(slider));
        mGapX = gapX;
        send(exchange, "application/json", ("{\"flag\":1,\"success\":{\"a\":\"img/" + bgName + "\",\"b\":\"img/" + sliderName + "\"}}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] image = mImages.get(path.substring(path.lastIndexOf('/') + 1));
        if (image == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, "image/png", image);
    }

    private void check(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        mLastCheck = body;
        Matcher matcher = X.matcher(body);
        boolean ok = matcher.find() && Math.abs(Integer.parseInt(matcher.group(1)) - mGapX) <= TOLERANCE;
        send(exchange, "application/json", ("{\"success\":{\"a\":" + (ok ? 1 : 0) + "}}").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
