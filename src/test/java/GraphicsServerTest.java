/*
 * Runs GraphicsServer.main on its own thread with a free port and -d, connects as its one client
 * and sends a red filled square followed by a repaint. It then finds the panel among the open
 * frames and waits for a pixel inside the square to turn red. Standard output is captured so the
 * -d trace can be checked. Both the output stream and the static DisplayBytes flag are restored in
 * the finally block, since the flag stays set for every later test in the same JVM.
 */
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JFrame;

import org.junit.Test;

public class GraphicsServerTest
{
    @Test
    public void startShowsWhatTheClientDraws() throws Exception
    {
        // Binding port 0 lets the system pick a free port; it is closed again so that main can
        // bind the same number.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            new Thread(() ->
            {
                try
                {
                    GraphicsServer.main(new String[] { "" + port, "-d" });
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }).start();
            Socket client = null;
            // Connecting is retried every 50 ms because main opens its listening socket only after
            // building the window; the refusal is rethrown at the hundredth retry, some 5 seconds
            // in.
            for (int i = 0; client == null; ++i)
            {
                try
                {
                    client = new Socket("localhost", port);
                }
                catch (ConnectException e)
                {
                    if (i == 100)
                        throw e;
                    Thread.sleep(50);
                }
            }
            // The square spans 40 to 60 on each axis, so the pixel at 50,50 checked below lies
            // inside it.
            client.getOutputStream().write(ProtocolTest.frame(GraphicsPanel.SET_DRAWING_COLOR, ProtocolTest.rgb(ProtocolTest.RED)));
            client.getOutputStream().write(ProtocolTest.frame(GraphicsPanel.FILL_REACTANGLE, ProtocolTest.ints(40, 40, 20, 20)));
            client.getOutputStream().write(ProtocolTest.frame(GraphicsPanel.REPAINT));

            // The window is built before the port is listened on.
            GraphicsPanel panel = null;
            // The server's window is picked out from every frame in the JVM as the JFrame whose
            // first content component is a GraphicsPanel.
            for (Frame f : Frame.getFrames())
                if (f instanceof JFrame && ((JFrame)f).getContentPane().getComponent(0) instanceof GraphicsPanel)
                    panel = (GraphicsPanel)((JFrame)f).getContentPane().getComponent(0);
            ProtocolTest.awaitPixel(panel, 50, 50, ProtocolTest.RED);
            assertTrue(printed.toString().contains("rb = 255"));
        }
        finally
        {
            System.setOut(stdout);
            GraphicsServer.DisplayBytes = false;
        }
    }
}
