// Stand-in for the login web service (a sign-in service, not rebuilt): a plain SOAP 1.1 server on
// 127.0.0.1 that answers database/WebService's XMLNiskoServices calls. Users and meter passwords
// live in memory; the "mails" it sends (a new or recovered password) are printed to stdout.
package uk.co.gardaza.btlescan.stubs;

import android.util.Xml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginServiceStandIn {
    public static final String URL_PROPERTY = "btlescan.service.url";
    private static final String PATH = "/GeneralService/Service.asmx";
    private static final String SUCCESS = "Success";
    private static final String FAILED = "Failed";
    private static final String PASSWORD_CHARS = "abcdefghjkmnpqrstuvwxyz23456789";

    private static LoginServiceStandIn running;

    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String[]> details = new ConcurrentHashMap<>();
    private final Map<String, String> meterPasswords = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private LoginServiceStandIn(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the service (or returns the one already running) and points btlescan.service.url at it. */
    public static synchronized LoginServiceStandIn start() throws IOException {
        if (running != null) {
            return running;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        running = new LoginServiceStandIn(server);
        System.setProperty(URL_PROPERTY, running.url());
        return running;
    }

    public synchronized void stop() {
        server.stop(0);
        synchronized (LoginServiceStandIn.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Seeds a registered user. */
    public void addUser(String email, String password) {
        passwords.put(key(email), password);
        details.put(key(email), new String[]{email, "", ""});
    }

    /** The user's current password (the one "mailed" at registration), or null for an unknown mail. */
    public String passwordOf(String email) {
        return passwords.get(key(email));
    }

    /** The meter password stored for (email, meter ID), or null. */
    public String meterPassword(String email, String id) {
        return meterPasswords.get(meterKey(email, id));
    }

    /** Seeds a meter password stored for (email, meter ID), as an earlier upload leaves it. */
    public void addMeterPassword(String email, String id, String password) {
        meterPasswords.put(meterKey(email, id), password);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, fault("Only POST is served"));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply;
            try {
                String request = requestOf(body);
                if (request == null) {
                    send(exchange, 500, fault("No request parameter in the SOAP body"));
                    return;
                }
                reply = answer(new JSONObject(request)).toString();
            } catch (JSONException | XmlPullParserException e) {
                reply = reply(FAILED, "", "Bad request: " + e.getMessage()).toString();
            }
            send(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                    + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                    + "<XMLNiskoServicesResponse xmlns=\"http://tempuri.org/\"><XMLNiskoServicesResult>"
                    + escape(reply)
                    + "</XMLNiskoServicesResult></XMLNiskoServicesResponse></soap:Body></soap:Envelope>");
        } finally {
            exchange.close();
        }
    }

    /** The text of the request element (the one parameter every call carries), or null. */
    private static String requestOf(String body) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(body));
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("request")) {
                return parser.nextText();
            }
        }
        return null;
    }

    private JSONObject answer(JSONObject request) throws JSONException {
        String operation = request.optString("RequestedOperation");
        JSONObject in = new JSONObject(request.optString("OperationInput", "{}"));
        String email = in.optString("email");
        String user = key(email);
        switch (operation) {
            case "Registration": {
                if (passwords.containsKey(user)) {
                    return reply(FAILED, "", "Cannot insert duplicate key row: the mail " + email + " is already registered");
                }
                String password = newPassword();
                passwords.put(user, password);
                details.put(user, new String[]{email, in.optString("phoneNumber"), in.optString("fullName")});
                mail(email, "Welcome " + in.optString("fullName") + ", your password is " + password);
                return reply(SUCCESS, "", "");
            }
            case "Login":
                if (in.optString("password").equals(passwords.get(user))) {
                    return reply(SUCCESS, "2", "");
                }
                return reply(FAILED, "", "Wrong mail or password");
            case "ForgotMyPassword":
                if (!passwords.containsKey(user)) {
                    return reply(FAILED, "", "Unknown mail " + email);
                }
                mail(email, "Your password is " + passwords.get(user));
                return reply(SUCCESS, "", "");
            case "RenewPassword":
                // ChangePasswordDialog: Success with "1" is a change, Success with anything else
                // a refused one, and any other Status a failed call.
                synchronized (this) {
                    if (passwords.containsKey(user) && in.optString("password").equals(passwords.get(user))) {
                        passwords.put(user, in.optString("newPassword"));
                        return reply(SUCCESS, "1", "");
                    }
                }
                return reply(SUCCESS, "0", "Wrong mail or password");
            case "InsertMeterPassword":
                meterPasswords.put(meterKey(email, in.optString("ID")), in.optString("password"));
                return reply(SUCCESS, "", "");
            case "ForgotMyMeterPassword": {
                String password = meterPasswords.get(meterKey(email, in.optString("ID")));
                if (password == null) {
                    return reply(FAILED, "", "No password stored for meter " + in.optString("ID"));
                }
                return reply(SUCCESS, password, "");
            }
            default:
                return reply(FAILED, "", "Unknown operation " + operation);
        }
    }

    /** The reply every caller reads: all three keys, each a string. */
    private static JSONObject reply(String status, String body, String error) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("Status", status);
            reply.put("BodyResponse", body);
            reply.put("Error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    private String newPassword() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        }
        return sb.toString();
    }

    private static void mail(String to, String text) {
        System.out.println("[login service] mail to " + to + ": " + text);
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String meterKey(String email, String id) {
        return key(email) + "\n" + (id == null ? "" : id.trim());
    }

    private static String fault(String text) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(text)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
