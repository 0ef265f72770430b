/*
 * Fills a boxable PDF table from CSV text, sizing columns from the first record and styling cells
 * from the DataTable's header and data templates. addCsvToTable parses the text with Commons CSV
 * in Excel format using the given delimiter, then emits an optional header row followed by striped
 * data rows.
 */
package com.vmware.assetmanagement.utils;

import be.quodlibet.boxable.Cell;
import be.quodlibet.boxable.Row;
import be.quodlibet.boxable.Table;
import be.quodlibet.boxable.datatable.DataTable;
import be.quodlibet.boxable.utils.FontUtils;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;

public class ReportDataTable extends DataTable {

    public ReportDataTable(Table table, PDPage page) throws IOException {
        super(table, page);

    }

    public void addCsvToTable(String data, Boolean hasHeader, char separator) throws IOException {
        Cell headerCellTemplate = this.getHeaderCellTemplate();
        Table table = this.getTable();
        Cell dataCellTemplateEven = this.getDataCellTemplateEven();
        Cell dataCellTemplateOdd = this.getDataCellTemplateOdd();

        float tableWidth = table.getWidth();

        final float headerCellHeight = headerCellTemplate.getCellHeight();
        final float cellHeight= dataCellTemplateEven.getCellHeight();
        PDFont headerFont = headerCellTemplate.getFont();
        float headerFontSize = headerCellTemplate.getFontSize();

        Iterable<CSVRecord> records = CSVParser.parse(data, CSVFormat.EXCEL.withDelimiter(separator));

        Boolean isHeader=hasHeader;
        Boolean isFirst=true;
        Boolean odd=true;
        int numcols=0;
        float sizeFactor=1;
        Map<Integer, Float> colWidths = new HashMap<Integer, Float>();
        for (CSVRecord line : records) {
            if (isFirst) {
                float totalWidth=0;
                // The first record fixes the column count and widths even when hasHeader is false.
                for (int i=0; i<line.size(); i++) {
                    String cellValue=line.get(i);
                    float textWidth = FontUtils.getStringWidth(headerFont, " "+cellValue+" ",headerFontSize);
                    totalWidth=totalWidth+textWidth;
                    // Ends as the last column index, so the loops below run from zero through it
                    // inclusive.
                    numcols=i;
                }
                // Scales widths so the columns fill the table: with table width 500 and padded
                // text widths 100 and 150, sizeFactor is 2 and the columns get 40 and 60 percent.
                sizeFactor=tableWidth/totalWidth;
                for (int i=0; i<=numcols; i++) {
                    String cellValue="";
                    if (line.size() > i)
                        cellValue=line.get(i);
                    float textWidth = FontUtils.getStringWidth(headerFont, " "+cellValue+" ",headerFontSize);
                    float widthPct=((textWidth*100)/tableWidth);
                    widthPct=widthPct*sizeFactor;
                    colWidths.put(i,widthPct);
                }
                isFirst=false;
            }
            String firstCol = line.get(0).trim();
            // Stripes alternate only on rows with a non-blank first column, so rows with a blank
            // first column keep the stripe of the row above and read as one group.
            if (!firstCol.isEmpty()) odd = !odd;
            if (isHeader) {
                Row h  = table.createRow(headerCellHeight);
                for (int i=0; i<=numcols; i++) {
                    String cellValue=line.get(i);
                    Cell c = h.createCell(colWidths.get(i), cellValue, headerCellTemplate.getAlign(), headerCellTemplate.getValign());
                    c.copyCellStyle(headerCellTemplate);
                    c.setText(cellValue);
                }
                table.addHeaderRow(h);
                isHeader=false;
            } else {
                Row r = table.createRow(cellHeight);
                // Rows shorter than the first record get empty cells, and fields beyond its width
                // are dropped.
                for (int i=0; i<=numcols; i++) {
                    Cell template = dataCellTemplateEven;
                    if (odd) template = dataCellTemplateOdd;
                    String cellValue="";
                    Color warnColor=null;
                    if (line.size() > i) {
                        cellValue = line.get(i);
                        // A red: or yellow: prefix is stripped and sets the text color; both are
                        // checked in turn, so "red:yellow:x" shows x in orange.
                        if (cellValue.startsWith("red:")) {
                            warnColor = Color.RED;
                            cellValue = cellValue.substring(4);
                        }
                        if (cellValue.startsWith("yellow:")) {
                            warnColor = Color.ORANGE;
                            cellValue = cellValue.substring(7);
                        }
                    }
                    // Each data cell is 0.1 percent narrower than the matching header cell.
                    Cell c = r.createCell(colWidths.get(i)-0.1f, cellValue, template.getAlign(), template.getValign());
                    c.copyCellStyle(template);
                    c.setText(cellValue);
                    if (warnColor != null) {
                        c.setTextColor(warnColor);
                    }
                }
            }
        }
    }

}
