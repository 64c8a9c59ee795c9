/*
 * Stand-in for the app's real backend, which can't be had here: part of the small working server in
 * stubs/server. What the real service reviews (photos, nicknames, identity) counts as reviewed at once
 * here, except where the app's own rules say pending (an identity upload sets inte_identity 2).
 *
 * This file writes the replies: Map, List, String, Number, Boolean and null as JSON text.
 */
package stubserver;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

final class Json {

	private Json() {
	}

	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof String) {
			quote(sb, (String) value);
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value.toString());
		} else if (value instanceof Map) {
			sb.append('{');
			Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> e = it.next();
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			sb.append('}');
		} else if (value instanceof Collection) {
			sb.append('[');
			Iterator<?> it = ((Collection<?>) value).iterator();
			while (it.hasNext()) {
				write(sb, it.next());
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			sb.append(']');
		} else {
			quote(sb, value.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
