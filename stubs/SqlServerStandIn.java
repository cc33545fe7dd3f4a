/*
 * Stand-in for the shop's Microsoft SQL Server, for the tests and the start only; not part of the app.
 * A TDS server on loopback, written from what the jTDS 1.3.1 driver sends, that hands every statement
 * to an embedded H2 database in MODE=MSSQLServer loaded with the sample data in stubs/erp.sql.
 * It serves a LOGIN7 with one user, password and database, SQL batches, transactions, static server
 * cursors (sp_cursoropen, sp_cursorfetch, sp_cursorclose) and procedures called by name with named
 * parameters, which reach the H2 procedure as session variables (@NAME).
 * Run alone: SqlServerStandIn PORT USER PASSWORD DATABASE
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.SimpleResultSet;

public class SqlServerStandIn implements Closeable {
    private static final byte[] COLLATION = {0x1F, 0x04, (byte) 0xD0, 0, 0}; // Turkish_CI_AS
    private static final int PACKET = 4096;
    private final ServerSocket server;
    private final String url, user, password, database;
    private final Connection keeper;

    public SqlServerStandIn(int port, String user, String password, String database) throws Exception {
        this.user = user;
        this.password = password;
        this.database = database;
        url = "jdbc:h2:mem:" + database + System.nanoTime() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
        keeper = DriverManager.getConnection(url);
        keeper.createStatement().execute("RUNSCRIPT FROM 'classpath:/erp.sql'");
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread session = new Thread(() -> new Session(s).run());
                    session.setDaemon(true);
                    session.start();
                } catch (Exception e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The address to type into the settings' server field. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    @Override
    public void close() {
        try {
            server.close();
            keeper.close();
        } catch (Exception e) {
            // already closed
        }
    }

    public static void main(String[] a) throws Exception {
        SqlServerStandIn s = new SqlServerStandIn(Integer.parseInt(a[0]), a[1], a[2], a[3]);
        System.out.println("SQL Server stand-in at " + s.address() + ", database " + a[3]);
        Thread.currentThread().join();
    }

    /** SEQUENS_VER_POS of the sample data: the next ID for the table @TABLO, from a counter kept per table. */
    public static ResultSet sequensVerPos(Connection c) throws SQLException {
        if (c.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
            SimpleResultSet r = new SimpleResultSet();
            r.addColumn("ID", Types.BIGINT, 19, 0);
            return r;
        }
        Statement st = c.createStatement();
        if (st.executeUpdate("UPDATE SEQUENS SET SON_ID = SON_ID + 1 WHERE TABLO = @TABLO") == 0)
            st.executeUpdate("INSERT INTO SEQUENS (TABLO, SON_ID) VALUES (@TABLO, 1)");
        return st.executeQuery("SELECT SON_ID AS ID FROM SEQUENS WHERE TABLO = @TABLO");
    }

    /** A query's rows, read whole: a static server cursor or a result to send. */
    private static class Rows {
        final int[] types, precisions, scales;
        final String[] names;
        final List<Object[]> rows = new ArrayList<>();
        int pos, count; // the block last fetched: its first row (0 before the first) and its size

        Rows(ResultSet rs) throws SQLException {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            types = new int[n];
            precisions = new int[n];
            scales = new int[n];
            names = new String[n];
            for (int i = 0; i < n; i++) {
                types[i] = md.getColumnType(i + 1);
                precisions[i] = md.getPrecision(i + 1);
                scales[i] = md.getScale(i + 1);
                names[i] = md.getColumnLabel(i + 1);
                if (precisions[i] > 38) { // SQL Server's widest decimal
                    precisions[i] = 38;
                    scales[i] = 12;
                }
            }
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
                rows.add(row);
            }
            rs.close();
        }
    }

    private class Session {
        private final Socket socket;
        private final Out out = new Out();
        private final Map<Integer, Rows> cursors = new HashMap<>();
        private Connection h2;
        private int type, nextCursor = 180150000;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket; Connection c = DriverManager.getConnection(url)) {
                h2 = c;
                DataInputStream in = new DataInputStream(s.getInputStream());
                boolean loggedIn = login(read(in));
                send(s.getOutputStream());
                while (loggedIn) {
                    byte[] request = read(in);
                    // Only batches, RPCs and attentions are served. Any other request, such as a
                    // transaction-manager request, gets an empty reply and nothing is done, where
                    // SQL Server would carry it out.
                    if (type == 1) batch(new String(request, StandardCharsets.UTF_16LE));
                    else if (type == 3) rpc(new In(request));
                    else if (type == 6) done(0xFD, 0x20, 0);
                    send(s.getOutputStream());
                }
            } catch (Exception e) {
                // the client went away: closing its H2 connection rolls back what it left open
            }
        }

        byte[] read(DataInputStream in) throws Exception {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int status;
            do {
                byte[] h = new byte[8];
                in.readFully(h);
                type = h[0];
                status = h[1];
                byte[] p = new byte[((h[2] & 255) << 8 | (h[3] & 255)) - 8];
                in.readFully(p);
                b.write(p);
            } while ((status & 1) == 0);
            return b.toByteArray();
        }

        void send(OutputStream os) throws Exception {
            byte[] all = out.toByteArray();
            out.reset();
            int id = 1;
            for (int at = 0; at < all.length || at == 0; at += PACKET - 8) {
                int n = Math.min(PACKET - 8, all.length - at);
                boolean last = at + n >= all.length;
                os.write(new byte[]{4, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, (byte) id++, 0});
                os.write(all, at, n);
                if (last) break;
            }
            os.flush();
        }

        boolean login(byte[] p) {
            In in = new In(p);
            String u = in.field(40), db = in.field(68);
            byte[] pw = new byte[in.u16(46) * 2];
            for (int i = 0; i < pw.length; i++) {
                int b = (p[in.u16(44) + i] ^ 0xA5) & 255;
                pw[i] = (byte) ((b << 4 | b >> 4) & 255);
            }
            if (!u.equals(user) || !new String(pw, StandardCharsets.UTF_16LE).equals(password)
                    || !(db.isEmpty() || db.equalsIgnoreCase(database))) {
                error(18456, 14, "Login failed for user '" + u + "'.");
                done(0xFD, 2, 0);
                return false;
            }
            envChange(1, database, "master");
            out.b(0xE3).s(8).b(7).b(5).bytes(COLLATION).b(0);
            // The packet size is always 4096, whatever the LOGIN7 asks for, where SQL Server takes
            // the size the client requests.
            envChange(4, String.valueOf(PACKET), "4096");
            String product = "Microsoft SQL Server";
            out.b(0xAD).s(10 + product.length() * 2).b(1).b(0x71).b(0).b(0).b(1).bv(product).b(10).b(0).b(6).b(0x40);
            done(0xFD, 0, 0);
            return true;
        }

        void envChange(int kind, String now, String before) {
            out.b(0xE3).s(3 + 2 * (now.length() + before.length())).b(kind).bv(now).bv(before);
        }

        void batch(String sql) {
            String u = sql.trim().toUpperCase();
            try {
                if (u.startsWith("SELECT @@MAX_PRECISION")) {
                    out.b(0x81).s(1).s(0).s(1).b(0x26).b(4).bv("");
                    out.b(0xD1).b(4).i(38);
                    done(0xFD, 0x11, 1);
                }
                // Such batches are answered as done without being run. Only COMMIT, ROLLBACK and
                // IMPLICIT_TRANSACTIONS found anywhere in the text take effect; other SET options
                // are dropped and an IF's condition is not tested. SQL Server, by contrast, runs
                // the whole batch.
                if (u.startsWith("SELECT @@MAX_PRECISION") || u.startsWith("SET ") || u.startsWith("IF @@TRANCOUNT")) {
                    if (u.contains("COMMIT")) h2.commit();
                    if (u.contains("ROLLBACK")) h2.rollback();
                    if (u.contains("IMPLICIT_TRANSACTIONS")) h2.setAutoCommit(u.contains("IMPLICIT_TRANSACTIONS OFF"));
                    done(0xFD, 0, 0);
                    return;
                }
                try (Statement st = h2.createStatement()) {
                    // The text runs as H2 SQL in MSSQLServer mode rather than as T-SQL, so only
                    // what H2 accepts works, apart from the catalog rename in h2Sql.
                    if (st.execute(h2Sql(sql))) {
                        Rows r = new Rows(st.getResultSet());
                        columns(r, false);
                        rows(r, 0, r.rows.size(), false);
                        done(0xFD, 0x10, r.rows.size());
                    } else {
                        done(0xFD, 0x10, Math.max(st.getUpdateCount(), 0));
                    }
                }
            } catch (SQLException e) {
                // Every failure comes back as error 50000 at severity 16 with H2's message, where
                // SQL Server gives its own error number, severity and text.
                error(50000, 16, e.getMessage());
                done(0xFD, 2, 0);
            }
        }

        /** SQL Server's catalog as H2 holds it: INFORMATION_SCHEMA.COLUMNS is the sample data's MSSQL_COLUMNS view. */
        String h2Sql(String sql) {
            return sql.replaceAll("(?i)INFORMATION_SCHEMA\\.COLUMNS", "MSSQL_COLUMNS");
        }

        void rpc(In in) {
            while (in.at < in.p.length) {
                int nameLength = in.u16();
                String proc = nameLength == 0xFFFF ? "#" + in.u16() : in.string(nameLength);
                in.u16(); // options
                List<String> names = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                while (in.at < in.p.length && (in.p[in.at] & 255) != 0x80) {
                    names.add(in.string(in.u8()));
                    in.u8(); // status
                    values.add(in.value());
                }
                in.at++; // 0x80 between RPCs
                try {
                    call(proc, names, values);
                } catch (SQLException e) {
                    error(50000, 16, e.getMessage());
                    out.b(0x79).i(1);
                    done(0xFE, 2, 0);
                }
            }
        }

        void call(String proc, List<String> names, List<Object> values) throws SQLException {
            if (proc.equals("#2")) { // sp_cursoropen(handle out, sql, scroll, concurrency, rows)
                Rows r;
                try (Statement st = h2.createStatement()) {
                    r = new Rows(st.executeQuery(h2Sql((String) values.get(1))));
                }
                int handle = nextCursor++;
                cursors.put(handle, r);
                columns(r, true);
                int n = r.types.length + 1;
                out.b(0xA5).s(3 * n);
                for (int i = 1; i <= n; i++) out.b(i).b(0).b(i == n ? 0x10 : 0);
                done(0xFF, 1, 0);
                out.b(0x79).i(0);
                int[] outs = {handle, (Integer) values.get(2) & 0xFFF, (Integer) values.get(3), r.rows.size()};
                for (int i = 0; i < outs.length; i++) returnValue(i, outs[i]);
                done(0xFE, 0, 0);
            } else if (proc.equals("#7")) { // sp_cursorfetch(handle, type, row, rows)
                Rows r = cursors.get((Integer) values.get(0));
                int kind = (Integer) values.get(1), total = r.rows.size();
                if (kind == 0x100) {
                    out.b(0x79).i(0);
                    returnValue(2, r.pos > total ? -1 : r.pos);
                    returnValue(3, total);
                    done(0xFE, 0, 0);
                    return;
                }
                int row = values.get(2) == null ? 0 : (Integer) values.get(2);
                int size = (Integer) values.get(3), at;
                switch (kind) {
                    case 1: at = 1; break;
                    case 2: at = r.pos == 0 ? 1 : r.pos + r.count; break;
                    case 4: at = r.pos <= 1 ? 0 : Math.max(1, Math.min(r.pos, total + 1) - size); break;
                    case 8: at = Math.max(1, total - size + 1); break;
                    case 0x10: at = row < 0 ? total + row + 1 : row; break;
                    case 0x20: at = r.pos + row; break;
                    default: at = r.pos;
                }
                r.pos = at <= 0 ? 0 : Math.min(at, total + 1);
                r.count = r.pos == 0 ? 0 : Math.min(size, total - r.pos + 1);
                out.b(0x81).s(0xFFFF);
                rows(r, r.pos - 1, r.count, true);
                done(0xFF, 0x11, r.count);
                out.b(0x79).i(0);
                done(0xFE, 1, 0);
            } else if (proc.equals("#9")) { // sp_cursorclose(handle)
                cursors.remove((Integer) values.get(0));
                out.b(0x79).i(0);
                done(0xFE, 0, 0);
            } else { // a procedure of the database, its parameters bound by name
                // Named parameters become H2 session variables and the procedure is called with no
                // arguments. No output parameters are sent back, and the return status written
                // after the rows is always 0, unlike SQL Server.
                for (int i = 0; i < names.size(); i++) {
                    try (PreparedStatement set = h2.prepareStatement("SET " + names.get(i) + " = ?")) {
                        set.setObject(1, values.get(i));
                        set.execute();
                    }
                }
                try (Statement st = h2.createStatement()) {
                    Rows r = new Rows(st.executeQuery("CALL " + proc + "()"));
                    columns(r, false);
                    rows(r, 0, r.rows.size(), false);
                    done(0xFF, 0x11, r.rows.size());
                }
                out.b(0x79).i(0);
                done(0xFE, 0, 0);
            }
        }

        void returnValue(int ordinal, int value) {
            out.b(0xAC).s(ordinal).b(0).b(1).s(0).s(0).b(0x26).b(4).b(4).i(value);
        }

        void columns(Rows r, boolean rowStat) {
            out.b(0x81).s(r.types.length + (rowStat ? 1 : 0));
            for (int i = 0; i < r.types.length; i++) {
                out.s(0).s(1);
                switch (r.types[i]) {
                    case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: out.b(0x26).b(4); break;
                    case Types.BIGINT: out.b(0x26).b(8); break;
                    case Types.BIT: case Types.BOOLEAN: out.b(0x68).b(1); break;
                    case Types.DECIMAL: case Types.NUMERIC: out.b(0x6A).b(17).b(r.precisions[i]).b(r.scales[i]); break;
                    // Any other column type, such as dates or floats, is described as
                    // NVARCHAR(4000) and its value sent as toString text, where SQL Server sends
                    // each column in its own type.
                    default: out.b(0xE7).s(8000).bytes(COLLATION);
                }
                out.bv(r.names[i]);
            }
            if (rowStat) out.s(0).s(0).b(0x26).b(4).bv("ROWSTAT");
        }

        void rows(Rows r, int from, int count, boolean rowStat) {
            for (Object[] row : r.rows.subList(Math.max(from, 0), Math.max(from, 0) + count)) {
                out.b(0xD1);
                for (int i = 0; i < row.length; i++) {
                    Object v = row[i];
                    switch (r.types[i]) {
                        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                            if (v == null) out.b(0); else out.b(4).i(((Number) v).intValue()); break;
                        case Types.BIGINT:
                            if (v == null) out.b(0); else out.b(8).l(((Number) v).longValue()); break;
                        case Types.BIT: case Types.BOOLEAN:
                            if (v == null) out.b(0); else out.b(1).b((Boolean) v ? 1 : 0); break;
                        case Types.DECIMAL: case Types.NUMERIC:
                            if (v == null) out.b(0);
                            else {
                                BigInteger m = ((BigDecimal) v).setScale(r.scales[i], RoundingMode.HALF_UP).unscaledValue();
                                out.b(17).b(m.signum() < 0 ? 0 : 1);
                                byte[] be = m.abs().toByteArray();
                                for (int k = 0; k < 16; k++) out.b(k < be.length ? be[be.length - 1 - k] : 0);
                            }
                            break;
                        default:
                            if (v == null) out.s(0xFFFF);
                            else {
                                String s = v.toString();
                                out.s(s.length() * 2).str(s);
                            }
                    }
                }
                if (rowStat) out.b(4).i(1);
            }
        }

        void error(int number, int severity, String message) {
            out.b(0xAA).s(12 + 2 * message.length()).i(number).b(1).b(severity)
                    .s(message.length()).str(message).bv("").bv("").s(0);
        }

        void done(int token, int status, int count) {
            out.b(token).s(status).s(0).i(count);
        }
    }

    /** A reply being written: little-endian numbers, UTF-16LE text. */
    private static class Out extends ByteArrayOutputStream {
        Out b(int v) { write(v); return this; }
        Out s(int v) { return b(v).b(v >> 8); }
        Out i(int v) { return s(v).s(v >> 16); }
        Out l(long v) { return i((int) v).i((int) (v >> 32)); }
        Out bytes(byte[] v) { write(v, 0, v.length); return this; }
        Out str(String v) { return bytes(v.getBytes(StandardCharsets.UTF_16LE)); }
        Out bv(String v) { return b(v.length()).str(v); }
    }

    /** A request being read. */
    private static class In {
        final byte[] p;
        int at;

        In(byte[] p) { this.p = p; }
        int u8() { return p[at++] & 255; }
        int u16() { return u8() | u8() << 8; }
        int u16(int where) { return (p[where] & 255) | (p[where + 1] & 255) << 8; }
        int i32() { return u16() | u16() << 16; }
        String string(int chars) { at += chars * 2; return new String(p, at - chars * 2, chars * 2, StandardCharsets.UTF_16LE); }
        /** A LOGIN7 text: its offset and length in characters stand at where. */
        String field(int where) { return new String(p, u16(where), u16(where + 2) * 2, StandardCharsets.UTF_16LE); }

        /** A parameter's type info and value: INTN (4), NVARCHAR or NTEXT, as jTDS sends them. */
        Object value() {
            int type = u8();
            if (type == 0x26) {
                u8();
                int n = u8();
                return n == 0 ? null : (Object) i32();
            }
            if (type == 0xE7) {
                u16();
                at += 5;
                int n = u16();
                return n == 0xFFFF ? null : string(n / 2);
            }
            // Any type other than INTN and NVARCHAR is read as NTEXT, while SQL Server reads each
            // parameter by the layout of its own type.
            i32(); // NTEXT
            at += 5;
            return string(i32() / 2);
        }
    }
}
