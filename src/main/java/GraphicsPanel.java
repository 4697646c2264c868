/*
 * Renders a remote drawing protocol into an 800x600 back buffer and reports mouse presses,
 * releases and clicks back over the same socket. After startNetServer, a NetServer thread decodes
 * framed bytes into int arrays of nibbles and puts them on mqueue, and run takes each array and
 * executes processMessage on the Swing event thread. The first value of an array selects the
 * command, and later values are read four nibbles per coordinate, six per color and two per
 * character. Commands draw only into the buffer, and paint copies the buffer to the screen when
 * Swing asks or a REPAINT message schedules it. Outgoing frames use the same layout: a 0xFF byte,
 * a 16-bit length as four nibbles, then that many values.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class GraphicsPanel extends JPanel implements Runnable, MouseListener
{
  	/**
  	 * Command codes matched against the first value of each incoming message; that value arrives
  	 * as one nibble, so codes stay within 0 to 15.
  	 */
  	public static final int CLEAR = 1;
	public static final int SET_BACKGROUND_COLOR = 2;
	public static final int SET_PIXEL = 3;
	public static final int DRAW_SPRITE = 4;
	public static final int DRAW_STRING = 5;
	public static final int SET_DRAWING_COLOR = 6;
	public static final int DRAW_RECTANGLE = 7;
	public static final int FILL_REACTANGLE = 8;
	public static final int CLEAR_REACTANGLE = 9;
	public static final int DRAW_OVAL = 10;
	public static final int FILL_OVAL = 11;
	public static final int REPAINT = 12;
	public static final int DRAW_LINE = 13;
    public static final int REQUEST_FILE = 14;

    public static final int TERMINATE = 15;
	
	/**
	 * Back buffer that every drawing command writes into and paint copies to the screen; its
	 * 800x600 size bounds the pixel clipping below.
	 */
	private BufferedImage im1;
	/**
	 * Keeps its drawing color and background color between messages, so SET_DRAWING_COLOR and
	 * SET_BACKGROUND_COLOR affect all later shapes and clears.
	 */
	private Graphics2D im1_graphics;
	private NetServer ns = null;
	private Socket sendSocket;
	private OutputStream sendOutputStream;
	/**
	 * Fifteen-byte frame reused for every mouse event: marker, length, then event kind, button,
	 * and x and y as four nibbles each.
	 */
	private byte[] mouseMessage;
    /**
     * Filled by the NetServer reader thread and drained by run, so socket reading never waits on
     * drawing.
     */
    private LinkedBlockingQueue<int[]> mqueue;
    /**
     * Cleared by TERMINATE or a failed command, which ends the run loop after the current message.
     */
    private boolean running;

    public GraphicsPanel()
    {
        im1 = new BufferedImage(800,600,BufferedImage.TYPE_INT_RGB);
        im1_graphics = im1.createGraphics();
        mqueue = new LinkedBlockingQueue<>();
	}

    /**
     * Must run before any mouse event can be sent, because it builds the frame the mouse handlers
     * fill in.
     */
    public void startNetServer(Socket s) throws IOException
    {
        sendSocket = s;
        sendOutputStream = s.getOutputStream();
        mouseMessage = new byte[15];
        // 0xFF as a signed byte marks the frame start; bytes 1 to 4 carry the length 10 as nibbles
        // 0, 0, 0, 10, counting bytes 5 to 14.
        mouseMessage[0] = -1;
        mouseMessage[1] = 0;
        mouseMessage[2] = 0;
        mouseMessage[3] = 0;
        mouseMessage[4] = 10;
        mouseMessage[5] = 0;
        mouseMessage[6] = 0;
        mouseMessage[7] = 0;
        mouseMessage[8] = 0;
        mouseMessage[9] = 0;
        mouseMessage[10] = 0;
        mouseMessage[11] = 0;
        mouseMessage[12] = 0;
        mouseMessage[13] = 0;
        mouseMessage[14] = 0;
        
        // The drawing thread starts before the reader exists; it just waits on the empty queue
        // until NetServer adds messages.
        new Thread(this).start();
        try
        {
            ns = new NetServer(s, mqueue);
        }
        catch(IOException e)
        {
            System.out.println(e);
        }
    }
    
    /**When the pane is resized or first put on the screen, it calls its paint method
    * which in turn draws the back buffer to the screen.
    */
    public void paint(Graphics g)
    {
        g.drawImage(im1, 0, 0, this); //at location 0,0 draw the buffer
    }
   
    public void run()
    {
        running = true;
        // The listener is added only here, after startNetServer built mouseMessage, so the
        // handlers never write a null frame.
        addMouseListener(this);
        
    	while(running)
    	{  
    		int[] message = null;
            try
            {
                // When the timeout expires, poll returns null, which the loop skips before polling
                // again.
                message = mqueue.poll(1, TimeUnit.DAYS);
            }
            catch(InterruptedException ex)
            {
                System.err.println(ex.getMessage());
                // An interrupt ends the whole process, not just this thread.
                System.exit(-1);
            }
    		
    		if (message != null)
    		{
    			// Each message is handled on the event thread, which also paints the buffer and runs
    			// the file dialog, so a paint never sees half a message and a REPAINT is painted
    			// before the next message draws.
    			final int[] m = message;
    			try
    			{
    				SwingUtilities.invokeAndWait(() ->
    				{
    					try
    					{
    						processMessage(m);
    					}
    					catch(IOException ex)
    					{
    						// An IOException can only come from REQUEST_FILE (canonical path or
    						// socket write), and it stops the loop after this message.
    						running = false;
    					}
    				});
    			}
    			catch(InterruptedException | InvocationTargetException ex)
    			{
                    ex.printStackTrace();
                    running = false;
    			}
    		}
    	}
    }
    
    private void processMessage(int[] message) throws IOException
    {
        // An empty array has no command; codes not listed fall through the switch and are ignored.
        if (message.length == 0)
            return;
        int messageType = message[0];
        switch(messageType)
        {
            case CLEAR:
                // clearRect fills with the current background color, so an earlier
                // SET_BACKGROUND_COLOR decides the cleared color.
                im1_graphics.clearRect(0,0,800,600);
                break;
        
            case SET_BACKGROUND_COLOR:
                // Each length check drops a message too short for its fields, here the code plus
                // six color nibbles.
                if (message.length < 7)
                    break;
                int rgb = decodeRGB(message, 1);
                im1_graphics.setBackground(new Color(rgb));
                break;
        
            case SET_PIXEL:
            {
                // Code, x and y of four nibbles each, then six color nibbles; setRGB throws
                // outside the buffer, so such pixels are dropped.
                if (message.length < 15)
                    break;
                int x = decodeInt(message, 1);
                int y = decodeInt(message, 5);
                rgb = decodeRGB(message, 9);
                if (x >= 0 && x < im1.getWidth() && y >= 0 && y < im1.getHeight())
                    im1.setRGB(x, y, rgb);
                break;
            }
            
            case DRAW_SPRITE:
            {
                // Type, x, y, width and height (1 + 16 = 17 values), then six nibbles of color
                // per pixel, row by row from the top left.
                if (message.length < 17)
                    break;
                int x = decodeInt(message, 1);
                int y = decodeInt(message, 5);
                int w = decodeInt(message, 9);
                int h = decodeInt(message, 13);
                // The product is taken as long because w and h can each reach 65535, and 65535 *
                // 65535 * 6 overflows int. For w = 2 and h = 1 the message needs 17 + 12 = 29
                // values, and pixel (1, 0) reads its color from index 23. decodeInt never yields a
                // negative, so only the right and bottom need clipping.
                if (message.length < 17 + (long)w * h * 6)
                    break;
                // Pixels past the buffer's right or bottom edge are cut off.
                for (int j = 0; j < h && y + j < im1.getHeight(); ++j)
                    for (int i = 0; i < w && x + i < im1.getWidth(); ++i)
                        im1.setRGB(x + i, y + j, decodeRGB(message, 17 + (j * w + i) * 6));
                break;
            }
            
            case DRAW_STRING:
            {
                if (message.length < 9)
                    break;
                int x = decodeInt(message, 1);
                int y = decodeInt(message, 5);
                // The text is every remaining nibble pair; y is the baseline, as drawString uses
                // it.
                String s = decodeString(message, 9);
                im1_graphics.drawString(s, x, y);
                break;
            }
            
            case SET_DRAWING_COLOR:
            {
                if (message.length < 7)
                    break;
                rgb = decodeRGB(message, 1);
                im1_graphics.setColor(new Color(rgb));
                break;
            }
            
            case DRAW_RECTANGLE:
            {
                if (message.length < 17)
                    break;
                int x = decodeInt(message, 1);
                int y = decodeInt(message, 5);
                int w = decodeInt(message, 9);
                int h = decodeInt(message, 13);
                im1_graphics.drawRect(x, y, w, h);
                break;
            }
            
            case FILL_REACTANGLE:
            {
                if (message.length < 17)
                    break;
                int x = decodeInt(message, 1);
                int y = decodeInt(message, 5);
                int w = decodeInt(message, 9);
                int h = decodeInt(message, 13);
                im1_graphics.fillRect(x, y, w, h);
                break;
            }
            
            case CLEAR_REACTANGLE:
            {
                if (message.length < 17)
                    break;
                int x = decodeInt(message, 1);
                int y = decodeInt(message, 5);
                int w = decodeInt(message, 9);
                int h = decodeInt(message, 13);
                im1_graphics.clearRect(x, y, w, h);
                break;
            }
            
            case DRAW_OVAL:
            {
                if (message.length < 17)
                    break;
                int x = decodeInt(message, 1);
                int y = decodeInt(message, 5);
                int w = decodeInt(message, 9);
                int h = decodeInt(message, 13);
                im1_graphics.drawOval(x, y, w, h);
                break;
            }
            
            case FILL_OVAL:
            {
                if (message.length < 17)
                    break;
                int x = decodeInt(message, 1);
                int y = decodeInt(message, 5);
                int w = decodeInt(message, 9);
                int h = decodeInt(message, 13);
                im1_graphics.fillOval(x, y, w, h);
                break;
            }
            
            case REPAINT:
            	repaint();
            	break;
            	
            case DRAW_LINE:
            {
                if (message.length < 17)
                    break;
                int x = decodeInt(message, 1);
                int y = decodeInt(message, 5);
                // The last two values are the line's end point, not a width and height.
                int x1 = decodeInt(message, 9);
                int y1 = decodeInt(message, 13);
                im1_graphics.drawLine(x, y, x1, y1);
                break;            	
            }
        
            case REQUEST_FILE:
            {
                // Opens a modal dialog, and later messages wait until it is closed.
                JFileChooser fc = new JFileChooser();
                // Runs on the event thread, so paints and mouse events are still handled while the
                // dialog is open.
                int retval = fc.showOpenDialog(this);
                
                if (retval == JFileChooser.APPROVE_OPTION)
                {
                    File f = fc.getSelectedFile();
                    String path = f.getCanonicalPath();
                    // Reply frame: marker, four length nibbles, the value 10, then two nibbles per
                    // path char. For the path "/a" the array has 2 * 2 + 6 = 10 bytes and the
                    // length field is 5.
                    byte[] filemessage = new byte[path.length() * 2 + 6];
                    filemessage[0] = -1;
                    // The length counts byte 5 plus the two bytes per char.
                    convert16(filemessage, 1, path.length() * 2 + 1);
                    filemessage[5] = 10;
                    
                    for (int i = 0; i < path.length(); ++i)
                    {
                        int v = path.charAt(i);
                        // Each char goes out as high then low nibble of its low byte, the pairing
                        // decodeString reads.
                        filemessage[i * 2 + 6] = (byte)((v >> 4) & 15);
                        filemessage[i * 2 + 7] = (byte)(v & 15);
                    }
                    
                    sendSocket.getOutputStream().write(filemessage);
                }
                
                break;
            }            

            case TERMINATE:
                // Messages still queued behind TERMINATE are not drawn.
                running = false;
                break;
        }
    }
    
    /**
     * Combines four nibbles, most significant first, into 0 to 65535; for example 0, 3, 2, 0 gives
     * 0x320 = 800. Callers check the message length first, so the indexes stay in range.
     */
    private int decodeInt(int[] m, int start)
    {
        return (m[start] << 12) | (m[start + 1] << 8) | (m[start + 2] << 4) | m[start + 3];
    }
    
    /**
     * Joins nibble pairs into chars of 0 to 255; an odd last nibble is dropped, and no values left
     * gives an empty string.
     */
    private String decodeString(int[] m, int start)
    {
        StringBuilder sb = new StringBuilder();
        
        for (int c = start; c < m.length && c + 1 < m.length; c += 2)
            sb.append((char)((m[c] << 4) | m[c + 1]));
        
        return sb.toString();
    }
    
    /**
     * Packs six nibbles into a 24-bit RGB value; 15, 15, 0, 0, 0, 0 gives 0xFF0000, which Color
     * reads as pure red.
     */
    private int decodeRGB(int[] m, int start)
    {
        return (m[start] << 20) | (m[start + 1] << 16) | (m[start + 2] << 12) | (m[start + 3] << 8) | (m[start + 4] << 4) | m[start + 5];          
    }

	/**
	 * Event kinds are 1 for press, 2 for release and 3 for click; one shared frame works because
	 * Swing delivers these events one at a time on the event thread.
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		mouseMessage[5] = 3 ;
		mouseMessage[6] = (byte)(e.getButton() & 255);
		// x fills bytes 7 to 10 and y bytes 11 to 14, high nibble first.
		convert16(mouseMessage, 7, e.getX());
		convert16(mouseMessage, 11, e.getY());
		try 
		{
			sendSocket.getOutputStream().write(mouseMessage);
		} catch (IOException ex)
		{
            System.err.println(ex.getMessage());
		}
	}

	@Override
	public void mousePressed(MouseEvent e) 
	{
		mouseMessage[5] = 1;
		mouseMessage[6] = (byte) (e.getButton() & 255);
		convert16(mouseMessage, 7, e.getX());
		convert16(mouseMessage, 11, e.getY());
		try
		{
			sendSocket.getOutputStream().write(mouseMessage);
		}
		catch(IOException ex)
		{
            System.err.println(ex.getMessage());
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) 
	{
		mouseMessage[5] = 2;
		mouseMessage[6] = (byte) (e.getButton() & 255);
		convert16(mouseMessage, 7, e.getX());
		convert16(mouseMessage, 11, e.getY());
		try
		{
			sendSocket.getOutputStream().write(mouseMessage);
		}
		catch(IOException ex)
		{
            System.err.println(ex.getMessage());
		}
	}

	/**
	 * Enter and exit are not reported.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}
	
	/**
	 * Writes the low 16 bits of n as four nibbles, high first, the inverse of decodeInt; 800
	 * becomes 0, 3, 2, 0.
	 */
	private void convert16(byte[] m, int index, int n)
	{
		m[index] = (byte)((n >> 12) & 15);
		m[index + 1] = (byte) ((n >> 8) & 15);
		m[index + 2] = (byte) ((n >> 4) & 15);
		m[index + 3] = (byte)(n & 15);
	}
}
