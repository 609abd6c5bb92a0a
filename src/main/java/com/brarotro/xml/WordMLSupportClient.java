package com.brarotro.xml;

import com.brarotro.tools.text.Redline;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Category;

/**
 * Client of the WordML support server: sends print (PDF) and diff requests to the registered
 * servers, one after the other, or runs them in this process when no server is registered.
 */
public final class WordMLSupportClient {

    public static final int ACT_TOPDF = 0;
    public static final int ACT_DIFF = 1;
    /** Internal action of the server; requests carry one byte, so no extra action reaches 256. */
    public static final int ACT_KILLWORD = 256;

    private static Category log = Category.getInstance(WordMLSupportClient.class);

    private static Vector servers = new Vector();
    private static int next = 0;

    private WordMLSupportClient() {
    }

    /**
     * Registers a support server; ssl connects over SSL.
     */
    public static void addRemoteServer(String host, int port, boolean ssl) {
        servers.add(new Object[] { host, Integer.valueOf(port), Boolean.valueOf(ssl) });
    }

    /**
     * Prints the WordML document to PDF.
     */
    public static byte[] topdf(String home, String wordml) {
        if (servers.isEmpty()) {
            return WordMLToPdf.topdf(home, wordml);
        }
        return send(ACT_TOPDF, wordml);
    }

    /**
     * Compares two WordML documents and returns the comparison in JSP encoding.
     */
    public static String wordDiff(String home, String oldXml, String newXml) {
        if (servers.isEmpty()) {
            return Redline.wordDiff(home, oldXml, newXml);
        }
        return new String(send(ACT_DIFF, oldXml + WordMLSupportServer.cutCode + newXml), StandardCharsets.UTF_8);
    }

    private static byte[] send(int action, String data) {
        Object[] server;
        synchronized (servers) {
            server = (Object[]) servers.get(next);
            next = (next + 1) % servers.size();
        }
        String name = server[0] + ":" + server[1];
        Socket socket = null;
        try {
            int port = ((Integer) server[1]).intValue();
            socket = ((Boolean) server[2]).booleanValue()
                ? SSLSocketFactory.getDefault().createSocket((String) server[0], port)
                : new Socket((String) server[0], port);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            out.write(action);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] result = new byte[in.readInt()];
            in.readFully(result);
            return result;
        } catch (Exception e) {
            log.error("WordML support server " + name + " failed: " + e, e);
            throw new RuntimeException("WordML support server " + name + " failed: " + e);
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                log.warn("Cannot close socket: " + e.getMessage());
            }
        }
    }
}
