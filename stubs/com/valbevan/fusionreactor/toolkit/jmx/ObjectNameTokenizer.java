/* Stand-in for the host agent's API (not part of the toolkit): the host's ObjectName tokenizer */
package com.valbevan.fusionreactor.toolkit.jmx;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public final class ObjectNameTokenizer {
  private ObjectNameTokenizer() {
  }

  /**
   * The key properties in the order the name writes them; quoted values are kept whole, quotes
   * included.
   */
  public static Map<String, String> readAsPropertyList(String name) throws MalformedObjectNameException {
    new ObjectName(name);
    Map<String, String> properties = new LinkedHashMap<String, String>();
    String list = name.substring(name.indexOf(':') + 1);
    int i = 0;
    while (i < list.length()) {
      int equals = list.indexOf('=', i);
      if (equals < 0) {
        break; // a lone "*" pattern
      }
      String key = list.substring(i, equals);
      int end = equals + 1;
      if (end < list.length() && list.charAt(end) == '"') {
        end++;
        while (list.charAt(end) != '"') {
          end += list.charAt(end) == '\\' ? 2 : 1;
        }
        end++;
      } else {
        while (end < list.length() && list.charAt(end) != ',') {
          end++;
        }
      }
      properties.put(key, list.substring(equals + 1, end));
      i = end + 1;
    }
    return properties;
  }
}
