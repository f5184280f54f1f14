/*
 * Copies cell contents within one HSSF workbook. copySheet walks the source rows and copies each
 * into the matching target row through copyRow. copyRow and moveRow both hand each cell to
 * copyCell, which shares the style object and copies the value according to the cell type. Because
 * style objects are shared, source and target must belong to the same workbook.
 */
package excel.sheet.util;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Copies rows, sheets and columns between parts of one workbook, so cell styles are shared.
 */
public class SheetUtils {

	/**
	 * Gives dst a cell for every cell of src, with its style, type and value, and src's height.
	 */
	public static void copyRow(HSSFRow src, HSSFRow dst) {
		dst.setHeight(src.getHeight());
		for (Cell cell : src) {
			// An existing target cell is reused, and target cells with no counterpart in src are
			// left as they were.
			HSSFCell newCell = dst.getCell(cell.getColumnIndex());
			if (newCell == null) {
				newCell = dst.createCell(cell.getColumnIndex());
			}
			copyCell(cell, newCell);
		}
	}

	/**
	 * Copies every row, the column widths and the merged regions of src (a sheet of the same
	 * workbook) into dst.
	 */
	public static void copySheet(HSSFSheet dst, HSSFSheet src) {
		int maxColumn = 0;
		for (Row row : src) {
			HSSFRow newRow = dst.getRow(row.getRowNum());
			if (newRow == null) {
				newRow = dst.createRow(row.getRowNum());
			}
			copyRow((HSSFRow) row, newRow);
			// getLastCellNum is one past the last cell index, and -1 for a row with no cells. For
			// cells in columns 0 to 4, maxColumn becomes 5 and widths 0 to 4 are copied.
			maxColumn = Math.max(maxColumn, row.getLastCellNum());
		}
		for (int i = 0; i < maxColumn; i++) {
			dst.setColumnWidth(i, src.getColumnWidth(i));
		}
		for (CellRangeAddress region : src.getMergedRegions()) {
			// Each region is copied, so the target sheet gets its own address object.
			dst.addMergedRegion(region.copy());
		}
	}

	/**
	 * Gives column to, in every row that has a cell in column from, a cell with that cell's style
	 * and value. Column from stays as it is.
	 */
	public static void moveRow(Sheet sheet, int from, int to) {
		for (Row row : sheet) {
			Cell cell = row.getCell(from);
			if (cell == null) {
				continue;
			}
			Cell newCell = row.getCell(to);
			if (newCell == null) {
				newCell = row.createCell(to);
			}
			copyCell(cell, newCell);
		}
	}

	private static void copyCell(Cell src, Cell dst) {
		dst.setCellStyle(src.getCellStyle());
		// Values are copied by type: a formula keeps its text, and a blank or any other type
		// leaves the target blank.
		switch (src.getCellType()) {
		case STRING: dst.setCellValue(src.getRichStringCellValue()); break;
		case NUMERIC: dst.setCellValue(src.getNumericCellValue()); break;
		case BOOLEAN: dst.setCellValue(src.getBooleanCellValue()); break;
		case FORMULA: dst.setCellFormula(src.getCellFormula()); break;
		case ERROR: dst.setCellErrorValue(src.getErrorCellValue()); break;
		default: dst.setBlank(); break;
		}
	}
}
