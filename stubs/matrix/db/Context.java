package matrix.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

/**
 * Stand-in for a connection to the server. The server's data is the folder named by the system
 * property matrix.db. A user without "@@" is the administrator and sees the file "tenants", one
 * "name TRUE|FALSE" a line; "guest@@tenant" sees the file named after the tenant, whose lines are
 * "bus type name revision" and "rel type from-name to-name".
 */
public class Context {
    private String user;
    /** The rows of the file connected to, as words; the administrator's get "tenant" in front. Null when not connected. */
    private List<String[]> rows;

    public Context(String host) {
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void connect() throws MatrixException {
        String db = System.getProperty("matrix.db");
        if (db == null) {
            throw new MatrixException("the system property matrix.db names no database folder");
        }
        int at = user.indexOf("@@");
        Path file = Path.of(db, at < 0 ? "tenants" : user.substring(at + 2));
        List<String[]> read = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file)) {
                String[] words = line.trim().split("\\s+");
                boolean valid = at < 0 ? words.length == 2 && words[1].matches("TRUE|FALSE")
                                       : words.length == 4 && words[0].matches("bus|rel");
                if (line.isBlank()) {
                    continue;
                } else if (!valid) {
                    throw new MatrixException("cannot read the line '" + line + "' of " + file);
                }
                read.add(at < 0 ? new String[] { "tenant", words[0], words[1] } : words);
            }
        } catch (IOException e) {
            throw new MatrixException("cannot read " + file + ": " + e);
        }
        rows = read;
    }

    public void shutdown() {
        rows = null;
    }

    /** The rows whose first word is kind: "tenant", "bus" or "rel". */
    public List<String[]> rows(String kind) throws MatrixException {
        if (rows == null) {
            throw new MatrixException("the context of " + user + " is not connected");
        }
        return rows.stream().filter(row -> row[0].equals(kind)).collect(Collectors.toList());
    }
}
