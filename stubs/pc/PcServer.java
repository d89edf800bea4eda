/*
 * Stand-in for the PC streaming server, for start.sh: a plain Java program, run as
 * "java stubs/pc/PcServer.java [promocode]". It answers the app's discovery query on UDP port 3000,
 * streams JPEG frames of the requested size on TCP port 2677 with the versioned 8-byte header, and
 * prints the head tracking that libmivonor sends to UDP port 2678.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

/**
 * Stands in for the PC side of the streaming link so the app can be exercised without a real PC.
 * main starts two background threads, one printing head-tracking packets and one accepting frame
 * connections, then answers discovery queries on its own thread forever. Each accepted connection
 * gets its own thread, which reads the parameter line and then sends endlessly numbered JPEG
 * frames of the size asked for. The threads share no state besides the constants.
 */
public class PcServer {
    private static final int DISCOVERY_PORT = 3000;
    private static final int FRAMES_PORT = 2677;
    private static final int TRACKING_PORT = 2678;

    public static void main(String[] args) throws Exception {
        // The promocode field is appended only when a command-line argument is given, so without
        // one the reply carries no promocode entry at all.
        String reply = "obvatia_response;name=PC stand-in;protocol=5;tracking=5;frame-formats=jpeg;"
                + "improved-upscale-versions=2;" + (args.length > 0 ? "promocode=" + args[0] + ";" : "");
        // Both listeners start before the blocking discovery loop below, which never returns.
        new Thread(PcServer::receiveTracking).start();
        new Thread(() -> serveFrames()).start();
        try (DatagramSocket socket = new DatagramSocket(DISCOVERY_PORT)) {
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                socket.receive(query);
                String text = new String(query.getData(), 0, query.getLength(), StandardCharsets.UTF_8);
                System.out.println("PC: query from " + query.getAddress().getHostAddress() + ": " + text);
                byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
                // The answer goes to the sender's address but to port 3000, not to the query's
                // source port, so the app must be listening on 3000 to see it.
                socket.send(new DatagramPacket(answer, answer.length, query.getAddress(), DISCOVERY_PORT));
            }
        }
    }

    private static void serveFrames() {
        try (ServerSocket server = new ServerSocket(FRAMES_PORT)) {
            while (true) {
                Socket client = server.accept();
                // A thread per client lets several streams run at once; the accept loop ends only
                // on an IOException.
                new Thread(() -> stream(client)).start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Reads the parameter line, "mouseandroid W,H;key=value;...;frame-format=F;", then streams. */
    private static void stream(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            StringBuilder line = new StringBuilder();
            int c;
            // Reads byte by byte until the line holds "frame-format=" past its first character and
            // ends with ';', or the stream closes.
            while (!(line.indexOf("frame-format=") > 0 && line.charAt(line.length() - 1) == ';') && (c = in.read()) >= 0) {
                line.append((char) c);
            }
            System.out.println("PC: parameter line: " + line);
            // Takes the text between the first space and the first ';': "mouseandroid
            // 1280,720;..." gives "1280,720", hence width 1280 and height 720.
            String[] size = line.substring(line.indexOf(" ") + 1, line.indexOf(";")).split(",");
            int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int frame = 0; ; frame++) {
                Graphics2D g = image.createGraphics();
                g.setColor(Color.DARK_GRAY);
                g.fillRect(0, 0, width, height);
                g.setColor(Color.ORANGE);
                // The bar moves 8 pixels per frame and wraps: with width 1280, frame 170 puts it
                // at 1360 % 1280 = 80, and it is 128 pixels wide.
                g.fillRect(frame * 8 % width, 0, width / 10, height);
                g.drawString("frame " + frame, 10, 20);
                g.dispose();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", jpeg);
                // DataOutputStream writes big-endian, so each frame is the short 8, the short 0, a
                // 4-byte JPEG length, then the JPEG bytes.
                out.writeShort(8);
                out.writeShort(0);
                out.writeInt(jpeg.size());
                jpeg.writeTo(out);
                out.flush();
                // True for frame 0 as well, so the first frame is always reported.
                if (frame % 100 == 0) {
                    System.out.println("PC: sent frame " + frame + " (" + width + "x" + height + ")");
                }
                // About 30 frames a second at most, since encoding time adds to the 33 ms pause.
                Thread.sleep(33);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("PC: stream ended: " + e);
        }
    }

    /** Prints one packet a second: 16 bytes are a quaternion x, y, z, w; 12 are yaw, pitch, roll. */
    private static void receiveTracking() {
        try (DatagramSocket socket = new DatagramSocket(TRACKING_PORT)) {
            byte[] buffer = new byte[64];
            long printed = 0;
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // Packets arriving within a second of the last print are received but not shown.
                if (System.currentTimeMillis() - printed < 1000) {
                    continue;
                }
                printed = System.currentTimeMillis();
                // ByteBuffer reads big-endian floats; a 16-byte packet is read as four floats and
                // any other length as three.
                ByteBuffer data = ByteBuffer.wrap(buffer, 0, packet.getLength());
                System.out.println(packet.getLength() == 16
                        ? String.format("PC: head tracking quaternion x=%.3f y=%.3f z=%.3f w=%.3f",
                                data.getFloat(), data.getFloat(), data.getFloat(), data.getFloat())
                        : String.format("PC: head tracking angles yaw=%.3f pitch=%.3f roll=%.3f",
                                data.getFloat(), data.getFloat(), data.getFloat()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
