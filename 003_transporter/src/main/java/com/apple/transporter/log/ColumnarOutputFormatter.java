/*
 * Prints a list of map rows as a text table through Logger.essential, one column per OutputColumn
 * descriptor. processRows first measures every cell of every row, so each column's width grows to
 * its widest text, capped at that column's maxWidth. It then emits a header line, a dashed
 * underline and one line per row. A cell longer than maxWidth, or a formatter that returns several
 * strings, leaves continuation lines as (column, remaining lines) pairs, which
 * processWrappedColumns lays out under the row while filling the other columns with blanks. The
 * header must be printed before any row, because printing it fixes each column's printf pattern.
 */
package com.apple.transporter.log;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

/**
 * The class to format the list of data into a table-like output.
 * 
 * Each row is represented as Map.
 */
public class ColumnarOutputFormatter {

    /**
     * Turns one column value into the lines shown in its cell: a null or empty result prints a
     * blank cell, one string fills the cell, and two or more strings become stacked lines under
     * the row.
     */
    public interface OutputFormatter<InputType> {
        public List<String> format(InputType input);
    }

    /**
     * Applies to cells that are not wrapped; the wrapped lines of an over-long single value ignore
     * it and stay left-justified by the column's printf pattern.
     */
    public static enum Alignment {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * Used both to join wrapped pieces and to split them apart again, and to separate the
     * continuation lines of one row.
     */
    private static final String LINE_SEP = System.getProperty("line.separator");    

    /**
     * An output column descriptor. 
     *
     * @param <InputType> the type of the column's values
     */
    public static class OutputColumn <InputType> {
        /**
         * Printed in the header line and used as the starting width, so a column is never narrower
         * than its title.
         */
        public final String header;
        /**
         * Looked up in each row map; a missing key or a null value falls back to defaultValue.
         */
        public final String key;
        public final InputType defaultValue;

        /**
         * Widest text seen so far, never above maxWidth; it only grows, including across several
         * processRows calls on the same column.
         */
        private int width;
        /**
         * Wrap limit: text longer than this is split with WordUtils.wrap, which also breaks long
         * words.
         */
        private int maxWidth; 
        /**
         * Left-justify pattern padded to width plus the gap. It is built once by appendHeaderValue
         * and reused for every later cell, so width growth after the header does not widen it.
         */
        private String formatString;
        private Alignment alignment = Alignment.LEFT;
        
        /**
         * Optional; when set, widths are measured and cells are printed from its strings instead
         * of from the raw value's toString().
         */
        private OutputFormatter<InputType> outputFormmater;

        /**
         * Throws IllegalArgumentException if the header would not fit maxWidth; otherwise the
         * header length becomes the starting width.
         */
        public OutputColumn(String header, String key, InputType defaultValue, int maxWidth) {
            this.header = header;
            this.key = key;
            this.defaultValue = defaultValue;
            this.maxWidth = maxWidth;
            if(header.length() > maxWidth) {
                throw new IllegalArgumentException("maxWidth cannot be smaller than header length");
            }
            
            setWidthByCheckingValue(header);
        }
        
        /**
         * Uses a maxWidth of Integer.MAX_VALUE - 1, which no header can exceed.
         */
        public OutputColumn(String header, String key, InputType defaultValue) {
            this(header, key, defaultValue, Integer.MAX_VALUE - 1);
        }

        /**
         * Returns this so calls can be chained after the constructor.
         */
        public OutputColumn<InputType> setAlignment(Alignment alignment) {
            this.alignment = alignment;
            return this;
        }

        public OutputColumn<InputType> setOutputFormatter(OutputFormatter<InputType> outputFormmater) {
            this.outputFormmater = outputFormmater;
            return this;
        }

        /**
         * Example: width 4, maxWidth 10 and a value of 11 characters give max 11, then min 10, so
         * width becomes 10; a null value leaves width unchanged.
         */
        private void setWidthByCheckingValue(Object obj) {
            if(null != obj) {
                width = Math.max(width, obj.toString().length());
                width = Math.min(width, maxWidth);
            }
        }

        /**
         * The cast is unchecked, so a row value of another type passes through here and only fails
         * where it is used as InputType.
         */
        public InputType getOrDefault(Map<String,Object> row) {
            InputType val = (InputType)row.get(key);
            if (null != val) {
                return val;
            }
            return defaultValue;
        }
        

        /**
         * Measures one row during the sizing pass. With a formatter, each returned string counts
         * on its own, so a multi-line cell is as wide as its longest line; a null list leaves
         * width unchanged.
         */
        public void setWidthByCheckingValueForRow(Map<String,Object> row) {
            InputType value = getOrDefault(row);
            if (null != outputFormmater) {
                List<String> strings = outputFormmater.format(value);
                if (null != strings) {
                    for(String s : strings) {
                        setWidthByCheckingValue(s);
                    }
                }
            } else {
                setWidthByCheckingValue(value);
            }
        }

        /**
         * Must run before appendValueForRow on this column, because it is the only place
         * formatString is created. Example: width 5 and gap 2 give "%-7s", so "Name" prints
         * followed by three spaces.
         */
        public void appendHeaderValue(StringBuilder sb, int spaceBetweenColumns) {
            if (null == formatString) {
                formatString = "%-" + (width + spaceBetweenColumns) + "s";
            }
            sb.append(String.format(formatString, header));
        }

        /**
         * Dashes cover only the column's width; the gap after them stays blank.
         */
        public void appendUnderline(StringBuilder sb, int spaceBetweenColumns) {
            sb.append(StringUtils.repeat('-', this.width));
            sb.append(StringUtils.repeat(' ', spaceBetweenColumns));                
        }

        /**
         * Blank cell used on continuation lines for columns that have nothing left to print.
         */
        public void appendEmptyData(StringBuilder sb, int spaceBetweenColumns) {
            sb.append(StringUtils.repeat(' ', this.width + spaceBetweenColumns));
        }
        
        /**
         * Returns the remaining wrapped lines as a (this, lines) pair, or null when the value fits
         * on one line.
         */
        private Pair<?, String[]> wrapIfNecessary(StringBuilder sb, Object value, int spaceBetweenColumns){
            String s = String.format(formatString, value);
            int w = s.length();
            // The padded string is measured, so once width equals maxWidth and the gap is above
            // zero, even a value that fits takes the wrap branch.
            if(w > maxWidth){
                /*
                 * In this case, will wrap long words.
                 */
                String wrapped = WordUtils.wrap(s, maxWidth,LINE_SEP, true);
                // Splitting on the same separator that WordUtils.wrap inserted gives one array
                // entry per output line; appendWrappedValue prints the first entry and hands back
                // the rest.
                String[] splitWrapped = wrapped.split(LINE_SEP);
                return appendWrappedValue(sb,Pair.of(this,splitWrapped));   
            }else{
                
                if(alignment == Alignment.LEFT)
                {
                    sb.append(s);
                }
                else if(alignment == Alignment.CENTER)
                {
                    // A null value keeps the padded blank from formatString. Otherwise the text is
                    // centered within width and the gap is added separately, so the cell stays
                    // width plus gap wide when the text fits.
                    if(null == value){
                        sb.append(s);
                    }else{
                        String c = StringUtils.center(value.toString(),width);
                        sb.append(c);
                        sb.append(StringUtils.repeat(' ', spaceBetweenColumns));
                    }
                }
                else if(alignment == Alignment.RIGHT)
                {
                    // Same as CENTER but padded on the left, so the text ends at the column's
                    // right edge.
                    if(null == value){
                        sb.append(s);
                    }else{
                        String c = StringUtils.leftPad(value.toString(),width);
                        sb.append(c);
                        sb.append(StringUtils.repeat(' ', spaceBetweenColumns));
                    }
                }
            }
            // Reached by every unwrapped case, which leaves no continuation lines.
            return null;            
        }
        

        /**
         * Format a data value for a given row.
         * <p>
         * If the data value cannot fit the width, do word wrap and return a non-empty wrapped information for further handling.
         */
        @SuppressWarnings("unchecked")
        public Pair<?, String[]> appendValueForRow(StringBuilder sb, Map<String,Object> row, int spaceBetweenColumns) {
            InputType value = getOrDefault(row);

            if (null == outputFormmater) {
                return wrapIfNecessary(sb, value, spaceBetweenColumns);
            }
            
            // The formatter is called a second time here, after the sizing pass; the widths were
            // measured from the strings of the first call.
            List<String> strings = outputFormmater.format(value);
            if (null == strings || strings.isEmpty()) {
                // A null or empty list prints a blank cell.
                return wrapIfNecessary(sb, "", spaceBetweenColumns);
            } else if(strings.size() == 1) {
                return wrapIfNecessary(sb, strings.get(0), spaceBetweenColumns);
            } else {
                
                // Each formatted string is wrapped at maxWidth and each piece is aligned, giving
                // every line of this cell; the first goes on the row line and the rest become
                // continuation lines.
                List<String> resultingStrings = new ArrayList<String>();
                for(String s : strings) {
                    // Null entries become blank lines.
                    if(null == s){
                        s = "";
                    }
                    /*
                     * In this case, will wrap long words.
                     */
                    String wrapped = WordUtils.wrap(s, maxWidth,LINE_SEP, true);
                    String[] splitWrapped = wrapped.split(LINE_SEP);
                    for(String ws : splitWrapped){
                        if(alignment == Alignment.LEFT)
                        {
                            resultingStrings.add(String.format(formatString, ws));
                        }
                        else if(alignment == Alignment.CENTER)
                        {
                            String c = StringUtils.center(ws,width) + StringUtils.repeat(' ', spaceBetweenColumns);    
                            resultingStrings.add(c);
                        }
                        else if(alignment == Alignment.RIGHT)
                        {
                            String c = StringUtils.leftPad(ws,width) + StringUtils.repeat(' ', spaceBetweenColumns);    
                            resultingStrings.add(c);
                        }
                    }
                }
                
                // now add the first string from the resultingStrings to sb
                sb.append(resultingStrings.remove(0));
                // At least two strings yield at least two pieces, so the list is still non-empty
                // after remove(0), and the copy below holds the continuation lines.
                String[] a = new String[resultingStrings.size()];
                int i = 0;
                for(String s : resultingStrings) {
                    a[i] = s;
                    ++i;
                }
                
                // The pieces are already padded to at least width plus gap, so reapplying
                // formatString in appendWrappedValue leaves them unchanged.
                return Pair.of(this, a);
            }
        }

        /**
         * Append a new wrapped row to sb. The first element of wrappedInfo will be removed.
         *  
         * @return the wrapped information for the next row if there is any, null otherwise
         */
        public Pair<?, String[]> appendWrappedValue(StringBuilder sb, Pair<?, String[]> wrappedInfo) {
            // An empty array prints a blank cell and ends this column's continuation lines.
            String[] s = wrappedInfo.right;
            if (s.length == 0) {
                sb.append(String.format(formatString, ""));
                return null;
            }
            
            // Prints the next line and returns a new pair holding the rest, each padded with
            // formatString; with one line left it returns null, so each call consumes exactly one
            // line.
            sb.append(String.format(formatString, s[0]));
            if (s.length > 1) {
                String result[] = new String[s.length - 1];
                for (int i = 1; i < s.length; ++i) {
                    result[i - 1] = String.format(formatString, s[i]);
                }
                return Pair.of(this, result);
            }
            return null;
        }
    }


    /**
     * List order is the print order, and processWrappedColumns relies on it when it matches
     * pending continuation lines.
     */
    private final List<OutputColumn<?>> columns;
    /**
     * Gap appended after every column, the last one included.
     */
    private final int spacesBetweenColums;

    public ColumnarOutputFormatter(List<OutputColumn<?>> columns, int spacesBetweenColums) {
        this.columns = columns;
        this.spacesBetweenColums = spacesBetweenColums;
    }   

    /**
     * Process rows as tabular data, reporting the data by Logger.essential()
     * 
     * @return always true
     */
    public boolean processRows(@Nonnull List<Map<String,Object>> rows) {
        
        // An empty list logs nothing, not even the header.
        if (!rows.isEmpty()) {
            
            // process rows to compute the column width
            for (Map<String,Object> row : rows) {
                // Sizing covers all rows before any output, so every printed line uses the final
                // widths.
                for (OutputColumn<?> col : columns) {
                    col.setWidthByCheckingValueForRow(row);
                }
            }

            StringBuilder sb = new StringBuilder();
            // print headers
            for (OutputColumn<?> col : columns) {
                col.appendHeaderValue(sb, spacesBetweenColums);
            }
            
            Logger.essential(sb.toString());

            // One builder is reused for every output line and cleared before each one.
            sb.setLength(0);            
            for(OutputColumn<?> col : columns){
                col.appendUnderline(sb, spacesBetweenColums);
            }
        
            Logger.essential(sb.toString());
            
            // Holds the pending continuation pairs of the current row, in column order, because
            // they are added inside the column loop.
            List<Pair<?, String[]>> wrappedCols  = new ArrayList<Pair<?, String[]>>();
            
            // now print rows
            for (Map<String,Object> row : rows) {
                sb.setLength(0);
                wrappedCols.clear();
                for (OutputColumn<?> col : columns) {
                    Pair<?, String[]> wrappedCol = col.appendValueForRow(sb, row, spacesBetweenColums);
                    if (null != wrappedCol) {
                        wrappedCols.add(wrappedCol);
                    }
                }

                Logger.essential(sb.toString());
                sb.setLength(0);
                // All continuation lines of the row are joined with LINE_SEP into one string and
                // logged as a single message.
                processWrappedColumns(sb, wrappedCols, spacesBetweenColums);
                
                if(sb.length() > 0) {
                    Logger.essential(sb.toString());
                }
            }
        }
        // Always true, since no step here reports failure.
        return true;
    }

    /**
     * @param sb A StringBuilder instance
     * @param wrappedCols A table wrapped columns, each is represented by a descriptor PAIR(col, wrapped value)
     * @param spaceBetweenColumns How many spaces between two columns.
     */
    private void processWrappedColumns(StringBuilder sb, List<Pair<?, String[]>> wrappedCols, int spaceBetweenColumns) {
        // Each recursive call builds one continuation line, and the recursion stops once no column
        // has lines left.
        if (wrappedCols.isEmpty()) {
            return;
        }

        List<Pair<?, String[]>> nextWrappedCols = new ArrayList<Pair<?, String[]>>();
        for (OutputColumn<?> column : columns) {
            if (wrappedCols.isEmpty()) {
                column.appendEmptyData(sb, spaceBetweenColumns);
            } else {
                Pair<?, String[]> wc = wrappedCols.get(0);
                // Pairs are matched by identity with the column that created them, and since
                // wrappedCols follows column order only its head is checked. Example: A pending
                // [a2, a3] and B pending [b2] give a line with a2 and b2, then a line with a3 and
                // a blank B, and then the recursion ends.
                if (column == wc.left) {
                    wrappedCols.remove(0);
                    Pair<?, String[]> next = column.appendWrappedValue(sb, wc);
                    if (next != null) {
                        nextWrappedCols.add(next);
                    }
                } else {
                    column.appendEmptyData(sb, spaceBetweenColumns);
                }
            }
        }
        
        // A separator is added only when another line follows, so the joined text has no trailing
        // separator.
        if (!nextWrappedCols.isEmpty()) {
            sb.append(LINE_SEP);
        }
        
        processWrappedColumns(sb, nextWrappedCols, spaceBetweenColumns);
    }
}
