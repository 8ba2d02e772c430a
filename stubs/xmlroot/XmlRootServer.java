/*
 * Stand-in for the XML root web server, which can't be had here. It serves one folder (the one
 * release of the XML root files this project holds, src/main/xml by default) at
 * http://xmlroot.example/private/java/fesa/<version>/xml/<file> for whatever version is asked,
 * so every version is answered with that same release. It listens on 127.0.0.1 and acts as the
 * HTTP proxy of the programs, started with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>:
 *
 *   java -cp 'target/classes:target/lib/*' xmlroot.XmlRootServer [folder] [port]
 */
package xmlroot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlRootServer implements HttpHandler
{
    public static final int DEFAULT_PORT = 8931;

    private static final Pattern XML_ROOT_FILE =
        Pattern.compile("/private/java/fesa/[^/]+/xml/+([^/]+)");

    private File _folder;

    public XmlRootServer(File folder)
    {
        _folder = folder;
    }

    public static HttpServer start(File folder, int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new XmlRootServer(folder));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        Matcher m = XML_ROOT_FILE.matcher(exchange.getRequestURI().getPath());
        File file = m.matches() ? new File(_folder, m.group(1)) : null;
        if (file == null || !file.isFile() || !exchange.getRequestMethod().equals("GET"))
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, content.length);
        OutputStream out = exchange.getResponseBody();
        out.write(content);
        out.close();
    }

    public static void main(String[] args) throws IOException
    {
        File folder = new File(args.length > 0 ? args[0] : "src/main/xml");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        start(folder, port);
        System.out.println("Serving " + folder + " as the XML root on 127.0.0.1:" + port);
    }
}
