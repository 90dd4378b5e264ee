// Stand-in for Brigadier (com.mojang.brigadier): cursor over a command line, used by argument types.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }
    public StringReader(StringReader other) { this.string = other.string; this.cursor = other.cursor; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public int getTotalLength() { return string.length(); }
    public int getRemainingLength() { return string.length() - cursor; }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public char peek(int offset) { return string.charAt(cursor + offset); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public void skipWhitespace() { while (canRead() && Character.isWhitespace(peek())) cursor++; }

    public static boolean isAllowedNumber(char c) { return c >= '0' && c <= '9' || c == '.' || c == '-'; }
    public static boolean isQuotedStringStart(char c) { return c == '"' || c == '\''; }
    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** Fails with the message, pointing at the current cursor. */
    public CommandSyntaxException error(String message) {
        // Each error gets a new exception type that carries only the message, whereas Brigadier
        // raises its built-in exception types, which callers can compare.
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(this);
    }

    private String readNumber() {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) cursor++;
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor; String number = readNumber();
        if (number.isEmpty()) throw error("Expected integer");
        try { return Integer.parseInt(number); }
        catch (NumberFormatException e) { cursor = start; throw error("Invalid integer '" + number + "'"); }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor; String number = readNumber();
        if (number.isEmpty()) throw error("Expected double");
        try { return Double.parseDouble(number); }
        catch (NumberFormatException e) { cursor = start; throw error("Invalid double '" + number + "'"); }
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) cursor++;
        return string.substring(start, cursor);
    }

    /** Reads a string in double or single quotes; a backslash escapes the quote or itself. */
    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (!isQuotedStringStart(quote)) throw error("Expected quote to start a string");
        skip();
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != quote && c != '\\') { cursor--; throw error("Invalid escape sequence '\\" + c + "' in quoted string"); }
                out.append(c); escaped = false;
            } else if (c == '\\') escaped = true;
            else if (c == quote) return out.toString();
            else out.append(c);
        }
        throw error("Unclosed quoted string");
    }

    /** A quoted string if a quote comes next, otherwise an unquoted one. */
    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        return isQuotedStringStart(peek()) ? readQuotedString() : readUnquotedString();
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor; String value = readString();
        if (value.isEmpty()) throw error("Expected bool");
        if (value.equals("true")) return true;
        if (value.equals("false")) return false;
        cursor = start;
        throw error("Invalid bool, expected true or false but found '" + value + "'");
    }

    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) throw error("Expected '" + c + "'");
        skip();
    }
}
