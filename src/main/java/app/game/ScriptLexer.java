/*
 * Tokenizes a small script language one token per call. Each call returns an integer code, and
 * tokenValue holds the text of identifiers and strings or an Integer for numbers. readToken keeps
 * one character of lookahead in currentChar and skips whitespace. It then classifies keywords,
 * identifiers, decimal integers, quoted strings with backslash escapes, and one- or two-character
 * operators; any other character returns its own code. nextToken together with pushBack lets the
 * caller re-read the last token once.
 */
package app.game;

public final class ScriptLexer {

    /**
     * The 1024-char buffer limits token length; a longer string, identifier or number throws
     * ArrayIndexOutOfBoundsException.
     */
    public ScriptLexer() {
        currentChar = 0;
        sourcePos = 0;
        buffer = new char[1024];
    }

    public ScriptLexer(String line) {
        currentChar = 0;
        sourcePos = 0;
        buffer = new char[1024];
        setSource(line);
    }

    /**
     * Resets the read position and sets currentChar to 0, so the next readToken fetches a fresh
     * lookahead.
     */
    public void setSource(String s) {
        source = s.toCharArray();
        sourcePos = 0;
        currentChar = 0;
    }

    /**
     * Returns an int so that the -1 end marker cannot collide with any char.
     */
    private int readChar() {
        if (sourcePos < source.length)
            return source[sourcePos++];
        else
            return endOfInput;
    }

    /**
     * sourcePos already points past currentChar, so peekChar(1) is the character right after it.
     * For ">=", currentChar is '>' and peekChar(1) is '='.
     */
    private int peekChar(int i) {
        if (sourcePos + (i - 1) >= source.length)
            return endOfInput;
        else
            return source[sourcePos + (i - 1)];
    }

    /**
     * The replay returns tokenNumber; tokenValue still holds the last token's value because
     * nothing has cleared it.
     */
    public int nextToken() {
        if (!tokenPushedBack)
            return readToken();
        else {
            tokenPushedBack = false;
            return tokenNumber;
        }
    }

    public void pushBack() {
        tokenPushedBack = true;
    }

    private int readToken() {
        // currentChar 0 means no lookahead has been read since construction or setSource.
        if (currentChar == 0)
            currentChar = readChar();
        // Clearing tokenValue here leaves operator and end tokens with a null value.
        tokenValue = null;
        int p = 0;
        // Skips space, tab, LF and CR.
        while (currentChar == 32 || currentChar == 9 || currentChar == 10 || currentChar == 13)
            currentChar = readChar();
        // 9300 marks end of input and keeps being returned on later calls.
        if (currentChar == endOfInput)
            tokenNumber = 9300;
        else if (currentChar == 35) {
            // '#' skips everything up to the end of the input.
            while (currentChar != endOfInput)
                currentChar = readChar();
            // At end of input, these recursive calls only set tokenNumber to 9300, which this call
            // then returns.
            readToken();
            readToken();
        } else if (currentChar == 34) {
            // An unterminated string still yields 9500 with whatever was collected.
            for (currentChar = readChar(); currentChar != endOfInput && currentChar != 34; currentChar = readChar())
                if (currentChar == 92) {
                    // Known escapes write their replacement and consume the escaped character. For
                    // an unknown one such as "\x", nothing is written and the loop then appends
                    // 'x', so only the backslash is dropped.
                    int escaped = peekChar(1);
                    switch (escaped) {
                        case 92: // '\\'
                            buffer[p++] = '\\';
                            readChar();
                            break;

                        case 34: // '"'
                            buffer[p++] = '"';
                            readChar();
                            break;

                        case 110: // 'n'
                            buffer[p++] = '\n';
                            readChar();
                            break;

                        case 114: // 'r'
                            buffer[p++] = '\r';
                            readChar();
                            break;

                        case 116: // 't'
                            buffer[p++] = '\t';
                            readChar();
                            break;
                    }
                } else
                    buffer[p++] = (char) currentChar;

            tokenValue = new String(buffer, 0, p);
            // Consumes the closing quote.
            currentChar = readChar();
            tokenNumber = 9500;
        } else if (letters.indexOf(currentChar) >= 0) {
            // An identifier starts with a letter and may continue with letters, digits, '.' and
            // '_', so "obj.name" is a single token.
            for (; alphanumerics.indexOf(currentChar) >= 0; currentChar = readChar())
                buffer[p++] = (char) currentChar;

            tokenValue = new String(buffer, 0, p);
            // Keywords are matched before the lookahead test, so "if(" still gives 9700. An
            // identifier followed directly by '(' gives 9600 and by '[' gives 9650, but "foo ("
            // gives 9000 because the lookahead is the space.
            if (tokenValue.equals("if"))
                tokenNumber = 9700;
            else if (tokenValue.equals("then"))
                tokenNumber = 9875;
            else if (tokenValue.equals("endif"))
                tokenNumber = 9800;
            else if (tokenValue.equals("else"))
                tokenNumber = 9850;
            else if (tokenValue.equals("elseif"))
                tokenNumber = 9855;
            else if (tokenValue.equals("while"))
                tokenNumber = 10100;
            else if (tokenValue.equals("endwhile"))
                tokenNumber = 10200;
            else if (tokenValue.equals("func"))
                tokenNumber = 9900;
            else if (tokenValue.equals("endfunc"))
                tokenNumber = 10000;
            else if (tokenValue.equals("return"))
                tokenNumber = 10450;
            else if (tokenValue.equals("exit"))
                tokenNumber = 10455;
            else if (tokenValue.equals("int"))
                tokenNumber = 10300;
            else if (tokenValue.equals("string"))
                tokenNumber = 10400;
            else if (currentChar == 40)
                tokenNumber = 9600;
            else if (currentChar == 91)
                tokenNumber = 9650;
            else
                tokenNumber = 9000;
        } else if (currentChar >= 48 && currentChar <= 57) {
            // Only digits are read, with no sign or decimal point; "-5" lexes as 10600 then 9100.
            // Integer.parseInt throws NumberFormatException past the int range.
            for (; currentChar >= 48 && currentChar <= 57; currentChar = readChar())
                buffer[p++] = (char) currentChar;

            String digits = new String(buffer, 0, p);
            tokenNumber = 9100;
            tokenValue = new Integer(Integer.parseInt(digits));
        } else {
            if (currentChar == 43)
                tokenNumber = 10500;
            else if (currentChar == 45)
                tokenNumber = 10600;
            else if (currentChar == 42)
                tokenNumber = 10700;
            else if (currentChar == 47)
                tokenNumber = 10800;
            else if (currentChar == 37)
                tokenNumber = 10850;
            else if (currentChar == 62) {
                // readChar consumes the '=', and the readChar at the end of the branch moves past
                // it: ">=" gives 11600, a lone '>' gives 11300.
                if (peekChar(1) == 61) {
                    readChar();
                    tokenNumber = 11600;
                } else
                    tokenNumber = 11300;
            } else if (currentChar == 60) {
                if (peekChar(1) == 61) {
                    readChar();
                    tokenNumber = 11700;
                } else
                    tokenNumber = 11500;
            } else if (currentChar == 61) {
                if (peekChar(1) == 61) {
                    readChar();
                    tokenNumber = 11100;
                } else
                    tokenNumber = 11900;
            } else if (currentChar == 33) {
                if (peekChar(1) == 61) {
                    readChar();
                    tokenNumber = 11200;
                } else
                    tokenNumber = 11800;
            } else if (currentChar == 124 && peekChar(1) == 124) {
                // A single '|' or '&' falls through and returns its character code.
                readChar();
                tokenNumber = 11000;
            } else if (currentChar == 38 && peekChar(1) == 38) {
                readChar();
                tokenNumber = 10900;
            } else
                tokenNumber = currentChar;
            // Advances the lookahead past the operator for every operator case.
            currentChar = readChar();
        }
        return tokenNumber;
    }

    public String toString() {
        // Debug form "value:code", for example "42:9100".
        return (new StringBuffer()).append(tokenValue).append(":").append(tokenNumber).toString();
    }

    public int tokenNumber;
    public Object tokenValue;
    private int currentChar;
    private boolean tokenPushedBack;
    private char buffer[];
    private char source[];
    /**
     * Only ASCII letters can start an identifier.
     */
    private static String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static String alphanumerics = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890._";
    private static int endOfInput = -1;
    private int sourcePos;

}
