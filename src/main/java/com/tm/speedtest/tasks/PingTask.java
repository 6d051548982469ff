package com.tm.speedtest.tasks;

import android.os.Handler;

import com.tm.consent.DataCodec;
import com.tm.speedtest.SpeedTestConfig;
import com.tm.speedtest.result.PingResult;
import com.tm.speedtest2.AbstractTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the ping command ("ping [params] host") against the test host or the gateway.
 * Sends 302 when it starts and 304 with the {@link PingResult} when the command has ended.
 */
public class PingTask extends AbstractTask
{
    /**
     * Target of the ping
     */
    public enum PingMode
    {
        ICMP_URL, ICMP_GATEWAY
    }

    /**
     * Error code if the ping command could not be run (same as the command's own "other error" status)
     */
    private static final int ERROR_NOT_RUN = 2;

    private final Handler handler;

    private final String host;

    private final PingMode mode;

    private final SpeedTestConfig config;

    private volatile boolean running = true;

    private volatile Process process = null;

    public PingTask(Handler handler, String host, PingMode mode, SpeedTestConfig config)
    {
        this.handler = handler;
        this.host = host;
        this.mode = mode;
        this.config = config;
    }

    @Override
    public void run()
    {
        handler.sendEmptyMessage(302);

        StringBuilder response = new StringBuilder();
        int errorCode = 0;
        String errorMessage = "";
        BufferedReader reader = null;
        try
        {
            List<String> command = new ArrayList<>();
            command.add("ping");
            String params = config.getPingIcmpParams().trim();
            if (params.length() > 0)
            {
                command.addAll(Arrays.asList(params.split("\\s+")));
            }
            command.add(host);

            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            while (line != null && running)
            {
                response.append(line).append("\n");
                line = reader.readLine();
            }

            // exit status of ping: 0 = replies received, 1 = no reply, 2 = other error
            int exitValue = process.waitFor();
            if (exitValue != 0)
            {
                errorCode = exitValue;
                errorMessage = "ping exit status " + exitValue;
            }
        }
        catch (Exception e)
        {
            errorCode = ERROR_NOT_RUN;
            errorMessage = e.getMessage();
        }
        finally
        {
            DataCodec.closeQuietly(reader);
            if (process != null)
            {
                process.destroy();
            }
        }

        handler.obtainMessage(304, new PingResult(host, response.toString(), errorCode, errorMessage)).sendToTarget();
    }

    @Override
    public void interrupt()
    {
        running = false;
        Process current = process;
        if (current != null)
        {
            current.destroy();
        }
    }
}
