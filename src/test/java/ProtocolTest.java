/*
 * Builds wire frames with the nibble encoders ints, rgb and frame and writes them from the client
 * end. Results are read back by painting the panel into an 800x600 image and sampling pixels,
 * polling because drawing happens off the test thread. connect gives each test a fresh panel and
 * socket pair. Mouse events and file-dialog answers travel the other way and are read from in,
 * where a missing reply fails after the 5 s socket timeout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/**
 * Each job of the protocol through a real GraphicsPanel and NetServer, joined over a loopback
 * socket as GraphicsServer joins them. Client sockets are left open: a reset would make the
 * reader exit the JVM.
 */
public class ProtocolTest
{
    /**
     * 24-bit RGB values, comparable with pixel's result because pixel masks off the alpha byte.
     */
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00;

    private GraphicsPanel panel;
    private OutputStream out;
    private DataInputStream in;

    @Before
    public void connect() throws IOException
    {
        ServerSocket server = new ServerSocket(0);
        // The client connects before accept is called; the connection waits in the server socket's
        // queue until accept returns the server-side end that the panel is given.
        Socket client = new Socket("localhost", server.getLocalPort());
        client.setSoTimeout(5000);
        panel = new GraphicsPanel();
        panel.startNetServer(server.accept());
        server.close();
        out = client.getOutputStream();
        in = new DataInputStream(client.getInputStream());
    }

    /** Four nibbles for each value. */
    static int[] ints(int... values)
    {
        // Each value becomes four nibbles, high first, so only its low 16 bits are kept; for
        // example 300 = 0x12C gives 0,1,2,12.
        int[] n = new int[values.length * 4];
        for (int i = 0; i < n.length; ++i)
            n[i] = (values[i / 4] >> (12 - 4 * (i % 4))) & 15;
        return n;
    }

    /** Six nibbles of a 24-bit colour. */
    static int[] rgb(int c)
    {
        int[] n = new int[6];
        // For example YELLOW, 0xFFFF00, gives 15,15,15,15,0,0.
        for (int i = 0; i < 6; ++i)
            n[i] = (c >> (20 - 4 * i)) & 15;
        return n;
    }

    /** A frame: 255, a four-nibble length, then the type and the parts' nibbles. */
    static byte[] frame(int type, int[]... parts)
    {
        // Every entry is written as one byte, and the length counts the type byte too; for example
        // frame(type, rgb(RED)) has a 7-byte body and comes out as 255,0,0,0,7,type,15,15,0,0,0,0.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(type);
        for (int[] part : parts)
            for (int v : part)
                body.write(v);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(255);
        for (int v : ints(body.size()))
            f.write(v);
        f.writeBytes(body.toByteArray());
        return f.toByteArray();
    }

    static int pixel(GraphicsPanel p, int x, int y)
    {
        // A fresh TYPE_INT_RGB image starts all zero, so an expected value of 0 in the tests means
        // black where nothing was drawn.
        BufferedImage im = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics g = im.createGraphics();
        p.paint(g);
        g.dispose();
        return im.getRGB(x, y) & 0xFFFFFF;
    }

    /** Polls for up to five seconds until the drawing thread has given the pixel that colour. */
    static void awaitPixel(GraphicsPanel p, int x, int y, int rgb) throws InterruptedException
    {
        // Up to 100 polls, 50 ms apart; the final assertEquals makes a timeout fail with the
        // expected and actual colours.
        for (int i = 0; i < 100 && pixel(p, x, y) != rgb; ++i)
            Thread.sleep(50);
        assertEquals(rgb, pixel(p, x, y));
    }

    private void send(byte[]... frames) throws IOException
    {
        for (byte[] f : frames)
            out.write(f);
    }

    /**
     * xy holds x,y pairs in turn.
     */
    private static void assertPixels(GraphicsPanel p, int rgb, int... xy)
    {
        for (int i = 0; i < xy.length; i += 2)
            assertEquals(rgb, pixel(p, xy[i], xy[i + 1]));
    }

    @Test
    public void drawsShapesInTheDrawingColour() throws Exception
    {
        // The three outline points are black inside: 20,20 is the middle of the rectangle outline,
        // 110,20 the middle of the oval outline, and 210,11 lies one pixel below the line.
        send(frame(GraphicsPanel.SET_DRAWING_COLOR, rgb(RED)),
            frame(GraphicsPanel.DRAW_RECTANGLE, ints(10, 10, 20, 20)),
            frame(GraphicsPanel.FILL_REACTANGLE, ints(50, 10, 20, 20)),
            frame(GraphicsPanel.DRAW_OVAL, ints(100, 10, 20, 20)),
            frame(GraphicsPanel.FILL_OVAL, ints(150, 10, 20, 20)),
            frame(GraphicsPanel.DRAW_LINE, ints(200, 10, 220, 10)));
        // The line is the last frame sent, so the test waits on it and then samples the other
        // shapes once.
        awaitPixel(panel, 210, 10, RED);
        assertPixels(panel, RED, 10, 20, 60, 20, 110, 10, 160, 20);
        assertPixels(panel, 0, 20, 20, 110, 20, 210, 11);
    }

    @Test
    public void drawsPixelsAndStrings() throws Exception
    {
        // The string's text is two characters, each sent as a high then a low nibble, the same
        // layout the file-path reply uses.
        send(frame(GraphicsPanel.SET_PIXEL, ints(5, 6), rgb(GREEN)),
            frame(GraphicsPanel.SET_DRAWING_COLOR, rgb(BLUE)),
            frame(GraphicsPanel.DRAW_STRING, ints(300, 100), new int[] { 4, 8, 6, 9 }));
        awaitPixel(panel, 5, 6, GREEN);
        boolean drawn = false;
        // Glyph shapes depend on the font, so the test looks for any blue pixel in a box just
        // above and to the right of the baseline point 300,100, retrying for up to 5 s.
        for (int i = 0; i < 100 && !drawn; ++i, Thread.sleep(50))
            for (int x = 300; x < 330; ++x)
                for (int y = 85; y <= 100; ++y)
                    drawn |= pixel(panel, x, y) == BLUE;
        assertTrue("no pixel of the string near 300,100", drawn);
    }

    @Test
    public void clearsToTheBackgroundColour() throws Exception
    {
        // CLEAR_REACTANGLE uses the background colour current when it arrives, so 15,15 turns blue
        // while 50,50 keeps the red fill and the far pixels keep the yellow of the earlier CLEAR.
        send(frame(GraphicsPanel.SET_BACKGROUND_COLOR, rgb(YELLOW)),
            frame(GraphicsPanel.CLEAR),
            frame(GraphicsPanel.SET_DRAWING_COLOR, rgb(RED)),
            frame(GraphicsPanel.FILL_REACTANGLE, ints(0, 0, 100, 100)),
            frame(GraphicsPanel.SET_BACKGROUND_COLOR, rgb(BLUE)),
            frame(GraphicsPanel.CLEAR_REACTANGLE, ints(10, 10, 20, 20)));
        awaitPixel(panel, 15, 15, BLUE);
        assertPixels(panel, RED, 50, 50);
        assertPixels(panel, YELLOW, 400, 300, 799, 599);
    }

    @Test
    public void drawsSpritePixelForPixel() throws Exception
    {
        // The four colours fill the 2x2 sprite row by row from 100,200; the pixels just outside it
        // stay black.
        send(frame(GraphicsPanel.DRAW_SPRITE, ints(100, 200, 2, 2), rgb(RED), rgb(GREEN), rgb(BLUE), rgb(YELLOW)));
        awaitPixel(panel, 101, 201, YELLOW);
        assertPixels(panel, RED, 100, 200);
        assertPixels(panel, GREEN, 101, 200);
        assertPixels(panel, BLUE, 100, 201);
        assertPixels(panel, 0, 102, 200, 100, 202, 99, 199);
    }

    @Test
    public void sendsMouseEvents() throws Exception
    {
        // Events are dispatched only once the panel has a mouse listener, waiting up to 5 s for
        // one.
        for (int i = 0; i < 100 && panel.getMouseListeners().length == 0; ++i)
            Thread.sleep(50);
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 300, 45, 1, false, MouseEvent.BUTTON1));
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, 300, 45, 1, false, MouseEvent.BUTTON1));
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, 7, 599, 1, false, MouseEvent.BUTTON3));
        // Three reply frames of 15 bytes each: 255, read as -1 from a signed byte, then the length
        // 10 and a ten-byte body. Each body ends with x then y in four nibbles: 300 and 45 give
        // 0,1,2,12 and 0,0,2,13, while 7 and 599 give 0,0,0,7 and 0,2,5,7.
        byte[] got = new byte[45];
        in.readFully(got);
        assertArrayEquals(new byte[] {
            -1, 0, 0, 0, 10, 1, 1, 0, 1, 2, 12, 0, 0, 2, 13,
            -1, 0, 0, 0, 10, 2, 1, 0, 1, 2, 12, 0, 0, 2, 13,
            -1, 0, 0, 0, 10, 3, 3, 0, 0, 0, 7, 0, 2, 5, 7 }, got);
    }

    private JFileChooser awaitChooser() throws InterruptedException
    {
        // Up to 200 polls, 50 ms apart, take the first showing JDialog, whose first content
        // component is cast to the chooser.
        for (int i = 0; i < 200; ++i, Thread.sleep(50))
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    return (JFileChooser)((JDialog)w).getContentPane().getComponent(0);
        throw new AssertionError("no file dialog");
    }

    @Test
    public void requestFileSendsChosenPathOrNothing() throws Exception
    {
        File f = File.createTempFile("chosen", ".txt");
        f.deleteOnExit();
        send(frame(GraphicsPanel.REQUEST_FILE));
        JFileChooser fc = awaitChooser();
        // The selection is made on the event thread through invokeAndWait, as the chooser is a
        // Swing component.
        SwingUtilities.invokeAndWait(() -> { fc.setSelectedFile(f); fc.approveSelection(); });
        String path = f.getCanonicalPath();
        // The reply has a 6-byte header of 255, four length nibbles and type 10, followed by two
        // nibbles per path character.
        byte[] got = new byte[path.length() * 2 + 6];
        in.readFully(got);
        // Framing zeros gives the right header for length 1 + 2n; the nibble pairs are then
        // written over the zeros from index 6.
        byte[] expected = frame(10, new int[path.length() * 2]);
        for (int i = 0; i < path.length(); ++i)
        {
            expected[i * 2 + 6] = (byte)(path.charAt(i) >> 4);
            expected[i * 2 + 7] = (byte)(path.charAt(i) & 15);
        }
        assertArrayEquals(expected, got);

        send(frame(GraphicsPanel.REQUEST_FILE));
        JFileChooser cancelled = awaitChooser();
        SwingUtilities.invokeAndWait(cancelled::cancelSelection);
        // A cancelled dialog sends nothing, so a later pixel is awaited to show that the panel has
        // moved past the request, and an empty input stream then shows no reply was written.
        send(frame(GraphicsPanel.SET_PIXEL, ints(1, 1), rgb(GREEN)));
        awaitPixel(panel, 1, 1, GREEN);
        assertEquals(0, in.available());
    }

    @Test
    public void drawsNothingAfterTerminate() throws Exception
    {
        send(frame(GraphicsPanel.SET_PIXEL, ints(1, 1), rgb(GREEN)),
            frame(GraphicsPanel.TERMINATE),
            frame(GraphicsPanel.SET_PIXEL, ints(2, 2), rgb(GREEN)));
        awaitPixel(panel, 1, 1, GREEN);
        // An absence cannot be polled for, so the test gives the panel 500 ms to wrongly draw 2,2
        // before checking it is still black.
        Thread.sleep(500);
        assertPixels(panel, 0, 2, 2);
    }

    @Test
    public void readerSkipsAndDropsBadFrames() throws Exception
    {
        byte[] dropped = frame(GraphicsPanel.FILL_REACTANGLE, ints(20, 0, 10, 10));
        // Index 10 is the first nibble of the second value; 16 does not fit in a nibble, and the
        // black 25,5 below shows this frame is dropped.
        dropped[10] = 16;
        byte[] cut = frame(GraphicsPanel.FILL_REACTANGLE, ints(40, 0, 10, 10));
        byte[] split = frame(GraphicsPanel.FILL_REACTANGLE, ints(100, 0, 10, 10));
        // Junk before the first 255, a header whose length has a nibble of 16, a 12-byte cut-off
        // frame and a frame of length zero are all passed over. The fills at 0, 60 and 80 that
        // follow them are still drawn, while the cut frame at 40 is lost.
        send(new byte[] { 3, 7, 16, (byte)200 },
            frame(GraphicsPanel.SET_DRAWING_COLOR, rgb(RED)),
            new byte[] { -1, 0, 16, -1, 0, 0 },
            frame(GraphicsPanel.FILL_REACTANGLE, ints(0, 0, 10, 10)),
            dropped,
            Arrays.copyOf(cut, 12),
            frame(GraphicsPanel.FILL_REACTANGLE, ints(60, 0, 10, 10)),
            new byte[] { -1, 0, 0, 0, 0 },
            frame(GraphicsPanel.FILL_REACTANGLE, ints(80, 0, 10, 10)));
        // The last frame arrives eight bytes at a time with pauses, so 105,5 turning red shows
        // that frames are joined across separate reads.
        for (int i = 0; i < split.length; i += 8)
        {
            out.write(split, i, Math.min(8, split.length - i));
            out.flush();
            Thread.sleep(20);
        }
        awaitPixel(panel, 105, 5, RED);
        assertPixels(panel, RED, 5, 5, 65, 5, 85, 5);
        assertPixels(panel, 0, 25, 5, 45, 5);
    }

    @Test
    public void panelDropsShortAndOutOfBufferMessages() throws Exception
    {
        // A fill with three values, a pixel at x 900 beyond the 800-wide buffer, a sprite with too
        // few colours and a zero-width sprite leave 0,0 black. The sprite at 799,599 is not
        // dropped: its in-buffer corner still turns green. The blue pixel is sent last and is the
        // one waited on.
        send(frame(GraphicsPanel.SET_BACKGROUND_COLOR, rgb(RED)),
            frame(GraphicsPanel.CLEAR_REACTANGLE, ints(0, 0, 10)),
            frame(GraphicsPanel.SET_PIXEL, ints(900, 5), rgb(RED)),
            frame(GraphicsPanel.DRAW_SPRITE, ints(0, 0, 2, 2), rgb(RED)),
            frame(GraphicsPanel.DRAW_SPRITE, ints(0, 0, 0, 5)),
            frame(GraphicsPanel.DRAW_SPRITE, ints(799, 599, 2, 2), rgb(GREEN), rgb(RED), rgb(RED), rgb(RED)),
            frame(GraphicsPanel.SET_PIXEL, ints(5, 5), rgb(BLUE)));
        awaitPixel(panel, 5, 5, BLUE);
        assertPixels(panel, GREEN, 799, 599);
        assertPixels(panel, 0, 0, 0);
    }
}
