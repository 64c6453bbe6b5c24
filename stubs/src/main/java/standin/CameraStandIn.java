// Plain stand-in of the Wi-Fi camera (a device), so the plugin's camera client can run here.
package standin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

/**
 * Answers the camera client's UDP datagrams on 127.0.0.1. Start options are name=value arguments:
 * port, battery, charging, version, hwVer, mac, ip. While started it sends FPS frames a second, and
 * it stops streaming when no start command came for STREAM_MS.
 */
public class CameraStandIn implements Closeable {
    public static final int FPS = 10;
    static final long STREAM_MS = 3000;
    static final int WIDTH = 320, HEIGHT = 240;
    static final byte START = 1, STOP = 2, BATTERY = 3, INFO = 4, VERSION = 5, LIGHT = 6, OTA = 7;

    private final Properties opt = new Properties();
    private final DatagramSocket socket;
    private final Timer timer = new Timer("camera frames");
    private volatile String version;
    private volatile SocketAddress client;
    private volatile long lastStart;
    private int frame;
    private byte[] light;

    public static void main(String[] args) throws IOException {
        new CameraStandIn(args);
        System.out.println("camera stand-in listening on 127.0.0.1");
    }

    public CameraStandIn(String... args) throws IOException {
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            opt.setProperty(kv[0], kv[1]);
        }
        version = opt.getProperty("version", "V1.0.0");
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", Integer.parseInt(opt.getProperty("port", "8030"))));
        new Thread(this::receive, "camera commands").start();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - lastStart < STREAM_MS) send(client, START, frame(frame++));
            }
        }, 0, 1000 / FPS);
    }

    @Override
    public void close() {
        timer.cancel();
        socket.close();
    }

    private void receive() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                continue;
            }
            byte[] d = Arrays.copyOf(buf, p.getLength());
            SocketAddress from = p.getSocketAddress();
            switch (d[0]) {
                case START:
                    client = from;
                    lastStart = System.currentTimeMillis();
                    break;
                case STOP:
                    lastStart = 0;
                    break;
                case BATTERY:
                    send(from, BATTERY, new byte[]{(byte) (Boolean.parseBoolean(opt.getProperty("charging")) ? 1 : 0),
                            Byte.parseByte(opt.getProperty("battery", "80"))});
                    break;
                case INFO:
                    send(from, INFO, ("hwVer=" + opt.getProperty("hwVer", "HW1") + "\nversion=" + version
                            + "\nstaIP=" + opt.getProperty("ip", "127.0.0.1") + "\nstaMAC=" + opt.getProperty("mac", "02:00:00:00:00:01"))
                            .getBytes(StandardCharsets.UTF_8));
                    break;
                case VERSION:
                    send(from, VERSION, version.getBytes(StandardCharsets.UTF_8));
                    break;
                case LIGHT:
                    light = new byte[]{d[1], d[2]};
                    send(from, LIGHT, light);
                    break;
                case OTA:
                    String url = new String(d, 1, d.length - 1, StandardCharsets.UTF_8);
                    new Thread(() -> update(from, url)).start();
                    break;
            }
        }
    }

    /** Fetches the firmware, reporting percents, then takes the version at offset 28 of its header. */
    private void update(SocketAddress to, String url) {
        try {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            URLConnection c = new URL(url).openConnection();
            long length = c.getContentLengthLong();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    file.write(buf, 0, n);
                    send(to, OTA, new byte[]{(byte) Math.min(99, file.size() * 100 / length)});
                }
            }
            byte[] b = file.toByteArray();
            int end = 28;
            while (end < b.length && b[end] != 0) end++;
            version = new String(b, 28, end - 28, StandardCharsets.UTF_8);
            send(to, OTA, new byte[]{100});
        } catch (Exception e) {
            System.err.println("firmware fetch failed: " + e);
            send(to, OTA, new byte[]{(byte) 0xFF});
        }
    }

    /** A plain colour that changes and an angle that turns. */
    private static byte[] frame(int n) {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.getHSBColor(n / 30f, 0.6f, 0.9f));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(ByteBuffer.allocate(10).putShort((short) (n * 15 % 360)).putShort((short) WIDTH)
                    .putShort((short) HEIGHT).putInt(n).array());
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private void send(SocketAddress to, byte cmd, byte[] body) {
        byte[] d = new byte[body.length + 1];
        d[0] = cmd;
        System.arraycopy(body, 0, d, 1, body.length);
        try {
            socket.send(new DatagramPacket(d, d.length, to));
        } catch (IOException e) {
            System.err.println("camera stand-in send failed: " + e);
        }
    }
}
