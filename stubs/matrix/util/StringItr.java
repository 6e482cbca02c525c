package matrix.util;

import java.util.Iterator;

/** Stand-in for the server's string iterator: next() steps to the next string, obj() is that string. */
public class StringItr {
    private final Iterator<String> strings;
    private String current;

    public StringItr(StringList list) {
        strings = list.iterator();
    }

    public boolean next() {
        boolean more = strings.hasNext();
        current = more ? strings.next() : null;
        return more;
    }

    public String obj() {
        return current;
    }
}
