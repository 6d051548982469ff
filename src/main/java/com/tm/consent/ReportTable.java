/*
 * Collects a named table column by column and serialises it into a brace-delimited gtable block
 * appended to a StringBuilder.
 */
package com.tm.consent;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds the table and its relevant values.
 *
 */
public class ReportTable {

    private final List<String> captions = new ArrayList<String>();
    private final List<String> units = new ArrayList<String>();
    private final List<String> dataTypes = new ArrayList<String>();
    private final List<String> values = new ArrayList<String>();
    private final String name;
    private final int rows;
    private final int rowsAuxStart;
    private final int rowsAuxEnd;
    /**
     * Counts addColumn calls; it always equals the size of each of the four lists, which appendTo
     * indexes in parallel.
     */
    private int columnCount;

    /**
     * Constructor for ReportTable
     */
    public ReportTable(String name, int rows, int rowsAuxStart, int rowsAuxEnd) {
        super();
        this.name = name;
        this.rows = rows;
        this.rowsAuxStart = rowsAuxStart;
        this.rowsAuxEnd = rowsAuxEnd;
        this.columnCount = 0;
    }

    /**
     * Function to add a column
     */
    public void addColumn(String caption, String unit, String dataType, String value) {
        columnCount++;
        captions.add(caption);
        units.add(unit);
        dataTypes.add(dataType);
        values.add(value);
    }

    /**
     * Function to append the serialized table to the builder
     */
    public void appendTo(StringBuilder out) {
        out.append("gtable{");
        out.append("v{1}name{");
        out.append(name);
        out.append("}dim{");
        // dim gives the row count passed to the constructor and the number of columns added, as
        // rows,columns.
        out.append(rows);
        out.append(",");
        out.append(columnCount);
        out.append("}");
        out.append("nRowsAuxStart{");
        out.append(rowsAuxStart);
        out.append("}");
        out.append("nRowsAuxEnd{");
        out.append(rowsAuxEnd);
        out.append("}");
        // Values are inserted verbatim without escaping; e.g. name "t", 2 rows, aux 0 and 0, one
        // column (c, u, int, 1) gives
        // "gtable{v{1}name{t}dim{2,1}nRowsAuxStart{0}nRowsAuxEnd{0}col0{caption{c}unit{u}type{int}data{1}}}".
        for (int i = 0; i < columnCount; i++) {
            out.append("col");
            out.append(i);
            out.append("{caption{");
            out.append(captions.get(i));
            out.append("}unit{");
            out.append(units.get(i));
            out.append("}type{");
            out.append(dataTypes.get(i));
            out.append("}data{");
            out.append(values.get(i));
            out.append("}}");
        }
        out.append("}");
    }

}
