/*
 * Sends a hand-built HTTP/1.1 request over a plain socket to the address and port, and passes the
 * raw response text to the handler. The text includes the status line and headers, and goes out
 * under the subclass's message code. Subclasses supply the method, path, port and message code,
 * and may extend buildRequest with more headers. Only one attempt is made, because the finally
 * block clears running. On an I/O error, whatever was received before it (possibly an empty
 * string) is still sent.
 */
package com.tm.speedtest2;

import android.os.Handler;

import com.tm.consent.DataCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Abstract task providing socket based http communication
 *
 */
abstract class SocketHttpTask extends AbstractTask
{
    /**
     * Indicator if this instance is running
     */
    private boolean running = true;

    /**
     * Remote address
     */
    private final String address;

    /**
     * Receives the response message
     */
    private final Handler handler;

    /**
     * The address is used both to connect and in the Host header.
     */
    SocketHttpTask(Handler statusHandler, final String address)
    {
        this.handler = statusHandler;
        this.address = address;
    }

    @Override
    public void interrupt()
    {
        // Only prevents an attempt that has not started yet; a connect or read already underway
        // continues.
        running = false;
    }


    @Override
    public void run()
    {
        // http request
        final String request = buildRequest().append("\r\n").toString();

        // response
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        // If interrupt ran before run, no attempt is made and an empty string is sent.
        while (running)
        {
            final Socket socket = new Socket();

            OutputStream outputStream = null;
            InputStream inputStream = null;
            try
            {
                // timeout
                socket.setSoTimeout(2000);
                // The connect wait and each blocking read are limited to 2000 ms; a read timeout
                // is an IOException and ends the attempt.
                socket.connect(new InetSocketAddress(address, this.getPort()), 2000);

                // buffer
                socket.setReceiveBufferSize(8 * 1024);

                // alive
                socket.setKeepAlive(false);

                // get streams
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                // write
                outputStream.write(request.getBytes());
                // getBytes uses the platform default charset.
                outputStream.flush();

                // read
                byte[] buffer = new byte[1024];
                int count = inputStream.read(buffer);

                // With Connection: close, the server ends the stream and read returns -1, which
                // ends this loop.
                while (count > 0)
                {
                    out.write(buffer, 0, count);
                    count = inputStream.read(buffer);
                }
                // set finish
                running = false;
            }
            catch (IOException error)
            {
                // ignored, the partial response is sent as it is
            }
            finally
            {
                DataCodec.closeQuietly(inputStream);
                DataCodec.closeQuietly(outputStream);
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    // nothing to do
                }
                // set running to false, no retries
                running = false;
            }
        }
        // Decoded with the default charset.
        final String responseString = out.toString();
        DataCodec.closeQuietly(out);
        // send message
        handler.obtainMessage(getMessageWhat(), responseString).sendToTarget();
    }


    StringBuilder buildRequest()
    {
        return new StringBuilder().append(getMethod()).append(" ").append(getPath()).append(" HTTP/1.1\r\n").append("Host: ").append(address).append(":").append(getPort()).append("\r\n").append("Connection: close\r\n")
                .append("Accept: */*\r\n");
    }

    /**
     * Used both to connect and in the Host header.
     */
    abstract int getPort();

    abstract String getPath();

    abstract String getMethod();

    abstract int getMessageWhat();
}
