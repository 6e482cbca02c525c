/*
 * Answers a command by putting args[n-1] in place of each $n, then matching the text against three
 * fixed forms. For a tenant list, it formats the tenant rows. For a count, it counts the bus or
 * rel rows of the connected Context that match the type, the name and revision globs, and the
 * parsed where test. Any other text throws MatrixException.
 */
package com.matrixone.apps.domain.util;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the server's command interpreter, for the command forms the program object sends
 * and no others: listing the tenants, and counting a tenant's objects or connections that pass a
 * where expression. In a name, revision or tenant pattern "*" matches any text.
 */
public class MqlUtil {
    private static final Pattern PARAMETER        = Pattern.compile("\\$(\\d+)");
    private static final Pattern LIST_TENANT      = Pattern.compile("list tenant (\\S+) select (.+) tcl");
    private static final Pattern COUNT_BUS        = Pattern.compile(
            "evaluate expression count true on temp query bus (\\S+) (\\S+) (\\S+)(?: where (.+))?");
    private static final Pattern COUNT_CONNECTION = Pattern.compile(
            "evaluate expression count true on query connection type (\\S+) where (.+)");
    private static final List<String> TENANT_SELECTS = List.of("name", "active");

    public static String mqlCommand(Context context, String command, String[] args) throws MatrixException {
        String mql = PARAMETER.matcher(command)
                .replaceAll(parameter -> Matcher.quoteReplacement(args[Integer.parseInt(parameter.group(1)) - 1]))
                .trim();
        Matcher list = LIST_TENANT.matcher(mql);
        Matcher bus = COUNT_BUS.matcher(mql);
        Matcher connection = COUNT_CONNECTION.matcher(mql);
        if (list.matches()) {
            return listTenants(context, list.group(1), list.group(2).split(" +"));
        }
        List<String[]> subjects;
        Predicate<String[]> where;
        if (bus.matches()) {
            subjects = context.rows("bus");
            subjects.removeIf(object -> !object[1].equals(bus.group(1)) || !glob(bus.group(2), object[2])
                                        || !glob(bus.group(3), object[3]));
            where = bus.group(4) == null ? object -> true : new Where(context, "bus", bus.group(4)).read();
        } else if (connection.matches()) {
            subjects = context.rows("rel");
            subjects.removeIf(rel -> !rel[1].equals(connection.group(1)));
            where = new Where(context, "rel", connection.group(2)).read();
        } else {
            throw new MatrixException("unknown command: " + mql);
        }
        return String.valueOf(subjects.stream().filter(where).count());
    }

    /** One line a tenant whose name matches the pattern: each select and its value as braced words. */
    private static String listTenants(Context context, String pattern, String[] selects) throws MatrixException {
        StringBuilder out = new StringBuilder();
        for (String[] tenant : context.rows("tenant")) {
            if (glob(pattern, tenant[1])) {
                for (String select : selects) {
                    int column = TENANT_SELECTS.indexOf(select) + 1;
                    if (column == 0) {
                        throw new MatrixException("a tenant has no select " + select);
                    }
                    out.append('{').append(select).append("} {").append(tenant[column]).append("} ");
                }
                out.append('\n');
            }
        }
        return out.toString();
    }

    private static boolean glob(String pattern, String text) {
        return text.matches(Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
    }

    /**
     * Reads a where expression into a test of an object ("bus" row) or a connection ("rel" row):
     * NOT(e), e && e, parentheses, to[rel] and from[rel] on an object, from.type==type on a connection.
     */
    private static final class Where {
        private static final Pattern ATOM = Pattern.compile("(to|from)\\[(\\w+)\\]|from\\.type==(\\w+)");

        private final String text;
        private final String kind;
        private final List<String[]> objects;
        private final List<String[]> rels;
        private int at;

        Where(Context context, String kind, String text) throws MatrixException {
            this.text = text;
            this.kind = kind;
            this.objects = context.rows("bus");
            this.rels = context.rows("rel");
        }

        Predicate<String[]> read() throws MatrixException {
            Predicate<String[]> test = and();
            skip("");
            if (at != text.length()) {
                throw unreadable();
            }
            return test;
        }

        private Predicate<String[]> and() throws MatrixException {
            Predicate<String[]> test = unary();
            while (skip("&&")) {
                test = test.and(unary());
            }
            return test;
        }

        private Predicate<String[]> unary() throws MatrixException {
            boolean not = skip("NOT");
            if (skip("(")) {
                Predicate<String[]> test = and();
                expect(")");
                return not ? test.negate() : test;
            } else if (not) {
                throw unreadable();
            }
            Matcher atom = ATOM.matcher(text).region(at, text.length());
            if (!atom.lookingAt()) {
                throw unreadable();
            }
            at = atom.end();
            String side = atom.group(1);
            String relType = atom.group(2);
            String fromType = atom.group(3);
            if (side != null && kind.equals("bus")) {
                int end = side.equals("from") ? 2 : 3;
                return object -> rels.stream().anyMatch(rel -> rel[1].equals(relType) && rel[end].equals(object[2]));
            } else if (side == null && kind.equals("rel")) {
                return rel -> objects.stream().anyMatch(object -> object[2].equals(rel[2]) && object[1].equals(fromType));
            }
            throw new MatrixException("'" + atom.group() + "' does not apply to a " + kind + " in: " + text);
        }

        private boolean skip(String token) {
            while (at < text.length() && text.charAt(at) == ' ') {
                at++;
            }
            boolean found = text.startsWith(token, at);
            at += found ? token.length() : 0;
            return found;
        }

        private void expect(String token) throws MatrixException {
            if (!skip(token)) {
                throw unreadable();
            }
        }

        private MatrixException unreadable() {
            return new MatrixException("cannot read the expression '" + text + "' at " + at);
        }
    }
}
