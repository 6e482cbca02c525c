package com.matrixone.vplm.posmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.matrixone.apps.domain.util.MapList;

/**
 * Stand-in for the server's reader of Tcl-form command output: one map a non-empty line, from its
 * words taken two by two (select, value). A word is a braced group without its outer braces (braces
 * may nest) or a bare run of non-space characters.
 */
public class TclParser {
    public static MapList parse(String text) {
        MapList maps = new MapList();
        for (String line : text.split("\n")) {
            List<String> words = words(line);
            if (!words.isEmpty()) {
                Map<String, String> map = new HashMap<>();
                for (int i = 0; i + 1 < words.size(); i += 2) {
                    map.put(words.get(i), words.get(i + 1));
                }
                maps.add(map);
            }
        }
        return maps;
    }

    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            int start = i;
            if (Character.isWhitespace(line.charAt(i))) {
                i++;
            } else if (line.charAt(i) == '{') {
                int depth = 0;
                do {
                    if (i == line.length()) {
                        throw new IllegalArgumentException("unbalanced brace in: " + line);
                    }
                    depth += line.charAt(i) == '{' ? 1 : line.charAt(i) == '}' ? -1 : 0;
                    i++;
                } while (depth > 0);
                words.add(line.substring(start + 1, i - 1));
            } else if (line.charAt(i) == '}') {
                throw new IllegalArgumentException("unbalanced brace in: " + line);
            } else {
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
                    i++;
                }
                words.add(line.substring(start, i));
            }
        }
        return words;
    }
}
