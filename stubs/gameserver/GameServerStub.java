package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for a game's server (patch list and files, push token, log URLs), for tests and the
 * example only. Bound to 127.0.0.1 on a free port: GET serves the files under a folder (gzip when
 * the client asks for it), POST keeps the request's path and body and answers 200.
 */
public class GameServerStub
{
    /** One request that was posted. */
    public static class Posted
    {
        public final String path;
        public final String query;
        public final String body;

        Posted(String path, String query, String body)
        {
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private final File mRoot;
    private final List<Posted> mPosted = Collections.synchronizedList(new ArrayList<Posted>());
    private final List<String> mRequested = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer mServer;
    private int mPort = 0;

    public GameServerStub(File root)
    {
        mRoot = root;
    }

    /** Starts (again) on the same port once one was taken. */
    public synchronized void start() throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
        mServer.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                serve(exchange);
            }
        });
        mServer.start();
        mPort = mServer.getAddress().getPort();
    }

    public synchronized void stop()
    {
        if (mServer != null)
        {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** The base URL, like "http://127.0.0.1:PORT". */
    public String baseUrl()
    {
        return "http://127.0.0.1:" + mPort;
    }

    public File root()
    {
        return mRoot;
    }

    public List<Posted> posted()
    {
        synchronized (mPosted)
        {
            return new ArrayList<Posted>(mPosted);
        }
    }

    /** How many requests, of any method, asked for this path. */
    public int requests(String path)
    {
        return Collections.frequency(new ArrayList<String>(mRequested), path);
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            mRequested.add(path);
            if ("POST".equals(exchange.getRequestMethod()))
            {
                String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
                mPosted.add(new Posted(path, exchange.getRequestURI().getRawQuery(), body));
                send(exchange, 200, "OK".getBytes("UTF-8"), false);
                return;
            }
            File file = new File(mRoot, path).getCanonicalFile();
            if (!file.getPath().startsWith(mRoot.getCanonicalPath()) || !file.isFile())
            {
                send(exchange, 404, "Not Found".getBytes("UTF-8"), false);
                return;
            }
            String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            boolean gzip = acceptEncoding != null && acceptEncoding.contains("gzip");
            send(exchange, 200, Files.readAllBytes(file.toPath()), gzip);
        }
        finally
        {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body, boolean gzip) throws IOException
    {
        if (gzip)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(baos);
            gz.write(body);
            gz.close();
            body = baos.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(code, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] readAll(InputStream is) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff = new byte[8192];
        int len;
        while ((len = is.read(buff)) != -1)
        {
            baos.write(buff, 0, len);
        }
        return baos.toByteArray();
    }
}
