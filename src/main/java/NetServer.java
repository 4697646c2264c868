/*
 * Reads a socket's byte stream on its own thread and turns each framed message into an int array
 * on a queue shared with the drawing thread. A frame is a 255 byte, a 16-bit length as four bytes
 * of 0 to 15, high first, then that many bytes of 0 to 15. A state machine tracks the position in
 * the frame, dropping a partial frame when an out-of-range byte arrives and re-examining that byte
 * as a possible new start. End of stream queues a TERMINATE message; a read error queues one and
 * exits the process.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

public class NetServer implements Runnable
{
	/**
	 * Parser states: waiting for the marker, the four length nibbles, the body, and handing the
	 * finished body to the queue.
	 */
	private static final int SKIPPING = 0;
	private static final int GET_LENGTH1 = 1;
	private static final int GET_LENGTH2 = 2;
	private static final int GET_LENGTH3 = 3;
	private static final int GET_LENGTH4 = 4;
	private static final int READ_MESSAGE = 5;
	private static final int QUEUE_MESSAGE = 6;

    private Socket socket;
    private LinkedBlockingQueue<int[]> messageQueue;

    public NetServer(Socket s, LinkedBlockingQueue<int[]> mq) throws IOException
    {
        socket = s;
        messageQueue = mq;
        // The reader thread starts as soon as the object is built, so the queue must already
        // exist.
        new Thread(this).start();
    }

    public void run()
    {
    	InputStream input = null;
        try 
    	{
            input = socket.getInputStream();
        } catch (IOException e) 
        {
            System.out.println(e.getMessage());
            System.exit(-1);
        }
    	
    	int readByte = -1;
        try {
            
            readByte = input.read();
            // Each byte read is printed while the DisplayBytes flag of GraphicsServer is set.
            if (GraphicsServer.DisplayBytes)
				System.out.println("rb = " + readByte);
            
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            int[] message = {GraphicsPanel.TERMINATE};
            messageQueue.add(message);
            // System.exit ends the process at once, whether or not the queued TERMINATE is ever
            // drawn.
            System.exit(-1);
        }
    	int state = SKIPPING;
    	int message_length = 0;
    	int read_index = 0;
    	int[] buffer = null;
    	// False means the current byte is handled again in the new state instead of reading the
    	// next one.
    	boolean readNext = true;
    	
    	// A read of -1 (end of stream) ends the loop, and a partly read message is discarded.
    	while(readByte != -1)
    	{
    		readNext = true;
    		switch(state)
    		{
    		case SKIPPING:
    			if (readByte == 255)
    			{
    				state = GET_LENGTH1;
                    message_length = 0;
    			}
    			break;
    		case GET_LENGTH1:
    			if (readByte > 15)
    			{
    				state = SKIPPING;
    				// Not consuming the byte lets a 255 that broke off one frame start the next.
    				readNext = false;
    				break;
    			}
    			message_length |= (readByte << 12);
    			state = GET_LENGTH2;
    			break;
    		case GET_LENGTH2:
    			if (readByte > 15)
    			{
    				state = SKIPPING;
    				readNext = false;
    				break;
    			}
    			message_length |= (readByte << 8);
    			state = GET_LENGTH3;
    			break;
    		case GET_LENGTH3:
    			if (readByte > 15)
    			{
    				state = SKIPPING;
    				readNext = false;
    				break;
    			}
    			message_length |= (readByte << 4);
    			state = GET_LENGTH4;
    			break;	
    		case GET_LENGTH4:
    			if (readByte > 15)
    			{
    				state = SKIPPING;
    				readNext = false;
    				break;
    			}
    			message_length |= readByte;
    			// A zero length has no command to queue, so the frame is ignored.
    			if (message_length == 0)
    			{
    				state = SKIPPING;
    				break;
    			}
    			read_index  = 0;
    			state = READ_MESSAGE;
    			// A fresh array per message, so queued arrays are never overwritten by later
    			// reads. Bytes 255, 0, 0, 0, 1, 1 yield the array {1}, a CLEAR.
    			buffer = new int[message_length];
    			break;
    		case READ_MESSAGE:
    			if (read_index < message_length)
    			{
    				if (readByte > 15)
    				{
    					state = SKIPPING;
    					readNext = false;
    					break;
    				}
    				buffer[read_index] = readByte;
    				read_index++;
    				if (read_index == message_length)
    				{
    					// The queue step runs without reading, so a complete message is delivered
    					// even if no further byte ever arrives.
    					readNext = false;
    					state = QUEUE_MESSAGE;
    				}
    			}
    			break;
    		case QUEUE_MESSAGE:
    			// readNext stays true here, so the next byte is read and examined in SKIPPING.
    			messageQueue.add(buffer);
    			state = SKIPPING;
    			break;     		
    		}//switch 
    		if (readNext)
            {
                try {
                    readByte = input.read();
                    if (GraphicsServer.DisplayBytes)
						System.out.println("rb = " + readByte);
                    
                } catch (IOException ex) {
                    int[] message = {GraphicsPanel.TERMINATE};
                    messageQueue.add(message);
                    System.out.println(ex.getMessage());
                    System.exit(-1);
                }
            }
    	}//while
    	// The peer has closed: the drawing thread stops once it has drawn what was queued.
    	int[] message = {GraphicsPanel.TERMINATE};
    	messageQueue.add(message);
    	try {
    	    socket.close();
    	} catch (IOException ex) {
    	    System.out.println(ex.getMessage());
    	}
    }
}
