package vsfa.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in backend: the company's data. Seeded from company.json (companies and their login
 * accounts) and tables.json plus each area's tables_<area>.json (table name -> rows; ${today}, ${today+N}
 * mark dates relative to the day the server starts) in the data directory, and the files its rows name under files/; rows the app uploads are
 * kept here (by TID) and go out again with the next download; uploaded files are kept by path.
 */
final class Store {
    static final String SEED_TIME = "2000-01-01 00:00:00";

    static final class Company {
        String code;
        String name;
        String domainID;
        boolean enabled = true;
        /** The company lets users reset a forgotten password (sent with a wrong-password reply). */
        boolean enabledResetPassword;
        List<Account> accounts = new ArrayList<>();
    }

    static final class Account {
        String accountName;
        String password;
        /** Set by a password change: the app sends only the new password's MD5. */
        String passwordMd5;
        String accountID;
        String personID;
        String personName;
        String orgID;
        String roleID;
        boolean enabled = true;
        boolean appAccount = true;
    }

    static final class Row {
        final Map<String, String> values;
        final String updated;

        Row(Map<String, String> values, String updated) {
            this.values = values;
            this.updated = updated;
        }
    }

    /** One uploaded row, as the app sent it. */
    static final class Upload {
        final String moduleCode;
        final String table;
        final Map<String, String> row;

        Upload(String moduleCode, String table, Map<String, String> row) {
            this.moduleCode = moduleCode;
            this.table = table;
            this.row = row;
        }
    }

    final List<Company> companies = new ArrayList<>();
    final Map<String, Map<String, Row>> tables = new ConcurrentHashMap<>();
    final Map<String, Account> tokens = new ConcurrentHashMap<>();
    final Map<String, ByteArrayOutputStream> files = new ConcurrentHashMap<>();
    final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());

    Store(Path dataDir) throws IOException {
        JsonObject company = JsonParser.parseString(new String(Files.readAllBytes(dataDir.resolve("company.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        Gson gson = new Gson();
        for (JsonElement c : company.getAsJsonArray("companies")) companies.add(gson.fromJson(c, Company.class));
        // tables.json, then each area's tables_<area>.json, in name order
        List<Path> seeds = new ArrayList<>();
        try (java.util.stream.Stream<Path> s = Files.list(dataDir)) {
            s.filter(p -> p.getFileName().toString().matches("tables(_\\w+)?\\.json")).sorted().forEach(seeds::add);
        }
        for (Path file : seeds) {
            JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> t : seed.entrySet()) {
                for (JsonElement r : t.getValue().getAsJsonArray()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> v : r.getAsJsonObject().entrySet()) {
                        row.put(v.getKey(), v.getValue().isJsonNull() ? null : seedValue(v.getValue().getAsString()));
                    }
                    put(t.getKey(), row, SEED_TIME);
                }
            }
        }
        // files/ holds the files the seed rows name (e.g. the launch pictures), kept as uploaded ones are
        Path seedFiles = dataDir.resolve("files");
        if (Files.isDirectory(seedFiles)) {
            try (java.util.stream.Stream<Path> s = Files.walk(seedFiles)) {
                for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bytes.writeBytes(Files.readAllBytes(f));
                    files.put(seedFiles.relativize(f).toString().replace('\\', '/'), bytes);
                }
            }
        }
    }

    private static final java.util.regex.Pattern TODAY = java.util.regex.Pattern.compile("\\$\\{today([+-]\\d+)?(?::([^}]+))?\\}");

    /**
     * A seed value with each ${today}, ${today+N} or ${today-N} replaced by that date (yyyy-MM-dd), or in the pattern
     * after a colon (${today:yyyyMM}), for rows that belong to the day the server runs.
     */
    static String seedValue(String value) {
        java.util.regex.Matcher m = TODAY.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            java.time.LocalDate day = java.time.LocalDate.now(ZONE).plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", "")));
            m.appendReplacement(sb, m.group(2) == null ? day.toString() : day.format(java.time.format.DateTimeFormatter.ofPattern(m.group(2))));
        }
        return m.appendTail(sb).toString();
    }

    /** The server keeps the app's time zone (GMT+8), so "today" is the same day on both sides. */
    static final java.time.ZoneId ZONE = java.time.ZoneId.of("GMT+8");

    static String now() {
        return java.time.LocalDateTime.now(ZONE).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** Now as the app stores a date-time ("yyyy-MM-dd HH:mm:ss SSS", VSfaInnerClock.PATTERN_DB): for the fields that it reads back only in that form. */
    static String dbNow() {
        return java.time.LocalDateTime.now(ZONE).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss SSS"));
    }

    /** A stored date-time as sent for a field that the app shows as it comes: "yyyy-MM-dd HH:mm:ss" (the stored milliseconds dropped). */
    static String shown(String stored) {
        return stored == null || stored.length() <= 19 ? stored : stored.substring(0, 19);
    }

    Company company(String code) {
        for (Company c : companies) if (c.code.equalsIgnoreCase(code == null ? "" : code.trim())) return c;
        return null;
    }

    /** The account with this id, of any company; null when there is none. */
    Account account(String accountId) {
        for (Company c : companies) for (Account a : c.accounts) if (a.accountID.equalsIgnoreCase(accountId)) return a;
        return null;
    }

    String newToken(Account account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return token;
    }

    void put(String table, Map<String, String> row, String updated) {
        String key = row.get("TID") != null ? row.get("TID") : UUID.randomUUID().toString();
        tables.computeIfAbsent(table, k -> Collections.synchronizedMap(new LinkedHashMap<>())).put(key.toLowerCase(), new Row(row, updated));
    }

    /** Rows of the table changed at or after the given time ("1900-01-01" or blank: all rows). */
    List<Map<String, String>> rowsSince(String table, String lastSyncTime) {
        List<Map<String, String>> result = new ArrayList<>();
        Map<String, Row> rows = tables.get(table);
        if (rows == null) return result;
        String since = lastSyncTime == null ? "" : lastSyncTime.trim();
        synchronized (rows) {
            for (Row r : rows.values()) if (r.updated.compareTo(since) >= 0) result.add(r.values);
        }
        return result;
    }

    List<Map<String, String>> rows(String table) {
        return rowsSince(table, "");
    }
}
