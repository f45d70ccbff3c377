package com.belbeno.credential;

import com.belbeno.lang.Pair;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public final class CertificateUtil {
    public static String getFixedUpCertName(Principal dn) {
        try {
            return getFixedUpCertName(dn.getName());
        } catch (RuntimeException e) {
            // the name could not be parsed; fall back to the principal's string form
            return getFixedUpCertName(dn.toString());
        }
    }

    /**
     * Normalizes a distinguished name (a x500 style name/value pair list).
     * <p/>
     * The CN, OU, O and C parts come first, in that order, followed by any remaining parts. The parts are joined by
     * a delimiter (followed by a space) that does not occur in any of the values.
     *
     * @param dnName The {@link Principal#getName()}.
     * @return The normalized name, e.g. CN=host.example, OU=Server, O=Example Org, C=US
     */
    public static String getFixedUpCertName(String dnName) {
        Properties props = toNameProperties(dnName);
        char nameToken = getOptimalNameToken(dnName); // pick a delimiter that no value contains

        StringBuilder buf = new StringBuilder(dnName.length());

        String s = (String) props.remove("CN");
        if (s != null) {
            if (buf.length() > 0) {
                buf.append(nameToken);
                buf.append(' ');
            }
            buf.append("CN=");
            buf.append(s);
        }

        s = (String) props.remove("OU");
        if (s != null) {
            if (buf.length() > 0) {
                buf.append(nameToken);
                buf.append(' ');
            }
            buf.append("OU=");
            buf.append(s);
        }

        s = (String) props.remove("O");
        if (s != null) {
            if (buf.length() > 0) {
                buf.append(nameToken);
                buf.append(' ');
            }
            buf.append("O=");
            buf.append(s);
        }

        s = (String) props.remove("C");
        if (s != null) {
            if (buf.length() > 0) {
                buf.append(nameToken);
                buf.append(' ');
            }
            buf.append("C=");
            buf.append(s);
        }

        if (props.size() > 0) {
            Iterator<Map.Entry<Object, Object>> ite = props.entrySet().iterator();
            for (; ite.hasNext(); ) {
                Map.Entry<Object, Object> me = ite.next();
                if (buf.length() > 0) {
                    buf.append(nameToken);
                    buf.append(' ');
                }
                buf.append(me.getKey());
                buf.append('=');
                buf.append(me.getValue());
            }
        }

        return buf.toString();
    }

    /**
     * Determines a name/value token that does not exist in the certificate name.
     *
     * @param name The certificate name field.
     * @return A valid name token that does not overlap with the contents.
     * @throws IllegalArgumentException If none of the name tokens are usable.
     */
    private static char getOptimalNameToken(String name) {
        char nameToken = 0;

        for (int x = 0; x < ms_nameTokens.length; x++) {
            nameToken = ms_nameTokens[x];

            for (Pair<String, String> np : nextNameParts(name)) {
                if (np.getB().indexOf(nameToken) != -1) {
                    nameToken = 0; // name contains token, do not use
                    break;
                }
            }

            if (nameToken != 0) {
                break; // token is valid, use it
            }
        }

        if (nameToken == 0) {
            throw new IllegalArgumentException("No name tokens are valid!");
        }

        return nameToken;
    }

    /**
     * Converts the certificate name property list string, example: "CN=www.apache.org, OU=http://www.apache.org/servlets/ProxyServlet, O=Apache Group".
     *
     * @param dnName The string providing the {@link Principal#getName()} properties.
     * @return The Properties object with the properties (may be empty).
     */
    private static Properties toNameProperties(String dnName) {
        Properties props = new Properties();
        for (Pair<String, String> namePart : nextNameParts(dnName)) {
            String nameType = namePart.getA();
            String namePiece = namePart.getB();
            // a type given more than once, such as OU, keeps each of its parts in the order given
            String previous = props.getProperty(nameType);
            props.setProperty(nameType, previous == null ? namePiece : previous + getOptimalNameToken(dnName) + ' ' + nameType + '=' + namePiece);
        }
        return props;
    }

    private static List<Pair<String, String>> nextNameParts(String dnName) {
        List<Pair<String, String>> parts = new ArrayList<Pair<String, String>>();

        final String token = getTokenName(dnName);
        final StringTokenizer st = new StringTokenizer(dnName, token);

        while (st.hasMoreTokens()) { // get name=[value list]
            String s = st.nextToken();

            int pos = s.indexOf('=');
            if (pos == -1) {
                throw new RuntimeException("Invalid name component: " + s);
            }

            String nameType = s.substring(0, pos).trim();
            String namePiece = s.substring(pos + 1);

            // tricky: values may have delimiters in quotes (e.g. 'O="IBM", Inc.'):
            // - process name/value up to trailing '"' (if there is one)
            if (namePiece.startsWith("\"")) {
                namePiece = namePiece.substring(1);
                if (!namePiece.endsWith("\"")) {
                    // sub tokening has quote token: names like 'O="IBM", Inc.' for example
                    s = st.nextToken("\"");
                    namePiece += s.trim();

                    // after trailing quote, get rest (including delimiter)
                    s = st.nextToken(token);
                } else {
                    namePiece = namePiece.substring(0, namePiece.length() - 1);
                }
            } else {
                namePiece = namePiece.trim();
            }

            parts.add(new Pair<String, String>(nameType, namePiece));
        }

        return parts;
    }

    /**
     * Determines the name token: the last of ',' '/' ';' or '.' found between the first two '=' signs, otherwise ','.
     *
     * @param name The name property list string.
     * @return The name token.
     */
    private static String getTokenName(String name) {
        int pos = name.indexOf('=');
        if (pos != -1) {
            int pos2 = name.indexOf('=', pos + 1);
            for (int i = pos2 - 1; i > pos; --i) {
                char ch = name.charAt(i);
                for (int x = 0; x < ms_nameTokens.length; x++) {
                    if (ch == ms_nameTokens[x]) {
                        return Character.valueOf(ms_nameTokens[x]).toString();
                    }
                }
            }
        }

        return ",";
    }

    private CertificateUtil() {
    }

    private static char[] ms_nameTokens = new char[]{',', '/', ';', '.'};
}
