// Stand-in for the title update web API and the host of its files, not the real service.
// Run: java stubs/UpdateServer.java <port> <folder>, where <folder>/<MEDIAID>/<file> is a title update for that media ID.
// The program reaches it through the JVM's proxy settings: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateServer {

    static File folder;

    public static void main(String[] args) throws Exception {
        folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/XGEU/API.php", UpdateServer::api);
        server.createContext("/files/", UpdateServer::file);
        server.start();
        System.out.println("Update API stand-in on port " + args[0] + ", catalogue " + folder.getAbsolutePath());
    }

    static void api(HttpExchange ex) throws java.io.IOException {
        String id = null;
        String query = ex.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("ID=") && pair.length() > 3) {
                id = pair.substring(3).toUpperCase();
            }
        }
        String json;
        File update = id == null ? null : latest(new File(folder, id));
        if (id == null) {
            json = "{\"status\":\"No Media-ID given\"}";
        } else if (update == null) {
            json = "{\"status\":\"Not Found\"}";
        } else {
            String url;
            try {
                url = new URI("http", ex.getRequestHeaders().getFirst("Host"), "/files/" + id + "/" + update.getName(), null, null).toASCIIString();
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            json = "{\"status\":\"ok\",\"title\":" + quote(update.getName()) + ",\"date\":" + quote(new SimpleDateFormat("yyyy-MM-dd").format(new Date(update.lastModified())))
                    + ",\"size\":" + quote(readable(update.length())) + ",\"url\":" + quote(url) + "}";
        }
        send(ex, 200, json.getBytes("UTF-8"));
    }

    static void file(HttpExchange ex) throws java.io.IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        File f = parts.length == 4 ? new File(new File(folder, parts[2]), parts[3]) : null;
        if (f == null || !f.isFile()) {
            send(ex, 404, "Not Found".getBytes("UTF-8"));
            return;
        }
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    // the newest file in a media ID's folder is its latest title update
    static File latest(File dir) {
        File newest = null;
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isFile() && (newest == null || f.lastModified() > newest.lastModified())) {
                newest = f;
            }
        }
        return newest;
    }

    static String readable(long bytes) {
        String[] units = {"bytes", "KB", "MB", "GB"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " bytes" : String.format("%.2f %s", value, units[unit]);
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
