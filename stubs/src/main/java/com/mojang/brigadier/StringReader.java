// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class StringReader {
    private static final SimpleCommandExceptionType EXPECTED_INT = new SimpleCommandExceptionType(new LiteralMessage("Expected integer"));
    private static final DynamicCommandExceptionType INVALID_INT = new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid integer '" + v + "'"));
    private static final SimpleCommandExceptionType EXPECTED_DOUBLE = new SimpleCommandExceptionType(new LiteralMessage("Expected double"));
    private static final DynamicCommandExceptionType INVALID_DOUBLE = new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid double '" + v + "'"));
    private static final SimpleCommandExceptionType EXPECTED_QUOTE = new SimpleCommandExceptionType(new LiteralMessage("Expected quote to start a string"));
    private static final SimpleCommandExceptionType UNCLOSED_QUOTE = new SimpleCommandExceptionType(new LiteralMessage("Unclosed quoted string"));
    private static final DynamicCommandExceptionType EXPECTED_SYMBOL = new DynamicCommandExceptionType(v -> new LiteralMessage("Expected '" + v + "'"));

    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() { return string; }

    public int getCursor() { return cursor; }

    public void setCursor(int cursor) { this.cursor = cursor; }

    public String getRemaining() { return string.substring(cursor); }

    public boolean canRead(int length) { return cursor + length <= string.length(); }

    public boolean canRead() { return canRead(1); }

    public char peek() { return string.charAt(cursor); }

    public char peek(int offset) { return string.charAt(cursor + offset); }

    public char read() { return string.charAt(cursor++); }

    public void skip() { cursor++; }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) skip();
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private static boolean isAllowedNumber(char c) {
        return c >= '0' && c <= '9' || c == '.' || c == '-';
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) skip();
        String number = string.substring(start, cursor);
        if (number.isEmpty()) throw EXPECTED_INT.createWithContext(this);
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw INVALID_INT.createWithContext(this, number);
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) skip();
        String number = string.substring(start, cursor);
        if (number.isEmpty()) throw EXPECTED_DOUBLE.createWithContext(this);
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw INVALID_DOUBLE.createWithContext(this, number);
        }
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (quote != '"' && quote != '\'') throw EXPECTED_QUOTE.createWithContext(this);
        skip();
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            // After a backslash any character is kept as it is, unlike Brigadier, which accepts
            // only the quote or a backslash there and otherwise throws an invalid-escape error.
            if (escaped) {
                result.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw UNCLOSED_QUOTE.createWithContext(this);
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char next = peek();
        return next == '"' || next == '\'' ? readQuotedString() : readUnquotedString();
    }

    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) throw EXPECTED_SYMBOL.createWithContext(this, String.valueOf(c));
        skip();
    }
}
