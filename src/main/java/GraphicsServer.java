import java.awt.Dimension;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JFrame;

/**
 * Start: shows a GraphicsPanel in a window, accepts one client and hands its socket to the panel.
 * Arguments: [port] [-d], where -d prints every byte the reader reads.
 */
public class GraphicsServer
{
	/**
	 * Static so the reader can consult it; it is set only from -d, before the socket is handed
	 * over.
	 */
	public static boolean DisplayBytes = false;

    public static void main(String[] args) throws IOException
    {
        int port = 5000;
        // Arguments may come in any order; anything other than -d must parse as a port number, and
        // the last one wins.
        for (String arg : args)
        {
            if (arg.equals("-d"))
                DisplayBytes = true;
            else
                port = Integer.parseInt(arg);
        }
        
        GraphicsPanel panel = new GraphicsPanel();
        // The window is sized to the back buffer.
        panel.setPreferredSize(new Dimension(800, 600));
        JFrame frame = new JFrame("Graphics Server");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);
        
        System.out.println("Listening on port " + port);
        ServerSocket server = new ServerSocket(port);
        // Blocks until a client connects, with the window already showing.
        Socket s = server.accept();
        // Only one client is served.
        server.close();
        panel.startNetServer(s);
    }
}
