// Stand-in for the Watchfaces community server, which is not available: a small server of its
// own with the API the app's Utils/WebServices calls. JDK 17 only, single-file source launch:
//   java stubs/server/WatchfacesServer.java [port, default 8080] [data folder, optional]
// Without a data folder everything lives in memory only. Requests are POSTs of a flat JSON object
// (GETs for the public images); answers are text, JSON or file bytes with 200, otherwise
// 400 (bad request), 403 (bad credentials or not the owner) or 404 (unknown watch or image).
//   POST /login {email,password}              -> alias
//   POST /register {email,password,alias}     -> SUCCESS | ERROR_EMAIL_EXISTS | ERROR_ALIAS_EXISTS
//   POST /password {email}                    -> OK; the "mail" with the password goes to stdout
//   POST /watches/mine {email,password}       -> [{id,description,propietary,factor,type,isPublic,downloads}]
//   POST /watches/public {order,text}         -> public watches; order recent | most_downloaded | random | search
//   POST /watches/file {email,password,id,type} -> capture | configuration (counts a download) | background
//   POST /watches/upload {email,password,configuration,capture,background} -> id (images PNG in Base64)
//   POST /watches/delete, /watches/share {email,password,id} -> OK, by the owner only
//   GET  /images/spheres, /images/hands       -> names; GET /images/NAME -> PNG

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Consumer;

public class WatchfacesServer {

    static class Account implements Serializable {
        String email, password, alias;
    }

    static class Watch implements Serializable {
        long id;
        Account owner;
        String description;
        boolean factor, type, isPublic;
        int downloads;
        Map<String, byte[]> files = new HashMap<>();
    }

    static class Store implements Serializable {
        Map<String, Account> accounts = new HashMap<>(); // by lower-case email
        List<Watch> watches = new ArrayList<>();         // in creation order
        long nextId = 1;
    }

    static class Fail extends Exception {
        final int code;

        Fail(int code) {
            this.code = code;
        }
    }

    static Store db = new Store();
    static File dataFile;
    static final Map<String, byte[]> images = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        if (args.length > 1) {
            new File(args[1]).mkdirs();
            dataFile = new File(args[1], "watchfaces.ser");
            if (dataFile.exists())
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(dataFile))) {
                    db = (Store) in.readObject();
                }
        }
        drawImages();
        // The default executor runs one exchange at a time, so the store needs no locking.
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", WatchfacesServer::exchange);
        server.start();
        System.out.println("Watchfaces stand-in server on port " + port + (dataFile == null ? "" : ", data in " + dataFile));
    }

    static void exchange(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] body;
        try {
            String input = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = route(ex.getRequestURI().getPath(), parse(input));
        } catch (Fail f) {
            code = f.code;
            body = new byte[0];
        } catch (Exception e) { // bad id, Base64 or JSON; or the data file failed
            code = e instanceof RuntimeException ? 400 : 500;
            body = new byte[0];
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + code);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static byte[] route(String path, Map<String, String> in) throws Fail, IOException {
        String email = in.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
        switch (path) {
            case "/login":
                return text(auth(in).alias);
            case "/register": {
                String password = in.getOrDefault("password", ""), alias = in.getOrDefault("alias", "").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+") || password.length() < 6 || alias.length() < 4)
                    throw new Fail(400);
                if (db.accounts.containsKey(email))
                    return text("ERROR_EMAIL_EXISTS");
                for (Account a : db.accounts.values())
                    if (a.alias.equalsIgnoreCase(alias))
                        return text("ERROR_ALIAS_EXISTS");
                Account a = new Account();
                a.email = email;
                a.password = password;
                a.alias = alias;
                db.accounts.put(email, a);
                save();
                return text("SUCCESS");
            }
            case "/password": {
                // No mail service here: the mail is written to the log. Unknown addresses get the
                // same answer, so the answer tells nothing about which addresses have accounts.
                Account a = db.accounts.get(email);
                System.out.println("MAIL to " + email + ": " + (a == null ? "there is no Watchfaces account with this address."
                        : "your Watchfaces password is " + a.password));
                return text("OK");
            }
            case "/watches/mine": {
                Account a = auth(in);
                List<Watch> mine = new ArrayList<>();
                for (Watch w : db.watches)
                    if (w.owner == a)
                        mine.add(0, w);
                return list(mine);
            }
            case "/watches/public": {
                List<Watch> shown = new ArrayList<>();
                String text = in.getOrDefault("text", "").toLowerCase(Locale.ROOT);
                String order = in.getOrDefault("order", "");
                for (Watch w : db.watches)
                    if (w.isPublic && (!order.equals("search") || w.description.toLowerCase(Locale.ROOT).contains(text)))
                        shown.add(0, w); // newest first
                if (order.equals("most_downloaded"))
                    shown.sort((a, b) -> b.downloads - a.downloads); // stable: newest first on ties
                else if (order.equals("random"))
                    Collections.shuffle(shown);
                else if (!order.equals("recent") && !order.equals("search"))
                    throw new Fail(400);
                return list(shown);
            }
            case "/watches/file": {
                Watch w = watch(in);
                if (!w.isPublic && auth(in) != w.owner)
                    throw new Fail(403);
                byte[] file = w.files.get(in.getOrDefault("type", ""));
                if (file == null)
                    throw new Fail(404);
                if (in.get("type").equals("configuration")) {
                    w.downloads++;
                    save();
                }
                return file;
            }
            case "/watches/upload": {
                Account a = auth(in);
                Watch w = new Watch();
                String configuration = in.get("configuration");
                Map<String, String> c = parse(configuration);
                w.files.put("configuration", configuration.getBytes(StandardCharsets.UTF_8));
                for (String name : new String[]{"capture", "background"}) {
                    byte[] png = Base64.getDecoder().decode(in.getOrDefault(name, ""));
                    if (png.length < 8 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G')
                        throw new Fail(400);
                    w.files.put(name, png);
                }
                // Flags as WatchSettings.getJSONData writes them: factor 1 square, type 1 analog.
                w.description = c.getOrDefault("description", "");
                w.factor = "1".equals(c.get("factor"));
                w.type = "1".equals(c.get("type"));
                w.isPublic = "1".equals(c.get("public"));
                w.owner = a;
                w.id = db.nextId++;
                db.watches.add(w);
                save();
                return text(String.valueOf(w.id));
            }
            case "/watches/delete":
            case "/watches/share": {
                Watch w = watch(in);
                if (auth(in) != w.owner)
                    throw new Fail(403);
                if (path.endsWith("delete"))
                    db.watches.remove(w);
                else
                    w.isPublic = true;
                save();
                return text("OK");
            }
            case "/images/spheres":
            case "/images/hands": {
                StringBuilder names = new StringBuilder();
                for (String name : images.keySet())
                    if (name.startsWith("sphere_") == path.endsWith("spheres"))
                        names.append(names.length() == 0 ? "" : ",").append(quote(name));
                return text("[" + names + "]");
            }
            default:
                byte[] image = path.startsWith("/images/") ? images.get(path.substring(8)) : null;
                if (image == null)
                    throw new Fail(404);
                return image;
        }
    }

    static Account auth(Map<String, String> in) throws Fail {
        Account a = db.accounts.get(in.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT));
        if (a == null || !a.password.equals(in.get("password")))
            throw new Fail(403);
        return a;
    }

    static Watch watch(Map<String, String> in) throws Fail {
        long id = Long.parseLong(in.getOrDefault("id", ""));
        for (Watch w : db.watches)
            if (w.id == id)
                return w;
        throw new Fail(404);
    }

    static byte[] list(List<Watch> watches) {
        StringBuilder json = new StringBuilder("[");
        for (Watch w : watches)
            json.append(json.length() == 1 ? "" : ",").append("{\"id\":").append(w.id)
                    .append(",\"description\":").append(quote(w.description))
                    .append(",\"propietary\":").append(quote(w.owner.alias))
                    .append(",\"factor\":").append(w.factor).append(",\"type\":").append(w.type)
                    .append(",\"isPublic\":").append(w.isPublic).append(",\"downloads\":").append(w.downloads).append('}');
        return text(json.append(']').toString());
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray())
            q.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return q.append('"').toString();
    }

    /**
     * Reads a flat JSON object (string, number, boolean or null values, no nesting) into a map of
     * texts; anything else gives an empty or odd map, which the routes then refuse.
     */
    static Map<String, String> parse(String s) {
        List<String> tokens = new ArrayList<>();
        StringBuilder b = null, word = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (b != null) { // inside a string
                if (c == '"') {
                    tokens.add(b.toString());
                    b = null;
                } else if (c == '\\') {
                    c = s.charAt(++i);
                    if (c == 'u') {
                        b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else
                        b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
                } else
                    b.append(c);
            } else if (c == '"')
                b = new StringBuilder();
            else if ("{}[],: \t\r\n".indexOf(c) < 0)
                word.append(c);
            else if (word.length() > 0) {
                tokens.add(word.toString());
                word.setLength(0);
            }
        }
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < tokens.size(); i += 2)
            if (!tokens.get(i + 1).equals("null"))
                map.put(tokens.get(i), tokens.get(i + 1));
        return map;
    }

    static void save() throws IOException {
        if (dataFile != null)
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dataFile))) {
                out.writeObject(db);
            }
    }

    /**
     * Placeholder public images, laid out for a 512-px face: two spheres (a ring with hour marks, a
     * dial with minute marks) on a see-through 512x512, and two hand sets whose bars have their
     * base on the bottom edge, with a small disc as the circle.
     */
    static void drawImages() throws IOException {
        images.put("sphere_1.png", png(512, 512, g -> {
            g.setColor(new Color(40, 100, 220)); // blue: shows on the picker's white cells and on a face
            g.setStroke(new BasicStroke(10));
            g.drawOval(26, 26, 460, 460);
            for (int i = 0; i < 12; i++, g.rotate(Math.PI / 6, 256, 256))
                g.fillRect(250, 40, 12, 40);
        }));
        images.put("sphere_2.png", png(512, 512, g -> {
            g.setColor(new Color(0, 0, 0, 110));
            g.fillOval(16, 16, 480, 480);
            g.setColor(new Color(255, 200, 60));
            for (int i = 0; i < 60; i++, g.rotate(Math.PI / 30, 256, 256))
                g.fillRect(253, 24, 6, i % 5 == 0 ? 36 : 14);
        }));
        String[] sets = {"1.png", "2.png"};
        Color[][] colors = {{Color.DARK_GRAY, Color.RED}, {new Color(255, 200, 60), new Color(60, 170, 255)}};
        int[][] sizes = {{18, 140, 12, 200, 4, 230, 28}, {10, 130, 8, 190, 4, 220, 18}}; // width, length of hour, min, sec; circle; widths >= 4 (the phone draws its hand snapshots at 1/4)
        for (int s = 0; s < 2; s++) {
            int[] z = sizes[s];
            Color main = colors[s][0], second = colors[s][1];
            images.put("hand_hour_" + sets[s], png(z[0], z[1], bar(main)));
            images.put("hand_min_" + sets[s], png(z[2], z[3], bar(main)));
            images.put("hand_sec_" + sets[s], png(z[4], z[5], bar(second)));
            images.put("circle_" + sets[s], png(z[6], z[6], g -> {
                g.setColor(second);
                g.fillOval(0, 0, z[6], z[6]);
            }));
        }
    }

    static Consumer<Graphics2D> bar(Color color) {
        return g -> {
            g.setColor(color);
            g.fillRect(0, 0, 1000, 1000);
        };
    }

    static byte[] png(int width, int height, Consumer<Graphics2D> painter) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        painter.accept(g);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
