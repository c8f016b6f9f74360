/*
 * Holds the options for one export of entities as a mutable bean: the target file path, character
 * encoding, line separator, whether to write column headers, the delimiter and quote characters,
 * whether to quote every value, and whether to open the result afterwards. The setters validate
 * nothing. equals compares all eight fields, so two separately built beans with the same options
 * are equal.
 */
package org.evnovex.jaf.settings.user;

import java.io.Serializable;

import org.evnovex.jaf.lang.CharacterEncoding;
import org.evnovex.jaf.lang.LineSeparator;
import org.evnovex.jaf.lang.LogicUtils;

public class ExportEntitiesData implements Serializable {

    private static final long serialVersionUID = 3266741726377245016L;

    /**
     * Each constant carries the literal character it stands for, and getValue returns that
     * character.
     */
    public static enum DelimiterChar {
        COMMA(','),
        SEMICOLON(';');
        private final char value;
        private DelimiterChar(char value) {
            this.value = value;
        }
        public char getValue() {
            return value;
        }
    }

    /**
     * As with DelimiterChar, callers hold the choice as an enum and read the char from getValue
     * only when they need it.
     */
    public static enum QuoteChar {
        SINGLE('\''),
        DOUBLE('\"');
        private final char value;
        private QuoteChar(char value) {
            this.value = value;
        }
        public char getValue() {
            return value;
        }
    }

    /**
     * A new instance has null references and false flags until a setter is called.
     */
    private String filePath;
    private CharacterEncoding characterEncoding;
    private LineSeparator lineSeparator;
    private boolean columnHeaders;
    private DelimiterChar delimiterChar;
    private QuoteChar quoteChar;
    private boolean alwaysQuote;
    private boolean openExported;

    /**
     * The file path goes through LogicUtils.areEqual, while the other reference fields are
     * compared with ==. For the DelimiterChar and QuoteChar enums, == is a comparison of constant
     * identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || !getClass().equals(obj.getClass())) {
            return false;
        }
        ExportEntitiesData exportEntitiesData = (ExportEntitiesData) obj;
        return LogicUtils.areEqual(filePath, exportEntitiesData.filePath) &&
                (characterEncoding == exportEntitiesData.characterEncoding) &&
                (lineSeparator == exportEntitiesData.lineSeparator) &&
                (columnHeaders == exportEntitiesData.columnHeaders) &&
                (delimiterChar == exportEntitiesData.delimiterChar) &&
                (quoteChar == exportEntitiesData.quoteChar) &&
                (alwaysQuote == exportEntitiesData.alwaysQuote) &&
                (openExported == exportEntitiesData.openExported);
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public CharacterEncoding getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(CharacterEncoding characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    public LineSeparator getLineSeparator() {
        return lineSeparator;
    }

    public void setLineSeparator(LineSeparator lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    public boolean isColumnHeaders() {
        return columnHeaders;
    }

    public void setColumnHeaders(boolean columnHeaders) {
        this.columnHeaders = columnHeaders;
    }

    public DelimiterChar getDelimiterChar() {
        return delimiterChar;
    }

    public void setDelimiterChar(DelimiterChar delimiterChar) {
        this.delimiterChar = delimiterChar;
    }

    public QuoteChar getQuoteChar() {
        return quoteChar;
    }

    public void setQuoteChar(QuoteChar quoteChar) {
        this.quoteChar = quoteChar;
    }

    public boolean isAlwaysQuote() {
        return alwaysQuote;
    }

    public void setAlwaysQuote(boolean alwaysQuote) {
        this.alwaysQuote = alwaysQuote;
    }

    public boolean isOpenExported() {
        return openExported;
    }

    public void setOpenExported(boolean openExported) {
        this.openExported = openExported;
    }
}
