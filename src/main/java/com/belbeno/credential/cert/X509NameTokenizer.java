package com.belbeno.credential.cert;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Class to break up X.509 names and the like
 */
public class X509NameTokenizer {

    // Private Static Constants

    private static final char[] ms_nameTokens = { ',', '/', ';', '.' };

    // Private Fields

    /** The string tokenizer being used for tokenizing X.509 names */
    private final StringTokenizer m_tokenizer;

    /** The real name - e.g., CN=Hello World, C=US */
    private final String m_name;

    /** The separator char */
    private final String m_nameToken;

    // Constructors

    /**
     * The constructor to use if you want to break up a distinguished name into its subcomponents.
     *
     * @param name
     *            The distinguished name to be tokenized.
     */
    public X509NameTokenizer(String name) {
        if (name == null) {
            throw new IllegalArgumentException("null is an invalid X.509 name");
        }
        m_name = name;
        m_nameToken = getX509NameToken(m_name);
        m_tokenizer = new StringTokenizer(m_name, m_nameToken);
    }

    /**
     * @param propsDN
     *            Common name triplet as properties.
     *
     * @return nameToken
     *            The name-token.
     */
    public static char getBestNameToken(Properties propsDN) {
        StringBuilder buf = new StringBuilder(512);
        Enumeration<?> props = propsDN.propertyNames();
        while (props.hasMoreElements()) {
            String name = (String)props.nextElement();
            buf.append(name);
            buf.append('=');
            buf.append(propsDN.getProperty(name));
            buf.append(' ');
        }

        String tempName = buf.toString();
        for (char nameToken : ms_nameTokens) {
            if (tempName.indexOf(nameToken) == -1) {
                return nameToken;
            }
        }

        // Just return the comma!
        return ',';
    }

    // Public Methods

    /**
     * Gets the next optimal name token.
     *
     * @return nameToken
     *        The next token.
     */
    public char getOptimalNameToken() {
        char nameToken = 0;
        for (int x = 0; x < ms_nameTokens.length; x++) {
            nameToken = ms_nameTokens[x];

            // Is the name token in use?
            X509NameTokenizer nameTokenizer = new X509NameTokenizer(m_name);
            X509NamePart namePart;
            while ((namePart = nameTokenizer.nextNamePart()) != null) {
                if (namePart.getValue().indexOf(nameToken) != -1) {
                    nameToken = 0;
                    break;
                }
            }

            if (nameToken != 0) {
                // Found one with no instances in the name, so go with it
                break;
            }
        }

        if (nameToken == 0) {
            throw new IllegalArgumentException("No name tokens are valid!");
        }

        return nameToken;

    }

    /**
     * Returns the properties
     *
     * @return The certificate's components as properties; the parts of a type given more than once are joined
     *         as in the fixed up name, e.g. OU -> "Web, OU=Dev"
     */
    public Properties toProperties() {
        Properties props = new Properties();
        X509NamePart namePart;
        while ((namePart = nextNamePart()) != null) {
            String nameType = namePart.getName();
            String namePiece = namePart.getValue();

            // Note could be multiple components of the same type
            // For example; "O" or "OU": each is kept, in the order given
            String previous = props.getProperty(nameType);
            props.setProperty(nameType, previous == null ? namePiece : previous + getOptimalNameToken() + ' ' + nameType + '=' + namePiece);
        }

        return props;
    }

    /**
     * Gets the next name part of the distinguished name.
     *
     * @return The next name part or null if none
     */
    public X509NamePart nextNamePart() {
        if (!m_tokenizer.hasMoreTokens()) {
            return null;
        }

        String token = m_tokenizer.nextToken();

        // Split the component at the equals sign
        int pos = token.indexOf('=');
        if (pos == -1) {
            throw new RuntimeException("Invalid name component: " + token);
        }
        String nameType = token.substring(0, pos).trim();

        String namePiece = token.substring(pos + 1);
        if (namePiece.startsWith("\"")) {
            namePiece = namePiece.substring(1);
            if (namePiece.endsWith("\"")) {
                // Trim off the closing quote
                namePiece = namePiece.substring(0, namePiece.length() - 1);
            } else {
                // Found open quote, search for the trailing one
                token = m_tokenizer.nextToken("\"");
                namePiece += token.trim();

                // Now search for the next separator
                m_tokenizer.nextToken(m_nameToken);
            }
        } else {
            // Trim off the spaces for this name piece
            namePiece = namePiece.trim();
        }

        return new X509NamePart(nameType, namePiece);
    }

    // Private Static Methods

    /**
     * Gets the x.509 token being used to delimit the name-value pairs.
     *
     * @param name
     *            The x.509 name
     *
     * @return The token being used
     */
    private static String getX509NameToken(String name) {
        int pos = name.indexOf('=');
        if (pos != -1) {
            // Now get the position of the second equals sign
            int pos2 = name.indexOf('=', pos + 1);

            // Now search backwards for the delimiter between the two components
            for (int i = pos2 - 1; i > pos; --i) {
                char currentChar = name.charAt(i);

                // See if the token is one of our supported delimiters
                for (char nameToken : ms_nameTokens) {
                    if (currentChar == nameToken) {
                        return String.valueOf(nameToken);
                    }
                }
            }
        }

        // This really shouldn't happen, but just in case
        return ",";
    }

}
