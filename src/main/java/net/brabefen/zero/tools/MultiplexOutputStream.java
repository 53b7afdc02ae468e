/*
 * Fans each written byte out to several output streams, and can wrap System.out and System.err so
 * console output also reaches extra streams. writeInputToOutput copies one stream into another
 * until the input ends.
 */
package net.brabefen.zero.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class MultiplexOutputStream extends OutputStream
{
    private OutputStream[] streams;
    public MultiplexOutputStream(OutputStream... outputStreams)
    {
        streams = outputStreams;
    }
    
    @Override
    public void write(int b) throws IOException
    {
        // Streams receive each byte in the order they were given.
        for (OutputStream stream : streams)
            stream.write(b);
    }
    
    @Override
    public void flush() throws IOException
    {
        for (OutputStream stream : streams)
            stream.flush();
    }
    
    /**
     * Copies byte by byte until read returns -1. close closes only is, and os is left open. I/O
     * errors are printed, not thrown.
     */
    public static void writeInputToOutput(InputStream is, OutputStream os, boolean close)
    {
        try
        {
            int read = 0;
            
            while ((read = is.read()) != -1)
                os.write(read);
           
            if (close)
                is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    public static void multiplexConsole(OutputStream... outputStreams)
    {
        // Each new console stream writes to the given streams first, then to the original
        // System.out or System.err, which is captured before being replaced. The given streams
        // therefore receive both outputs.
        OutputStream[] outStreams = new OutputStream[outputStreams.length + 1];
        System.arraycopy(outputStreams, 0, outStreams, 0, outputStreams.length);
        outStreams[outputStreams.length] = System.out;
        
        OutputStream[] errStreams = new OutputStream[outputStreams.length + 1];
        System.arraycopy(outputStreams, 0, errStreams, 0, outputStreams.length);
        errStreams[outputStreams.length] = System.err;
        
        System.setOut(new PrintStream(new MultiplexOutputStream(outStreams)));
        System.setErr(new PrintStream(new MultiplexOutputStream(errStreams)));
    }
}
