package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Map;

/** Stand-in for the server's list of maps. */
public class MapList extends ArrayList<Map<String, String>> {
}
