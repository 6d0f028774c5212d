// Replacement for the billing server behind appSettings.req_url, which can't be had here. It runs
// on the JDK's HTTP server on a free loopback port and answers the app's requests (uk, doc,
// user_login, pu, set_pu_data) from billing-data.txt beside it; readings sent to it live in
// memory while it runs.
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingServer {
    // Fields of a "pu" record; from ID on they are in the app's order, less cur_year and cur_period.
    private static final int LOGIN = 1, ID = 2, PFYEAR = 9, PFMONTH = 10, PDATE_INPUT = 11, PDATA = 12,
            TFYEAR = 13, TFMONTH = 14, TDATE_INPUT = 15, TDATA = 16;

    private final List<String[]> records = new ArrayList<>();
    private final HttpServer server;

    private BillingServer() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BillingServer.class.getResourceAsStream("billing-data.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    records.add(line.split("\\|", -1));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static BillingServer start() throws IOException {
        BillingServer billing = new BillingServer();
        billing.server.start();
        return billing;
    }

    /** The address to put into appSettings.req_url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/?";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        String command = "";
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            if (command.isEmpty()) {
                command = name;
            }
        }
        byte[] body = String.join("\r\n", answer(command, query)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized List<String> answer(String command, Map<String, String> query) {
        List<String> lines = new ArrayList<>();
        String[] account = account(query.get("login"), query.get("pass"));
        switch (command) {
            case "uk":
            case "doc":
                for (String[] record : records) {
                    if (record[0].equals(command)) {
                        lines.add(String.join("|", List.of(record).subList(1, record.length)));
                    }
                }
                break;
            case "user_login":
                if (account != null) {
                    lines.add(String.join("|", account[3], account[4], account[5], account[6]));
                }
                break;
            case "pu":
                if (account == null) {
                    lines.add("0");
                    break;
                }
                for (String[] record : records) {
                    if (record[0].equals("pu") && record[LOGIN].equals(account[1])) {
                        lines.add(String.join("|", List.of(record).subList(ID, record.length)) + "|" + year() + "|" + period());
                    }
                }
                break;
            case "set_pu_data":
                lines.add(account != null && setReading(account[1], query.get("id"), query.get("data")) ? "1" : "0");
                break;
            default:
                break;
        }
        return lines;
    }

    private String[] account(String login, String pass) {
        for (String[] record : records) {
            if (record[0].equals("account") && record[1].equals(login) && record[2].equals(pass)) {
                return record;
            }
        }
        return null;
    }

    private boolean setReading(String login, String id, String data) {
        try {
            Double.parseDouble(data.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return false;
        }
        for (String[] record : records) {
            if (record[0].equals("pu") && record[LOGIN].equals(login) && record[ID].equals(id)) {
                if (!record[TFMONTH].equals(period())) {
                    record[PFYEAR] = record[TFYEAR];
                    record[PFMONTH] = record[TFMONTH];
                    record[PDATE_INPUT] = record[TDATE_INPUT];
                    record[PDATA] = record[TDATA];
                }
                record[TFYEAR] = year();
                record[TFMONTH] = period();
                record[TDATE_INPUT] = new SimpleDateFormat("ddMMyyyy").format(new Date());
                record[TDATA] = data.trim();
                return true;
            }
        }
        return false;
    }

    private static String year() {
        return new SimpleDateFormat("yyyy").format(new Date());
    }

    /** The current period, in the form of the meters' pfmonth and tfmonth. */
    private static String period() {
        return new SimpleDateFormat("MMyyyy").format(new Date());
    }
}
