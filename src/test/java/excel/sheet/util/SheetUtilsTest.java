/*
 * Checks the sheet-copy helpers against an in-memory HSSF workbook. The first test builds a
 * template row with a style, a text, a number, a styled blank cell and a set height, plus a column
 * width and a merged region. It then copies that row within the sheet and copies the whole sheet
 * into a second sheet. The second test calls moveRow twice and checks that each source column
 * keeps its cells. Styles are compared by index, because both sheets share one workbook's style
 * table.
 */
package excel.sheet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Test;

public class SheetUtilsTest {

    @Test
    public void copiedRowsAndSheetsKeepStyleValueHeightWidthAndMergedRegions() {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet template = wb.createSheet("template");
        HSSFCellStyle bold = wb.createCellStyle();
        bold.setFont(wb.createFont());
        bold.getFont(wb).setBold(true);
        HSSFRow src = template.createRow(8);
        src.setHeightInPoints(30);
        src.createCell(0).setCellValue("Ann");
        src.getCell(0).setCellStyle(bold);
        src.createCell(3).setCellValue(0.5);
        // A cell with a style but no value must still be copied, so blank styled cells are
        // covered.
        src.createCell(5).setCellStyle(bold);
        template.setColumnWidth(3, 5000);
        template.addMergedRegion(new CellRangeAddress(0, 0, 1, 6));
        template.createRow(0).createCell(1).setCellValue("Title");

        // Row 9 sits right after the source row, so the sheet copy below also carries this copied
        // row.
        HSSFRow dst = template.createRow(9);
        SheetUtils.copyRow(src, dst);
        assertEquals("Ann", dst.getCell(0).getStringCellValue());
        assertEquals(bold.getIndex(), dst.getCell(0).getCellStyle().getIndex());
        assertEquals(0.5, dst.getCell(3).getNumericCellValue(), 0);
        assertEquals(bold.getIndex(), dst.getCell(5).getCellStyle().getIndex());
        assertEquals(src.getHeight(), dst.getHeight());

        HSSFSheet copy = wb.createSheet("copy");
        SheetUtils.copySheet(copy, template);
        assertEquals("Title", copy.getRow(0).getCell(1).getStringCellValue());
        assertEquals("Ann", copy.getRow(9).getCell(0).getStringCellValue());
        assertEquals(bold.getIndex(), copy.getRow(8).getCell(0).getCellStyle().getIndex());
        assertEquals(5000, copy.getColumnWidth(3));
        // B1:G1 is the zero-based range row 0, columns 1 to 6, as added to the template.
        assertEquals("B1:G1", copy.getMergedRegion(0).formatAsString());
    }

    @Test
    public void moveRowGivesTheNextColumnTheCellsOfTheColumnAndKeepsIt() {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("event");
        HSSFCellStyle bold = wb.createCellStyle();
        sheet.createRow(1).createCell(4).setCellValue("date");
        sheet.getRow(1).getCell(4).setCellStyle(bold);
        sheet.createRow(3).createCell(1).setCellValue("app");
        sheet.createRow(6).createCell(4).setCellValue(2);

        // what writeEventSheet does for three instances
        SheetUtils.moveRow(sheet, 4, 5);
        // The second call reads column 5, which the first call has just filled, so column 4's
        // cells end up in columns 4, 5 and 6.
        SheetUtils.moveRow(sheet, 5, 6);
        for (int col = 4; col <= 6; col++) {
            assertEquals("date", sheet.getRow(1).getCell(col).getStringCellValue());
            assertEquals(bold.getIndex(), sheet.getRow(1).getCell(col).getCellStyle().getIndex());
            assertEquals(2, sheet.getRow(6).getCell(col).getNumericCellValue(), 0);
        }
        // Row 3 has a cell only in column 1 and no cell in column 4 or 5, so nothing is written to
        // its column 5.
        assertNull(sheet.getRow(3).getCell(5));
        // No cell appears past column 6, so each call writes only its target column.
        assertNull(sheet.getRow(1).getCell(7));
    }
}
