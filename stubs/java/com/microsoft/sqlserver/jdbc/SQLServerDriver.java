package com.microsoft.sqlserver.jdbc;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Microsoft's SQL Server JDBC driver, which the code loads by this class name for its
 * {@code jdbc:sqlserver:} URLs. SQL Server can't be had here, so the database named by the URL's {@code databaseName}
 * (compared without case, as SQL Server does: Siren and siren are one database) is an H2 database in MSSQLServer mode,
 * with case-insensitive identifiers and text, in the folder of {@code -Dsqlserver.dir} (default target/sqlserver),
 * shared by several processes through AUTO_SERVER. It is created from {@code src/main/sql/sqlserver/<databaseName>.sql}
 * (file name matched without case; {@code -Dsqlserver.schema} names another folder) on first use, and created anew
 * when that file has changed since. The URL's host, port or IP, user and password are ignored: no socket is opened.
 * URL forms accepted: {@code host:port}, {@code host,port}, {@code ;;}, doubled keys (the last wins), {@code selectMethod}.
 * <p>
 * A proxy over H2's Connection and Statements adapts the T-SQL forms that the code sends and H2 2.2 rejects:
 * <ul>
 * <li>{@code getutcdate()} becomes the current UTC timestamp;</li>
 * <li>{@code table(nolock)} becomes {@code table} ({@code WITH (NOLOCK)} H2 takes as it is);</li>
 * <li>{@code COLLATE name} after a column type is dropped;</li>
 * <li>{@code <>''} compares with {@code CAST('' AS VARCHAR)}: with IGNORECASE H2 types '' as a text of length 0,
 * which it refuses in a derived table;</li>
 * <li>{@code IF [NOT] EXISTS (query) stmt [ELSE stmt]}, nested, is run here part by part: the condition query, then
 * the chosen statement, each with its own share of the {@code ?} parameters, which are numbered across all parts;</li>
 * <li>{@code UPDATE a SET a.c=e FROM T a, T2 b, (...) o WHERE w} becomes
 * {@code UPDATE T a SET c=(SELECT TOP 1 e FROM T2 b, (...) o WHERE w) WHERE EXISTS (SELECT 1 FROM T2 b, (...) o WHERE w)}
 * (several columns: {@code SET (c, d)=(SELECT TOP 1 e, f ...)}); the code sends it without {@code ?} parameters, and
 * with them it is refused;</li>
 * <li>{@code INSERT INTO t VALUES (...)} on a table with an identity column gets the list of the other columns,
 * which SQL Server implies;</li>
 * <li>{@code TRUNCATE TABLE t} with auto-commit off becomes {@code DELETE FROM t}, since H2's TRUNCATE commits.</li>
 * </ul>
 * H2 runs the rest as sent: getdate(), dateadd(day,-1,...), TOP n, isnull, N'...', ROW_NUMBER() OVER, WITH (NOLOCK),
 * {@code 5GROUP BY}, an empty statement, identity columns with RETURN_GENERATED_KEYS, two open statements at once.
 */
public class SQLServerDriver implements Driver {

    static {
        // H2's AUTO_SERVER looks up the machine's own name unless told an address; stubs/hosts has only localhost.
        if (System.getProperty("h2.bindAddress") == null) System.setProperty("h2.bindAddress", "127.0.0.1");
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.regionMatches(true, 0, "jdbc:sqlserver:", 0, 15);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        String db = urlProperty(url, "databaseName");
        if (db == null) db = urlProperty(url, "database");
        if (db == null && info != null) db = info.getProperty("databaseName");
        // With no database in the URL this stub opens one named master; the real driver leaves the
        // choice to the login's default database.
        return open(db == null || db.isEmpty() ? "master" : db.toLowerCase(Locale.ROOT));
    }

    /** The value of key in "jdbc:sqlserver://host[:port|,port];key=value;;key=value...", the last when doubled. */
    static String urlProperty(String url, String key) {
        String value = null;
        for (String part : url.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(key)) value = part.substring(eq + 1).trim();
        }
        return value;
    }

    /**
     * No properties are described, unlike the real driver, which lists its connection properties
     * here.
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
    /**
     * A fixed version 1.0, not the version of the real driver.
     */
    public int getMajorVersion() { return 1; }
    public int getMinorVersion() { return 0; }
    public boolean jdbcCompliant() { return false; }
    /**
     * The real driver returns its java.util.logging logger here instead of throwing.
     */
    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }

    // ---- the H2 database of a databaseName ----

    @SuppressWarnings("try") // the lock is held for the block
    private static synchronized Connection open(String name) throws SQLException {
        File dir = new File(System.getProperty("sqlserver.dir", "target/sqlserver")).getAbsoluteFile();
        dir.mkdirs();
        String h2Url = "jdbc:h2:" + new File(dir, name).getPath() + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE"
                + ";CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE;AUTO_SERVER=TRUE";
        Properties login = new Properties();
        login.setProperty("user", "sa");
        login.setProperty("password", "");
        File schema = schemaFile(name);
        File loaded = new File(dir, name + ".loaded"); // touched once the schema is in
        // The lock file keeps two processes from loading the schema at once.
        try (FileChannel channel = FileChannel.open(new File(dir, name + ".init-lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = channel.lock()) {
            boolean fresh = !new File(dir, name + ".mv.db").exists() || !loaded.exists()
                    || schema != null && schema.lastModified() > loaded.lastModified();
            Connection conn = wrap(org.h2.Driver.load().connect(h2Url, login));
            if (fresh) {
                try {
                    load(conn, schema);
                } catch (SQLException e) {
                    conn.close();
                    throw e;
                }
                Files.write(loaded.toPath(), new byte[0]);
            }
            return conn;
        } catch (IOException e) {
            throw new SQLException("SQL Server stand-in: " + e, e);
        }
    }

    private static File schemaFile(String name) {
        File[] files = new File(System.getProperty("sqlserver.schema", "src/main/sql/sqlserver")).listFiles();
        if (files != null) for (File f : files) if (f.getName().equalsIgnoreCase(name + ".sql")) return f;
        return null;
    }

    /** Empties the database and runs the schema file, statement by statement (";" or a GO line ends one). */
    private static void load(Connection conn, File schema) throws SQLException, IOException {
        try (Statement st = conn.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            if (schema == null) return;
            String text = new String(Files.readAllBytes(schema.toPath()), StandardCharsets.UTF_8)
                    .replaceAll("(?im)^\\s*GO\\s*$", ";");
            StringBuilder sql = new StringBuilder();
            for (int i = 0; i <= text.length(); ) {
                if (i == text.length() || text.charAt(i) == ';') {
                    String one = sql.toString().trim();
                    sql.setLength(0);
                    try {
                        if (!one.isEmpty()) st.execute(one);
                    } catch (SQLException e) {
                        throw new SQLException(schema + ": " + e.getMessage(), e.getSQLState(), e);
                    }
                    i++;
                } else if (text.startsWith("--", i)) {
                    i = text.indexOf('\n', i) < 0 ? text.length() : text.indexOf('\n', i);
                } else {
                    int j = next(text, i);
                    sql.append(text, i, j);
                    i = j;
                }
            }
        }
    }

    // ---- the proxies ----

    static Connection wrap(final Connection h2) {
        return (Connection) Proxy.newProxyInstance(SQLServerDriver.class.getClassLoader(),
                new Class<?>[] {Connection.class}, new InvocationHandler() {
            public Object invoke(Object conn, Method m, Object[] args) throws Throwable {
                if (m.getName().equals("createStatement")) {
                    return wrap(h2, (Connection) conn, (Statement) call(h2, m, args));
                }
                if (m.getName().equals("prepareStatement")) {
                    String sql = (String) args[0];
                    if (IF.matcher(sql).lookingAt()) return ifStatement(h2, (Connection) conn, sql);
                    args[0] = adapt(h2, sql);
                }
                return call(h2, m, args);
            }
        });
    }

    static Statement wrap(final Connection h2, final Connection conn, final Statement st) {
        return (Statement) Proxy.newProxyInstance(SQLServerDriver.class.getClassLoader(),
                new Class<?>[] {Statement.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                String name = m.getName();
                if (name.equals("getConnection")) return conn;
                if ((name.startsWith("execute") || name.equals("addBatch")) && args != null && args[0] instanceof String) {
                    String sql = (String) args[0];
                    if (IF.matcher(sql).lookingAt()) {
                        if (name.equals("executeQuery") || name.equals("addBatch")) {
                            throw new SQLFeatureNotSupportedException(name + " of IF [NOT] EXISTS: " + sql);
                        }
                        try (PreparedStatement ps = ifStatement(h2, conn, sql)) {
                            int count = ps.executeUpdate();
                            return name.equals("execute") ? (Object) false : m.getReturnType() == long.class ? (Object) (long) count : (Object) count;
                        }
                    }
                    args[0] = adapt(h2, sql);
                }
                return call(st, m, args);
            }
        });
    }

    static Object call(Object target, Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    // ---- single-statement adaptations ----

    private static final Pattern GETUTCDATE = Pattern.compile("(?i)\\bgetutcdate\\s*\\(\\s*\\)");
    private static final Pattern NOLOCK = Pattern.compile("(?i)\\b(?!with\\b)(\\w+)\\s*\\(\\s*nolock\\s*\\)");
    private static final Pattern COLLATE = Pattern.compile("(?i)\\s+collate\\s+\\w+");
    private static final Pattern NOT_EMPTY = Pattern.compile("<>\\s*$");
    private static final Pattern TRUNCATE = Pattern.compile("(?is)^\\s*truncate\\s+table\\s+");
    private static final Pattern INSERT_VALUES = Pattern.compile("(?is)(\\s*insert\\s+into\\s+)([\\w.\\[\\]\"]+)\\s*values\\s*\\(");
    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+([\\w.\\[\\]\"]+)\\s+set\\s");
    private static final Pattern TABLE = Pattern.compile("(?is)([\\w.\\[\\]\"]+)(?:\\s+(?:as\\s+)?(\\w+))?");

    /** The statement in a form H2 runs. */
    static String adapt(Connection h2, String sql) throws SQLException {
        StringBuilder out = new StringBuilder();
        int start = 0;
        for (int i = 0; i <= sql.length(); ) { // the regexes apply to the text outside quotes
            int j = i < sql.length() ? next(sql, i) : i + 1;
            if (j > i + 1 || i == sql.length()) {
                String plain = sql.substring(start, i);
                plain = GETUTCDATE.matcher(plain).replaceAll("CAST(CURRENT_TIMESTAMP AT TIME ZONE 'UTC' AS TIMESTAMP)");
                plain = NOLOCK.matcher(plain).replaceAll("$1");
                plain = COLLATE.matcher(plain).replaceAll("");
                String quoted = sql.substring(i, Math.min(j, sql.length()));
                if (quoted.equals("''") && NOT_EMPTY.matcher(plain).find()) quoted = "CAST('' AS VARCHAR)";
                out.append(plain).append(quoted);
                start = j;
            }
            i = j;
        }
        sql = out.toString();
        if (!h2.getAutoCommit()) sql = TRUNCATE.matcher(sql).replaceFirst("DELETE FROM ");
        return updateFrom(insertValues(h2, sql));
    }

    /** INSERT INTO t VALUES (...): SQL Server skips t's identity column; H2 needs the other columns named. */
    static String insertValues(Connection h2, String sql) throws SQLException {
        Matcher m = INSERT_VALUES.matcher(sql);
        if (!m.lookingAt()) return sql;
        String table = m.group(2).replaceAll("[\\[\\]\"]", "");
        List<String> columns = new ArrayList<String>();
        boolean identity = false;
        try (PreparedStatement ps = h2.prepareStatement("SELECT COLUMN_NAME, IS_IDENTITY FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE UPPER(TABLE_NAME)=UPPER(?) AND TABLE_SCHEMA=CURRENT_SCHEMA ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, table.substring(table.lastIndexOf('.') + 1));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if ("YES".equals(rs.getString(2))) identity = true;
                    else columns.add('"' + rs.getString(1) + '"');
                }
            }
        }
        if (!identity) return sql;
        return m.group(1) + m.group(2) + " (" + String.join(", ", columns) + ") VALUES (" + sql.substring(m.end());
    }

    /** UPDATE x SET x.c=e, ... FROM T x, T2 y, (...) z WHERE w, where x names T's alias (or T). */
    static String updateFrom(String sql) throws SQLException {
        Matcher m = UPDATE.matcher(sql);
        if (!m.lookingAt()) return sql;
        int from = findWord(sql, "from", m.end());
        if (from < 0) return sql;
        int where = findWord(sql, "where", from);
        String table = null, alias = null;
        List<String> others = new ArrayList<String>();
        for (String item : splitTop(sql.substring(from + 4, where < 0 ? sql.length() : where))) {
            Matcher t = TABLE.matcher(item);
            String name = t.matches() ? (t.group(2) != null ? t.group(2) : t.group(1)) : null;
            if (table == null && m.group(1).equalsIgnoreCase(name)) {
                table = t.group(1);
                alias = t.group(2);
            } else {
                others.add(item);
            }
        }
        if (table == null) return sql;
        if (sql.indexOf('?') >= 0) throw new SQLFeatureNotSupportedException("UPDATE ... FROM with ? parameters: " + sql);
        List<String> columns = new ArrayList<String>(), values = new ArrayList<String>();
        for (String assignment : splitTop(sql.substring(m.end(), from))) {
            int eq = assignment.indexOf('=');
            String column = assignment.substring(0, eq).trim();
            columns.add(column.substring(column.lastIndexOf('.') + 1));
            values.add(assignment.substring(eq + 1).trim());
        }
        String head = "UPDATE " + table + (alias == null ? "" : " " + alias) + " SET ";
        String whereClause = where < 0 ? "" : " " + sql.substring(where);
        if (others.isEmpty()) {
            StringBuilder set = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) set.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ").append(values.get(i));
            return head + set + whereClause;
        }
        String rest = " FROM " + String.join(", ", others) + whereClause;
        String target = columns.size() == 1 ? columns.get(0) : "(" + String.join(", ", columns) + ")";
        return head + target + " = (SELECT TOP 1 " + String.join(", ", values) + rest + ") WHERE EXISTS (SELECT 1" + rest + ")";
    }

    // ---- IF [NOT] EXISTS (query) stmt [ELSE stmt] ----

    private static final Pattern IF = Pattern.compile("(?is)\\s*if\\s+(not\\s+)?exists\\s*\\(");

    /** A condition (with then/otherwise) or a statement: its SQL and its parameters first .. first+count-1. */
    static final class Node {
        String sql;
        int first, count;
        boolean not;
        Node then, otherwise;
    }

    static PreparedStatement ifStatement(Connection h2, Connection conn, String sql) throws SQLException {
        int[] pos = {0};
        Node root = parse(h2, sql, pos);
        return (PreparedStatement) Proxy.newProxyInstance(SQLServerDriver.class.getClassLoader(),
                new Class<?>[] {PreparedStatement.class}, new IfStatement(h2, conn, sql, root));
    }

    static Node parse(Connection h2, String sql, int[] pos) throws SQLException {
        Matcher m = IF.matcher(sql).region(pos[0], sql.length());
        Node node;
        if (m.lookingAt()) {
            int open = m.end() - 1, close = open, depth = 0;
            for (; close < sql.length(); close = next(sql, close)) {
                if (sql.charAt(close) == '(') depth++;
                else if (sql.charAt(close) == ')' && --depth == 0) break;
            }
            if (close >= sql.length()) throw new SQLException("IF EXISTS without its closing parenthesis: " + sql);
            node = part(h2, sql, open + 1, close);
            node.not = m.group(1) != null;
            pos[0] = close + 1;
            node.then = parse(h2, sql, pos);
            int e = pos[0];
            while (e < sql.length() && Character.isWhitespace(sql.charAt(e))) e++;
            if (isWordAt(sql, e, "else")) {
                pos[0] = e + 4;
                node.otherwise = parse(h2, sql, pos);
            }
        } else {
            int end = findWord(sql, "else", pos[0]);
            node = part(h2, sql, pos[0], end < 0 ? sql.length() : end);
            pos[0] = end < 0 ? sql.length() : end;
        }
        return node;
    }

    static Node part(Connection h2, String sql, int from, int to) throws SQLException {
        Node node = new Node();
        node.sql = adapt(h2, sql.substring(from, to).trim());
        node.first = countParameters(sql, 0, from) + 1;
        node.count = countParameters(sql, from, to);
        return node;
    }

    /** The PreparedStatement of an IF statement: it keeps the parameters set and runs the parts on execute. */
    static final class IfStatement implements InvocationHandler {
        final Connection h2, conn;
        final String sql;
        final Node root;
        final Map<Integer, Object[]> parameters = new HashMap<Integer, Object[]>(); // index -> {setter, args}
        final Map<Node, PreparedStatement> prepared = new IdentityHashMap<Node, PreparedStatement>();
        int updateCount = -1;
        boolean closed;

        IfStatement(Connection h2, Connection conn, String sql, Node root) {
            this.h2 = h2;
            this.conn = conn;
            this.sql = sql;
            this.root = root;
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            String name = m.getName();
            if (m.getDeclaringClass() == PreparedStatement.class && name.startsWith("set")) {
                parameters.put((Integer) args[0], new Object[] {m, args});
                return null;
            }
            if (name.equals("execute") || name.equals("executeUpdate") || name.equals("executeLargeUpdate")) {
                if (args != null) throw new SQLException(name + "(String) on a PreparedStatement");
                updateCount = run(root);
                return name.equals("execute") ? (Object) false : m.getReturnType() == long.class ? (Object) (long) updateCount : (Object) updateCount;
            }
            switch (name) {
                case "clearParameters": parameters.clear(); return null;
                case "getUpdateCount": int count = updateCount; updateCount = -1; return count;
                case "getMoreResults": return false;
                case "getResultSet": case "getWarnings": case "clearWarnings": return null;
                case "getConnection": return conn;
                case "isClosed": return closed;
                case "close":
                    for (PreparedStatement ps : prepared.values()) ps.close();
                    prepared.clear();
                    closed = true;
                    return null;
                case "toString": return "IF statement: " + sql;
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                default:
                    if (name.startsWith("set")) return null; // fetch size, timeouts, max rows: nothing to do here
                    throw new SQLFeatureNotSupportedException(name + " on IF [NOT] EXISTS: " + sql);
            }
        }

        /** Runs a node: a condition's query and then its branch, or a statement; gives the rows updated. */
        int run(Node node) throws Throwable {
            PreparedStatement ps = prepared.get(node);
            if (ps == null) prepared.put(node, ps = h2.prepareStatement(node.sql));
            ps.clearParameters();
            for (int i = 0; i < node.count; i++) {
                Object[] set = parameters.get(node.first + i);
                if (set == null) throw new SQLException("Parameter #" + (node.first + i) + " is not set: " + sql);
                Object[] args = ((Object[]) set[1]).clone();
                args[0] = i + 1;
                call(ps, (Method) set[0], args);
            }
            if (node.then == null) return ps.executeUpdate();
            boolean exists;
            try (ResultSet rs = ps.executeQuery()) {
                exists = rs.next();
            }
            Node next = exists != node.not ? node.then : node.otherwise;
            return next == null ? 0 : run(next);
        }
    }

    // ---- scanning SQL text ----

    /** The index just past the quoted text ('...', "..." or [...]) that starts at i, or i + 1. */
    static int next(String s, int i) {
        char c = s.charAt(i), close = c == '\'' ? '\'' : c == '"' ? '"' : c == '[' ? ']' : 0;
        if (close == 0) return i + 1;
        for (int j = i + 1; j < s.length(); j++) {
            if (s.charAt(j) != close) continue;
            if (close != ']' && j + 1 < s.length() && s.charAt(j + 1) == close) j++; // '' inside '...'
            else return j + 1;
        }
        return s.length();
    }

    static boolean isWordAt(String s, int i, String word) {
        int end = i + word.length();
        return s.regionMatches(true, i, word, 0, word.length())
                && (i == 0 || !isIdentifierPart(s.charAt(i - 1)))
                && (end >= s.length() || !isIdentifierPart(s.charAt(end)));
    }

    private static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
    }

    /** The index of word outside quotes, parentheses and CASE ... END, from index from; -1 when none. */
    static int findWord(String s, String word, int from) {
        int depth = 0, cases = 0;
        for (int i = from; i < s.length(); i = next(s, i)) {
            char c = s.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (depth == 0 && isWordAt(s, i, "case")) cases++;
            else if (depth == 0 && isWordAt(s, i, "end")) cases--;
            else if (depth == 0 && cases == 0 && isWordAt(s, i, word)) return i;
        }
        return -1;
    }

    /** s split at the commas outside quotes and parentheses, each part trimmed. */
    static List<String> splitTop(String s) {
        List<String> parts = new ArrayList<String>();
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i = next(s, i)) {
            char c = s.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                parts.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(s.substring(start).trim());
        return parts;
    }

    static int countParameters(String s, int from, int to) {
        int count = 0;
        for (int i = 0; i < to; i = next(s, i)) if (i >= from && s.charAt(i) == '?') count++;
        return count;
    }
}
